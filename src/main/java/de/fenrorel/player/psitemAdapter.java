/*
 * Adapts a list of JSON objects for a spinner: getView fills the compact row for the shown item,
 * and getDropDownView builds the rows of the opened list. Labels come from the "name" key, except
 * for the wishlist request type, where "stichwort" and "genre" are joined with " + ". While the
 * list holds fewer than two entries, getDropDownView asks the parent through needListData whether
 * data is still missing, and if so shows a waiting row instead. getItemId reads each item's
 * numeric "id", and getDropDownView uses it to label the entry with id 0 as "Alle".
 */
package de.fenrorel.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//
// psitemAdapter
//
public class psitemAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    /**
     * The same list is handed to the ArrayAdapter super constructor, so the base class's count and
     * the positions read here refer to the same entries.
     */
    private  ArrayList<JSONObject> m_dataList;
    private final RequestCode m_request_typ;
    private final ListDataInterface m_parent;

    //--------------------------------------------------------------------------------------------------
    public psitemAdapter(Context context, ArrayList<JSONObject> dataList, ListDataInterface parent, RequestCode reqTyp) {
        // No layout resource is given (-1) because both getView and getDropDownView are overridden
        // and inflate their own rows.
        super(context, -1, dataList);
        this.context = context;
        m_dataList = dataList;
        m_parent = parent;
        m_request_typ = reqTyp;
    }

    //--------------------------------------------------------------------------------------------------
    @Override public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Gets the layout for this row.
        View rowView;

        // The waiting row needs all three conditions: fewer than two entries, a request type other
        // than REQ_General, and a parent still needing data. For example, one entry with
        // REQ_Wishlist and needListData true gives the progress row, while REQ_General always
        // gives item rows.
        if( m_dataList.size() < 2 && m_request_typ != RequestCode.REQ_General && m_parent.needListData(m_request_typ)) {
            // list data still missing -> show a waiting indicator
            rowView = inflater.inflate(R.layout.spinner_waiting_progress, parent, false);
        }
        else {

            rowView = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);

            TextView textView = rowView.findViewById(R.id.name);

            JSONObject obj = m_dataList.get(pos);
            try {
                String _name;
                // An item whose "id" is 0 is labelled "Alle" whatever its name; one without an
                // "id" shows its name.
                if (getItemId(pos) == 0) {
                    _name = "Alle";
                }
                else {
                    // Wishlist entries carry no usable "name", so the label is built from keyword
                    // and genre instead.
                    if( m_request_typ == RequestCode.REQ_Wishlist) {
                        // build a text for merging keyword and genre
                        // ------------------------------------------
                        String stichwort = obj.isNull("stichwort") ? "" : obj.getString("stichwort");
                        String genre = obj.isNull("genre") ? "" : obj.getString("genre");

                        // The separator only goes in when both parts are set. For example "Jazz"
                        // and "Rock" give "Jazz + Rock", only "Rock" gives "Rock", and both null
                        // or missing give an empty label.
                        if( genre.length() > 0  &&  stichwort.length() > 0)
                            stichwort += " + ";
                        _name = stichwort + genre;
                    }
                    else {
                        // A missing "name" throws and is caught, so the freshly inflated row keeps
                        // its layout's own text.
                        _name = obj.getString("name");
                    }
                }

                textView.setText(_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rowView;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public long getItemId(int pos) {
        // Called by getDropDownView for the "Alle" check, so it must tolerate items without an id.
        JSONObject obj = m_dataList.get(pos);
        long id;
        try {
            id = obj.getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
            // An item without a numeric "id" has no row id.
            id = AdapterView.INVALID_ROW_ID;
        }

        return id;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Gets the layout for this row.
        View rowView = convertView;

        // Reuse views
        if (rowView==null) {
            ViewHolder viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when the list offers no row to recycle; the holder caches the
            // TextView, so reused rows skip the lookup.
            rowView = inflater.inflate(R.layout.combo_text, parent, false);

            viewHolder.name = (TextView)rowView.findViewById(R.id.name);
            rowView.setTag(viewHolder);
        }

        // Fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        JSONObject obj= m_dataList.get(position);
        // Cleared first, so a reused row keeps no earlier label when the item has no name.
        holder.name.setText("");
        try {
            // Position 0 is excluded, so the first entry always shows its "name" even in the
            // wishlist, while the other entries use the keyword and genre label.
            if( m_request_typ == RequestCode.REQ_Wishlist  &&  position != 0) {
                // build a text for merging keyword and genre
                // ------------------------------------------
                String stichwort = obj.isNull("stichwort")  ? "" : obj.getString("stichwort");
                String genre = obj.isNull("genre") ? "" : obj.getString("genre");

                if( genre.length() > 0  &&  stichwort.length() > 0)
                    stichwort += " + ";
                holder.name.setText(stichwort + genre);
            }
            else {
                // show only the name
                // ------------------
                holder.name.setText(obj.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    //--------------------------------------------------------------------------------------------------
    public static class ViewHolder {
        /**
         * Cached label view, found once when the row is inflated.
         */
        public TextView name;
    }

}
