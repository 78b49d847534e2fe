/*
 * Holds a menu entry's text, id and image resource, resolving the image through the theme of
 * MainActivity.getInstance(), so that instance must exist whenever an item is built.
 */
package de.fenrorel.player;

import android.content.res.Resources;
import android.util.TypedValue;

public class menuItem {
    private int img_resource;
    private String text;
    private MenuItems id;

    public menuItem(int img, String text, MenuItems id) {
        this.text = text;
        int resource = img;

        final Resources.Theme theme = MainActivity.getInstance().getTheme();

        final TypedValue value = new TypedValue();
        // img may be a theme attribute: if it resolves, that attribute's resource is used;
        // otherwise (resourceId 0) img itself is kept as the resource id.
        theme.resolveAttribute(img, value, true);
        if (value.resourceId != 0)
            resource = value.resourceId;

        img_resource = resource;
        this.id = id;
    }

    public MenuItems getId() {
        return id;
    }

    public int getImg() {
        return img_resource;
    }

    public String getText() {
        return text;
    }
}
