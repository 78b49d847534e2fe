/*
 * Adapts a two-level menu to an ExpandableListView: group rows come from a list of menuItem, and
 * each group's children are looked up in a map by the group's text. Both kinds of row are inflated
 * once and then reused through view holders stored in the row's tag. Group 4 is drawn unlike the
 * rest: always in the selected state, with its top and bottom spacers shown.
 */
package de.fenrorel.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.List;

public class mainMenuAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<menuItem> listDataGroup;
    /**
     * Keyed by group text, so groups with equal text share one child list.
     */
    private HashMap<String, List<menuItem>> listDataChild;

    public static class ViewHolder {
        public TextView name;
        public ImageView image;
        public View last_spacer;
        public View top_spacer;
    }

    public static class ViewHolderChild {
        public TextView name;
        public ImageView image;
    }

    public mainMenuAdapter(Context context, List<menuItem> listDataGroup, HashMap<String, List<menuItem>> listDataChild) {
        this.context = context;
        this.listDataGroup = listDataGroup;
        this.listDataChild = listDataChild;
    }


    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Returns null when the map has no entry for the group's text.
        List<menuItem> children = this.listDataChild.get(this.listDataGroup.get(groupPosition).getText());
        if (children != null)
            return children.get(childPosititon);
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int chilPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final menuItem childItem = (menuItem) getChild(groupPosition, childPosition);
        // A recycled row already carries its ViewHolderChild in its tag, so only new rows are
        // inflated.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_menu, null);
            ViewHolderChild holder = new ViewHolderChild();
            holder.name = (TextView) convertView.findViewById(R.id.menu_name);
            holder.image = (ImageView) convertView.findViewById(R.id.menu_image);
            convertView.setTag(holder);
        }

        ViewHolderChild holder = (ViewHolderChild) convertView.getTag();
        holder.name.setText(childItem.getText());
        holder.image.setImageResource(childItem.getImg());


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Unlike getChild, this expects every group text to have an entry in the map.
        return this.listDataChild.get(this.listDataGroup.get(groupPosition).getText()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        menuItem headerItem = (menuItem) getGroup(groupPosition);
        // Group 4 takes a fresh row: a recycled one may carry the spacers shrunk below.
        if (convertView == null || groupPosition == 4) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_group, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.menu_name);
            holder.image = (ImageView) convertView.findViewById(R.id.menu_image);
            holder.last_spacer = (View) convertView.findViewById(R.id.last_spacer);
            holder.top_spacer = (View) convertView.findViewById(R.id.top_spacer);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.name.setText(headerItem.getText());
        holder.image.setImageResource(headerItem.getImg());

        // The selected state follows expansion, except for group 4, which always looks selected.
        holder.image.setSelected(isExpanded || groupPosition == 4);
        holder.name.setSelected(isExpanded || groupPosition == 4);

        if (groupPosition == 4) {
            holder.last_spacer.setVisibility(View.VISIBLE);
            holder.top_spacer.setVisibility(View.VISIBLE);
        }else{
            holder.last_spacer.setVisibility(View.GONE);
            holder.top_spacer.setVisibility(View.GONE);
            // the top spacer's params, shrunk to zero, are applied to both spacers
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)holder.top_spacer.getLayoutParams();
            params.height = 0;
            params.width = 0;
            holder.top_spacer.setLayoutParams(params);
            holder.last_spacer.setLayoutParams(params);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions from getGroupId and getChildId, so they stay tied to an item only
        // while the lists keep their order.
        return true;
    }
}
