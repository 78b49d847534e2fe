/*
 * Shows a list of menuItem rows, each with a text and an image, using one of two row layouts
 * chosen by is_context_menu. Rows are inflated once and then reused through a ViewHolder kept in
 * the row's tag.
 */
package de.fenrorel.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class menuAdapter extends ArrayAdapter<menuItem> {
    private final Context context;
    private final List<menuItem> values;
    /**
     * Read only when a row is inflated, so it must be set before the list first draws; recycled
     * rows keep the layout they were made with.
     */
    public boolean is_context_menu;

    static public class ViewHolder {
        public TextView name;
        public ImageView image;
    }

    public menuAdapter(Context context, List<menuItem> values) {
        // -1 is passed as the resource because getView inflates its own rows.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        is_context_menu = false;
    }

    /**
     * Returns null only when the adapter was built with a null list.
     */
    public menuItem getMenuItem(int position) {
        if (values != null)
            return values.get(position);
        else return null;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (is_context_menu)
                rowView = inflater.inflate(R.layout.list_item_contextmenu, parent, false);
            else
                rowView = inflater.inflate(R.layout.list_item_menu, parent, false);
            holder.name = (TextView) rowView.findViewById(R.id.menu_name);
            holder.image = (ImageView) rowView.findViewById(R.id.menu_image);

            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        menuItem mi = values.get(position);
        holder.name.setText(mi.getText());
        holder.image.setImageResource(mi.getImg());

        return rowView;
    }
}
