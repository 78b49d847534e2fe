/*
 * Renders wishlist terms as list rows, each showing a keyword and a genre joined by a plus, then a
 * count in parentheses. getView inflates a row or reuses one, sets its checkbox from the
 * ListView's checked positions read through m_listview, builds the text from the JSON item at that
 * position and sets a fixed icon.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class broadcastsWishlistAdapter extends ArrayAdapter<JSONObject> {
        /**
         * Holds the row's three views and is stored as the row tag, so reused rows skip
         * findViewById.
         */
        public static class ViewHolder {
            public TextView name;
            public ImageView checkBox;
            public ImageView image;
        }
        private final Context context;
        private final ArrayList<JSONObject> m_dataList;
        /**
         * Must be set before the first getView call, since its checked positions are read without
         * a null check on the field.
         */
        public ListView m_listview;

        public broadcastsWishlistAdapter(Context context, ArrayList<JSONObject> dataList)
        {
            super(context, -1, dataList);
            this.context = context;
            this.m_dataList = dataList;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;

        if (convertView == null) {
            // Erzeuge ViewHolder
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Layout-Reader
            rowView = inflater.inflate(R.layout.list_item_broadcast_wishlist, parent, false);
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.image = (ImageView) rowView.findViewById(R.id.image);

            holder.checkBox = (ImageView) rowView.findViewById(R.id.checkBox);
            boolean isDarkMode = MySettings.getInstance().getIsDarkMode();
            holder.checkBox.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);

            rowView.setTag(holder);
        } else {
            // Re-use Existing Row View
            rowView = convertView;
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Checked-Status ,checkbox
        SparseBooleanArray checked = m_listview.getCheckedItemPositions();
        // With no choice mode the list returns null, so hiding the checkbox is posted to the main
        // looper and happens after this call returns; otherwise the checkbox shows and is selected
        // by this position's flag.
        if (checked == null)
        {
            if (holder.checkBox.getVisibility() != View.GONE)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setSelected(checked.get(position));
        }

        JSONObject obj = m_dataList.get(position);

        // Populate the Data into the Template View using the data object
        try
        {
            // isNull is true both for a missing key and for JSON null, and either gives an empty
            // part. The plus appears only when both parts are non-empty: keyword Rock with genre
            // Jazz gives Rock + Jazz, and keyword Rock alone gives Rock.
            String stichwort =  obj.isNull("stichwort") ? "" : obj.getString("stichwort");
            String genre =  obj.isNull("genre") ? "" : obj.getString("genre");
            String term_str = stichwort;
            if ((genre.length() > 0) && (stichwort.length() > 0))
            {
                term_str = stichwort + " + ";
            }
            term_str += genre;

            // The term is shown first, so a missing "count", which throws, leaves it without a count.
            holder.name.setText(term_str);
            holder.name.setText(term_str + " (" + obj.getInt("count") + ")");
        }
        catch (JSONException e)
        { e.printStackTrace(); }

        // The icon is set outside the try, so every row gets it even when building the text fails.
        holder.image.setImageResource(R.drawable.icon_fenrorel);
        // Return the completed view to render on screen
        return rowView;
    }
}
