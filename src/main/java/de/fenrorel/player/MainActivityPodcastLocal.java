/*
 * Lists the podcasts stored on the device, filtered by the search box text, on top of the list
 * screen logic of fenrorelListActivity. fetchMoreData loads every match from MySettings in one
 * pass and attaches each podcast's stored episodes, so a tapped item is handed complete to
 * MainActivityPodcastDetails without a server request. An edit button switches the list into
 * multiple choice mode, where the delete button removes the checked podcasts and their downloaded
 * files and then resets the content. Two spinners pick genre and subgenre, and each selection
 * resets the content.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityPodcastLocal extends fenrorelListActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = MainActivityPodcastLocal.class.getSimpleName();

    private Spinner             m_comboGenre;
    private Spinner             m_comboSubgenre;

    private psitemAdapter       m_genreAdapter;
    private psitemAdapter       m_subgenreAdapter;
    private ArrayList<JSONObject>  m_dummySubgenreList;

    /**
     * Configures the base class: JSON key names for the list and its entries, the screen title,
     * and the list view and layout ids it uses.
     */
    public MainActivityPodcastLocal() {
        super();

        m_list_name    = "podcastList";
        m_value_name   = "podcast";
        m_title        = "Lokale Podcasts";
        m_listViewId   = R.id.listview;
        m_fragmentId   = R.layout.fragment_podcastsearch;
    }

    @Override
    public void fetchMoreData() {

        // All matches are loaded at once, so afterwards the page counter is 1 and the total equals
        // the loaded count.
        if (HasMoreItems()) {

            if (m_list_progress_bar != null)
                m_list_progress_bar.setVisibility(View.GONE);

            String search = m_search.getText().toString();

            ArrayList<JSONObject> podcasts = MySettings.getInstance().getLocalPodcasts(search);

            for (int i = 0; i < podcasts.size(); i++) {
                JSONObject podcast = podcasts.get(i);

                try {
                    int id = podcast.getInt("id");

                    // Each podcast gets its stored episodes in the episodeList.episode shape that
                    // showDetailItem reads, plus an episodeCount; if reading the id or building
                    // this fails, the podcast is still added without them.
                    JSONArray episodes = MySettings.getInstance().getLocalPodcastfolgen(id);
                    JSONObject episodeList = new JSONObject();
                    episodeList.put("episode", episodes);

                    podcast.put("episodeList", episodeList);

                    podcast.put("episodeCount", episodes.length());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                m_dataList.add(podcast);
            }

            m_akt_page  = 1;
            m_max_items = m_dataList.size();

            ((BaseAdapter)m_listView.getAdapter()).notifyDataSetChanged();

            // showNoItemsSign gets true only when the search found nothing.
            showNoItemsSign(m_max_items == 0);
        }
    }

    @Override
    public void initView() {

        // The adapter shares m_dataList, so fetchMoreData only has to notify it after appending.
        podcastAdapter pa = new podcastAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(pa);
        pa.m_listview = m_listView;

        m_editBtn.setVisibility(View.VISIBLE);
        m_editBtn.setText("Bearbeiten");

        // The list starts in plain mode, where a tap opens the details.
        m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        m_search = (EditText) m_rootView.findViewById(R.id.searchbox);
        m_search.addTextChangedListener(this);

        // search combo boxes
        m_comboGenre    = (Spinner) m_rootView.findViewById(R.id.spinner_genre);
        m_comboSubgenre = (Spinner) m_rootView.findViewById(R.id.spinner_subgenre);

        // Each spinner starts with a single placeholder entry of id 0, so position 0 means no
        // genre chosen in onItemSelected.
        m_genreList        = new ArrayList<JSONObject>();
        m_dummySubgenreList = new ArrayList<JSONObject>();

        try {
            m_genreList.add(       new JSONObject("{ \"name\": \"Genre\", \"id\":0}"));
            m_dummySubgenreList.add(new JSONObject("{ \"name\": \"Subgenre\", \"id\":0}"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The genre adapter is tagged with REQ_ListGenre, and updatedList refreshes it when that
        // code is reported.
        m_genreAdapter = new psitemAdapter(getActivity(), m_genreList, this, RequestCode.REQ_ListGenre);
        m_genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboGenre.setAdapter(m_genreAdapter);
        m_comboGenre.setSelection(0, false);
        m_comboGenre.setOnItemSelectedListener(this);

        m_subgenreAdapter = new psitemAdapter(getActivity(), m_dummySubgenreList, this, RequestCode.REQ_General);
        m_subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSubgenre.setAdapter(m_subgenreAdapter);
        // The subgenre spinner stays disabled until a genre other than the placeholder is chosen.
        m_comboSubgenre.setSelection(0, false);
        m_comboSubgenre.setEnabled(false);
        m_comboSubgenre.setOnItemSelectedListener(this);

        m_editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Entering edit mode clears old checks and shows the delete button; leaving it
                // hides the button, and both redraw the adapter.
                if (m_listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText("Fertig");

                    m_listView.clearChoices();
                }
                else {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText("Bearbeiten");
                }

                ((BaseAdapter)m_listView.getAdapter()).notifyDataSetChanged();
            }
        });

        // open the podcast details on item click
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In edit mode a tap only toggles the check, so the adapter is redrawn instead of
                // opening details.
                if (m_listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {

                    JSONObject item = (JSONObject)m_listView.getItemAtPosition(position);

                    FragmentManager fm = getFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();

                    MainActivityPodcastDetails frag = new MainActivityPodcastDetails();
                    // Setting the item before the fragment is shown makes its onCreateView display
                    // it directly instead of requesting details.
                    frag.m_detail_item = item;

                    // replace swaps out this list, and the back stack entry brings it back on
                    // Back.
                    ft.replace(R.id.fragment_container, frag);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                else {
                    ((BaseAdapter)m_listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        final MainActivityPodcastLocal me = this;
        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Positions not checked read as false, so the loop over m_dataList only acts on
                // checked rows.
                SparseBooleanArray choosen = m_listView.getCheckedItemPositions();

                for (int i=0; i < m_dataList.size(); i++) {
                    if (choosen.get(i)) {

                        JSONObject obj = m_dataList.get(i);
                        int id = 0;
                        JSONArray episodes = new JSONArray();

                        try {
                            id = obj.getInt("id");
                            // If the id or episode list cannot be read, the file loop below sees
                            // an empty array.
                            episodes = obj.getJSONObject("episodeList").getJSONArray("episode");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // remove local files
                        for (int e=0; e < episodes.length(); e++) {
                            try {
                                JSONObject episode = episodes.getJSONObject(e);
                                String filename = episode.get("filename").toString();

                                File f = new File(filename);

                                // The episode's filename is cleared and saved only when the file
                                // was actually deleted; otherwise the stored record is unchanged.
                                if (f.delete()) {
                                    episode.put("filename", "");
                                    MySettings.getInstance().savePodcastItem(episode);
                                }
                            }
                            catch (Exception err) {
                                err.printStackTrace();
                            }
                        }

                        // The podcast record is removed even if some files could not be deleted.
                        MySettings.getInstance().removePodcast(id);
                    }
                }

                // remove selection
                m_listView.clearChoices();

                // show changes
                final Handler mMainHandler = new Handler(Looper.getMainLooper());
                // resetContent is posted, so it runs after this click handler returns and the
                // choices are cleared.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        me.resetContent();
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // call fenrorelListActivity onCreate()
    }

    @Override
    public void onNothingSelected(AdapterView<?> argument0) {
    }

    @Override
    public void onItemSelected(AdapterView<?> combo, View arg1, int pos, long arg3) {

        // Only a genre change rebuilds the subgenre spinner; a subgenre change just resets the
        // content below.
        if (combo == m_comboGenre) {

            boolean enable = true;
            // A real genre gets an "Alle" entry of id 0 followed by its sub.entry array, e.g. a
            // genre with three subgenres gives four rows; if "sub" is missing the spinner offers
            // only that first entry but is still enabled.
            if (pos != 0) {

                ArrayList<JSONObject> subgenreList = new ArrayList<JSONObject>();
                try {
                    subgenreList.add(new JSONObject("{ \"name\": \"Alle\", \"id\":0}"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject genre = m_genreList.get(pos);
                JSONArray  subgenreArr;

                try {
                    subgenreArr = genre.getJSONObject("sub").getJSONArray("entry");

                    for (int i = 0; i < subgenreArr.length(); i++) {
                        subgenreList.add(subgenreArr.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                psitemAdapter genreadapter2 = new psitemAdapter(getActivity(), subgenreList, this, RequestCode.REQ_General);
                genreadapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);

                // The listener is detached while the adapter and selection are swapped and
                // reattached after either branch.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(genreadapter2);
                m_comboSubgenre.setSelection(0, false);
            }
            else {

                // Position 0 is the placeholder, so the disabled dummy subgenre adapter returns.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(m_subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);

                enable = false;
            }

            m_comboSubgenre.setEnabled(enable);
            m_comboSubgenre.setOnItemSelectedListener(this);
        }

        // Every selection, in either spinner, ends with a content reset.
        resetContent();
    }

    @Override
    public void updatedList(RequestCode requestCode) {

        // Only genre list updates are handled, and the notify runs on the UI thread because list
        // adapters must be changed there.
        if (requestCode == RequestCode.REQ_ListGenre) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    m_genreAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
