/*
 * Builds station list rows from JSON objects; each row shows either a station entry or a rating
 * prompt, depending on "item_type". getView reuses rows through a ViewHolder and syncs a checkbox
 * with the ListView's checked positions. It fills in name, genre and an optional position, and
 * loads the "logo" through Glide. It then wires the buttons: the menu icon opens a contextMenu
 * fragment for the item, and the rating buttons open feedbackMeldung or ratingMeldung with
 * m_listActivity. m_listview must be set before the first getView, since every row reads it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//
// stationAdapter
//
public class stationAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private final  ArrayList<JSONObject> m_dataList;
    /**
     * Set by the caller and passed on to the rating popups; ratingMeldung calls removeRatingItem
     * on it only when it is not null.
     */
    public fenrorelListActivity m_listActivity = null;
    /**
     * Read on every getView without a null check, so it must be assigned before the list first
     * draws.
     */
    public ListView m_listview = null;

    public stationAdapter(Context context, ArrayList<JSONObject> dataList) {
        super(context, -1, dataList);
        this.context = context;
        m_dataList = dataList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Gets the layout for this row.
        View rowView = convertView;

        // Reuse views -------------------------------------------------------
        if (rowView==null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_station, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView)rowView.findViewById(R.id.name);
            viewHolder.genre = (TextView)rowView.findViewById(R.id.genre);
            viewHolder.position = (TextView)rowView.findViewById(R.id.position);
            viewHolder.imageView = (ImageView)rowView.findViewById(R.id.image);
            viewHolder.checkBox = (ImageView)rowView.findViewById(R.id.checkBox);
            viewHolder.contextMenu = (ImageView)rowView.findViewById(R.id.context_menu);

            viewHolder.layout_station = (ConstraintLayout)rowView.findViewById(R.id.station_entry);
            viewHolder.layout_rating = (ConstraintLayout)rowView.findViewById(R.id.rating_entry);
            viewHolder.rating_like = (Button)rowView.findViewById(R.id.btnYes);
            viewHolder.rating_dislike = (Button)rowView.findViewById(R.id.btnNo);

            // load checkbox image dependend of darkmode
            boolean darkMode = MySettings.getInstance().getIsDarkMode();
            // The drawable is chosen once, at inflation, so a recycled row keeps the dark-mode
            // choice made when it was created.
            viewHolder.checkBox.setImageResource(darkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);


            rowView.setTag(viewHolder);
        }

        // ----------------------------------------------------------------------------------------------
        // fill data to view
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // The ListView returns null here when its choice mode is none, which is the case that
        // hides the checkbox; in a selection mode the checkbox shows the row's checked state.
        SparseBooleanArray sparseBooleanArray = m_listview.getCheckedItemPositions();
        if (sparseBooleanArray == null) {
            // Hiding is only posted when the box is not already gone, so rows that are already
            // hidden do not queue repeated work.
            if( holder.checkBox.getVisibility() != View.GONE) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // hide the checkbox on the main thread
                        holder.checkBox.setVisibility(View.GONE);
                    }
                });
            }
        }
        else {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Positions never checked read as false, so they show unselected.
            holder.checkBox.setSelected(sparseBooleanArray.get(position));
        }

        JSONObject item = m_dataList.get(position);
        try {
            // A missing "item_type" throws, which skips the rest of this block, so name, genre,
            // position and layout visibility keep whatever the recycled row last showed.
            boolean is_rating = item.getString("item_type").equals("ratingitem");
            holder.layout_station.setVisibility(is_rating ? View.GONE : View.VISIBLE);
            holder.layout_rating.setVisibility(is_rating ? View.VISIBLE : View.GONE);

            holder.name.setText(item.getString("name"));
            holder.genre.setText(item.getString("genre"));

            // Without a "position" key the position is hidden, so a reused row shows no earlier
            // value.
            if (item.has("position")) {
                // "position" is read as a string, so numeric values appear in their string form.
                holder.position.setText(item.getString("position"));
                holder.position.setVisibility(View.VISIBLE);
            }
            else
                holder.position.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // get the image
        // -------------
        try {
            Context ctx = getContext();
            // The options set the app icon as the placeholder and a broken-link image on failure
            // for loads through this manager.
            RequestManager mgr = Glide.with(ctx);
            RequestOptions appLogoOptions = new RequestOptions()
                    .placeholder(R.drawable.icon_fenrorel)
                    .error(R.drawable.broken_link);
            mgr.applyDefaultRequestOptions(appLogoOptions);
            // Without a "logo" key no load is started, and the image view keeps its current
            // content.
            mgr.load(item.getString("logo")).into(holder.imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ------------------------------------------------------------------------
        // add click listeners on context menue icon
        // -----------------------------------------
        holder.contextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Listeners are set again on every getView, so the captured item is always the
                // row's current entry, not the one the row was first built for.
                try {
                    contextMenu c = new contextMenu();
                    c.setItem(item);

                    MainActivity activ = MainActivity.getInstance();
                    FragmentManager fragmentManager = activ.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                    transaction.add(R.id.fragment_container, c);
                    // Without a back-stack name, a back press removes just this popup.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                catch( Exception e) {}
            }
        });


        // ----------------------------------------------------------------------------------------------
        // add click listener on rating entry
        //
        holder.rating_dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list activity is passed so the popup can refer back to the list.
                new feedbackMeldung(m_listActivity);
            }
        });
        holder.rating_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ratingMeldung constructor adds itself to fragment_container under the
                // back-stack name "rating"; its close removes the rating item from m_listActivity.
                new ratingMeldung(m_listActivity);
            }
        });

        return rowView;
    }


    /**
     * Caches row child views so recycled rows skip repeated lookups; one holder serves both the
     * station and the rating layouts.
     */
    public static class ViewHolder {
        public TextView name;
        public TextView genre;
        public TextView position;
        public ImageView imageView;
        public ImageView checkBox;
        public ImageView contextMenu;

        // for rating entry
        public ConstraintLayout layout_station, layout_rating;
        public Button rating_like, rating_dislike;
    }

}
