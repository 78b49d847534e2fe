/*
 * Binds podcast JSON records to list rows that show a name, genres, an episode count, a logo and a
 * selection checkbox. getView reuses recycled rows through a ViewHolder stored as the view's tag.
 * It shows the checkbox only while the attached ListView reports checked positions. The logo is
 * drawn either from Base64-encoded bytes for local podcasts or by loading the "image" URL with
 * Glide. m_listview must be assigned before the first getView call, because it is read without a
 * null check.
 */
package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class podcastAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    /**
     * Assigned from outside after construction; getView dereferences it on every bind to read the
     * checked positions.
     */
    public ListView m_listview;
    private final ArrayList<JSONObject> m_dataList;

    public podcastAdapter(Context context, ArrayList<JSONObject> data) {
        // The resource id is -1 because getView always inflates list_item_podcast itself, so
        // ArrayAdapter's own row creation is never reached.
        super(context, -1, data);
        this.context = context;
        m_dataList = data;
    }

    public static class ViewHolder {
        public TextView name;
        public TextView genre;
        public TextView episodeCount;
        public ImageView imageView;
        public ImageView checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_podcast, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = rowView.findViewById(R.id.name);
            viewHolder.genre = rowView.findViewById(R.id.genre);
            viewHolder.imageView = rowView.findViewById(R.id.image);
            viewHolder.checkBox = rowView.findViewById(R.id.checkBox);
            viewHolder.episodeCount = rowView.findViewById(R.id.episodeCount);

            // The checkbox drawable is chosen only when a row is inflated, so a recycled row keeps
            // the dark or light selector it was built with.
            boolean isDarkmode = MySettings.getInstance().getIsDarkMode();
            viewHolder.checkBox.setImageResource(isDarkmode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);

            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        // getCheckedItemPositions returns null while the list's choice mode is none, which is how
        // this code tells normal mode from select mode.
        SparseBooleanArray selected = m_listview.getCheckedItemPositions();

        // in select mode show checkbox
        if (selected == null) {
            if (holder.checkBox.getVisibility() != View.GONE) {
                // Hiding is posted to the main looper and runs after getView returns; it is only
                // posted when the checkbox is not already GONE.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                });
            }

        } else {
            holder.checkBox.setVisibility(View.VISIBLE);// show if is in selected array
            // The selected state switches the selector drawable between its checked and unchecked
            // images for this position.
            holder.checkBox.setSelected(selected.get(position));
        }

        JSONObject dict = m_dataList.get(position);
        // A missing text is shown empty; a missing item_type leaves the flag false, so the row
        // falls back to loading the logo through Glide.
        boolean isLocalPodcast = false;

        try {
            holder.name.setText(dict.optString("name"));
            holder.genre.setText(dict.optString("genres"));
            holder.episodeCount.setText(dict.optString("episodeCount"));

            // getString throws JSONException when item_type is missing, but the three texts above
            // are already set by then, and the catch leaves isLocalPodcast false.
            if (dict.getString("item_type").matches("local_podcast")) {
                isLocalPodcast = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (isLocalPodcast) {
                // The cast needs "logo" stored as a byte array; a wrong type, a Base64 error or a
                // missing "image" key in the other branch all fall to the catch, which shows the
                // default icon.
                byte[] image = (byte[]) dict.get("logo");
                byte[] imageByte = Base64.decode(image, Base64.NO_WRAP);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                holder.imageView.setImageBitmap(bitmap);
            } else {
                RequestManager glide = Glide.with(getContext());
                RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.icon_fenrorel).error(R.drawable.broken_link);
                // Sets a placeholder shown while loading and a broken-link image shown when the
                // load fails, as defaults on the request manager for this context.
                glide.applyDefaultRequestOptions(requestOptions);
                glide.load(dict.getString("image")).into(holder.imageView);
            }
        } catch (Exception e) {
            holder.imageView.setImageResource(R.drawable.icon_fenrorel);
        }

        return rowView;
    }

}
