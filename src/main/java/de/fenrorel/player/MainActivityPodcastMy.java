/*
 * Shows the user's favourite podcasts as a list that can be narrowed by keyword, genre and
 * subgenre, and lets rows be checked and removed. initView sets up the list adapter, the search
 * box, both spinners and the edit and delete buttons. getRequest reads those same widgets to build
 * each page request, so initView must run first. Picking a genre rebuilds the subgenre spinner
 * from that genre's nested entries, and any spinner choice ends in resetContent. The edit button
 * switches between normal taps, which open a details fragment, and multi-select, where the delete
 * button sends the checked ids for removal.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityPodcastMy extends fenrorelListActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = MainActivityPodcastMy.class.getSimpleName();

    public Spinner m_comboGenre;
    public Spinner m_comboSubgenre;

    /**
     * Placeholder list holding only the "Subgenre" header with id 0; its adapter goes back into
     * the subgenre spinner whenever the genre spinner returns to position 0.
     */
    private ArrayList<JSONObject> m_dummySubgenreList;
    /**
     * Kept so updatedList can refresh the genre spinner; m_subgenreAdapter is only the
     * placeholder, and a fresh adapter is built each time a real genre is picked.
     */
    private psitemAdapter         m_genreAdapter;
    private psitemAdapter         m_subgenreAdapter;

    /**
     * These values set up the inherited list handling: list and item key names, title, list view
     * id and fragment layout, the same layout the search screen uses.
     */
    public MainActivityPodcastMy() {
        m_list_name = "podcastList";
        m_value_name = "podcast";
        m_title = "Meine Podcasts";

        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_podcastsearch;
    }

    @Override
    public JSONObject getRequest() {
        // Incremented before the request is built, so each call asks for the next page; e.g. a
        // counter at 2 sends page "3".
        m_akt_page++;

        String s_keyword  = m_search.getText().toString();

        long selectedGenre = m_comboGenre.getSelectedItemId();
        long selectedSubgenre = m_comboSubgenre.getSelectedItemId();

        JSONObject data = new JSONObject();
        try {
            data.put("actionName",  "getFavoritePodcasts");
            data.put("stichwort",   s_keyword);
            // The keyword goes out twice, under "stichwort" and "keyword", with the same value.
            data.put("keyword",     s_keyword);
            data.put("page",        String.valueOf(m_akt_page));

            // Id 0 means no filter, and a non-zero subgenre wins over the genre: genre 12 with
            // subgenre 0 sends genre_id "12", genre 12 with subgenre 34 sends "34", and both 0
            // leave genre_id out entirely.
            if( selectedGenre !=0 || selectedSubgenre!=0 ) {

                String genre_to_search;

                if(selectedSubgenre!=0)
                    genre_to_search = String.valueOf(selectedSubgenre);
                else
                    genre_to_search = String.valueOf(selectedGenre);

                data.put("genre_id",    genre_to_search);
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void initView() {
		// The delete handler below indexes m_dataList by the positions checked in this list view,
		// so the adapter's rows must follow m_dataList's order.
		podcastAdapter adapter = new podcastAdapter(getActivity(), m_dataList);
		m_listView.setAdapter(adapter);
		adapter.m_listview = m_listView;

        m_editBtn.setVisibility(View.VISIBLE);
        m_editBtn.setText("Bearbeiten");
        // Starts in normal mode: taps open details, and no row can be checked until the edit
        // button is pressed.
        m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        m_search = (EditText) m_rootView.findViewById(R.id.searchbox);
        m_search.addTextChangedListener(this);

        m_comboGenre = (Spinner) m_rootView.findViewById(R.id.spinner_genre);
        m_comboSubgenre = (Spinner) m_rootView.findViewById(R.id.spinner_subgenre);

        m_genreList = new ArrayList<JSONObject>() ;
        m_dummySubgenreList = new ArrayList<JSONObject>() ;

        try {
            // Position 0 of each spinner is a header with id 0, which getRequest reads as no
            // filter and onItemSelected reads as no genre chosen.
            m_genreList.add(new JSONObject("{ \"name\": \"Genre\", \"id\":0}"));
            m_dummySubgenreList.add(new JSONObject("{ \"name\": \"Subgenre\", \"id\":0}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The genre adapter is given this fragment and REQ_ListGenre, the only code updatedList
        // reacts to; the subgenre adapter gets REQ_General, which updatedList ignores.
        m_genreAdapter = new psitemAdapter(getActivity(), m_genreList, this, RequestCode.REQ_ListGenre);
        m_genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboGenre.setAdapter(m_genreAdapter);
        m_comboGenre.setSelection(0, false);
        m_comboGenre.setOnItemSelectedListener(this);

        m_subgenreAdapter = new psitemAdapter(getActivity(), m_dummySubgenreList, this, RequestCode.REQ_General);
        m_subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSubgenre.setAdapter(m_subgenreAdapter);
        m_comboSubgenre.setSelection(0, false);
        // Stays disabled until a genre other than the header is picked.
        m_comboSubgenre.setEnabled(false);

        m_comboSubgenre.setOnItemSelectedListener(this);


        // Entering multi-select clears old checks and shows the delete button, leaving hides it
        // again; the button text names what the next press will do.
        m_editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText("Fertig");
                    m_listView.clearChoices();
                } else {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText("Bearbeiten");
                }
                // use this to make the changes immediately visible
                ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
            }
        });

        m_listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multi-select mode the list view toggles the row's check itself, so here the
                // tap only refreshes the rows and never navigates.
                if( m_listView.getChoiceMode() == ListView.CHOICE_MODE_NONE ) {
                    // navigate to show podcast details

                    final JSONObject listItem = (JSONObject) m_listView.getItemAtPosition(position);

                    FragmentManager fragManager = getFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    // The details fragment replaces the current one and goes on the back stack, so
                    // Back returns to this list.
                    final MainActivityPodcastDetails inst = new MainActivityPodcastDetails();
                    fragTransaction.replace(R.id.fragment_container, inst);
                    fragTransaction.addToBackStack(null);
                    fragTransaction.commit();

                    // onItemClick runs on the UI thread, so runOnUiThread calls setItem at once,
                    // while the commit above is only scheduled.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inst.setItem(listItem);
                        }
                    });
                } else {
                    // use this to make the changes immediately visible
                    ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        // Inside the anonymous listener, this is the listener, so the fragment is captured as me
        // and passed to sendRequest.
        final MainActivityPodcastMy me = this;
        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before clearChoices at the end wipes them; with nothing checked, s_ids
                // stays empty and no request is sent.
                SparseBooleanArray checked = m_listView.getCheckedItemPositions();

                String    s_ids = "";

                // Checked ids are joined by commas, e.g. ids 4 and 9 give "4,9"; a row without an
                // id is skipped, and the comma added for it is taken back.
                for (int i = 0; i < m_dataList.size(); i++) {
                    if(checked.get(i)) {

                        if(s_ids.length()>0)
                            s_ids += ",";

                        try {
                            s_ids += m_dataList.get(i).getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (s_ids.endsWith(","))
                                s_ids = s_ids.substring(0, s_ids.length() - 1);
                        }
                    }
                }

                if(s_ids.length()>0) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("actionName", "removeFromFavoritePodcasts");
                        data.put("id", s_ids);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DownloadManagerThread downloadThread = new DownloadManagerThread();

                    // All checked ids go out in one request, e.g. "4,9", tagged with the ordinal
                    // of REQ_StationFavRemoveFav; the progress bar is shown only if it exists.
                    downloadThread.sendRequest(data, me, 0, RequestCode.REQ_StationFavRemoveFav.ordinal());
                    if (m_list_progress_bar != null)
                        m_list_progress_bar.setVisibility( View.VISIBLE );
                }

                // Checks are cleared whether or not a request went out, but the list stays in
                // multi-select mode.
                m_listView.clearChoices();
            }
        });
    }
    

    /**
     * onAttach and onCreate add nothing beyond the base class.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Only a genre change rebuilds the subgenre spinner; a subgenre pick goes straight to
        // resetContent.
        if( parent == m_comboGenre ) {

            boolean sub_enabled = false;

            // wurde Genre geändert, Subgenre neu aufbauen
            if( pos != 0 ) {

                // The rebuilt list starts with "Alle", id 0, so choosing it filters by the genre
                // alone; e.g. genre 12 with "Alle" sends genre_id "12".
                ArrayList<JSONObject> list = new ArrayList<JSONObject>() ;
                try {
                    list.add(new JSONObject("{ \"name\": \"Alle\", \"id\":0}"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // pos indexes m_genreList directly, so the spinner rows must follow that list's
                // order. If "sub" or "entry" is missing, the caught exception leaves only "Alle",
                // plus any entries added before the failing one.
                JSONObject genre = m_genreList.get(pos);
                JSONObject sub;
                try {
                    sub = genre.getJSONObject("sub");
                    JSONArray array = sub.getJSONArray("entry");
                    for (int n=0; n<array.length(); n++) {
                        JSONObject object = array.getJSONObject(n);
                        list.add(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                psitemAdapter   subgenreAdapter = new psitemAdapter(getActivity(), list, this, RequestCode.REQ_General);
                subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                // The listener is detached while the adapter is swapped and reset to position 0.
                // It is reattached after both branches, at the end of this block.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);

                m_comboSubgenre.setEnabled(true);

                sub_enabled = true;
            } else {
                // Back on the header: the placeholder adapter returns, and because sub_enabled is
                // still false, the subgenre spinner is disabled again.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(m_subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);

                m_comboSubgenre.setEnabled(sub_enabled);
            }

            m_comboSubgenre.setOnItemSelectedListener(this);
        }

        // Every selection on either spinner ends here, including a genre change that has just
        // reset the subgenre to position 0.
        resetContent();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void updatedList(RequestCode req_code) {

        // Only REQ_ListGenre is handled; the notify goes through runOnUiThread, so it runs on the
        // UI thread whichever thread calls updatedList.
        switch (req_code) {
            case REQ_ListGenre:
            {
            	getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_genreAdapter.notifyDataSetChanged();
                     }
                });
            }
        }
    }
}
