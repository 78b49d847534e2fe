/*
 * Lists podcasts found by a keyword search, narrowed by genre and subgenre, and offers a button
 * that opens a podcastViaRss fragment. initView sets up the list, search box, spinners and button,
 * and getRequest reads the search box and both spinners for each page request, so initView must
 * have run first. Choosing a genre rebuilds the subgenre spinner from that genre's nested entries,
 * and every spinner choice ends in resetContent. updatedList refreshes the genre spinner when
 * REQ_ListGenre arrives, and tapping a row opens its details fragment.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityPodcastSearch extends fenrorelListActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = MainActivityPodcastSearch.class.getSimpleName();

    private Spinner m_comboGenre;
    private Spinner m_comboSubgenre;

    private ArrayList<JSONObject> m_dummySubgenreList;
    private psitemAdapter         m_genreAdapter;
    private psitemAdapter         m_subgenreAdapter;

    public MainActivityPodcastSearch() {
        m_list_name = "podcastList";
        m_value_name = "podcast";
        m_title = "Podcasts Suchen";

        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_podcastsearch;
    }

    @Override
    public JSONObject getRequest() {
        // Incremented first, so each call asks for the following page; e.g. a counter at 0 sends
        // page "1".
        m_akt_page++;

        String keyword  = m_search.getText().toString();

        long selectedGenre = m_comboGenre.getSelectedItemId();
        long selectedSubgenre = m_comboSubgenre.getSelectedItemId();

        JSONObject data = new JSONObject();
        try {
            data.put("actionName", "getPodcasts");
            data.put("stichwort", keyword);
            data.put("keyword", keyword);
            data.put("page", String.valueOf(m_akt_page));

            // A non-zero subgenre wins over the genre: genre 7 with subgenre 0 sends genre_id "7",
            // with subgenre 21 it sends "21", and with both 0 the key is left out.
            if( selectedGenre !=0 || selectedSubgenre!=0 ) {

                String genre_to_search;

                if(selectedSubgenre!=0)
                    genre_to_search = String.valueOf(selectedSubgenre);
                else
                    genre_to_search = String.valueOf(selectedGenre);

                data.put("genre_id", genre_to_search);
            }
        } catch (JSONException e) {
            // Only logged; the object is returned with whatever keys were put before the failure.
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void initView() {

        podcastAdapter adapter = new podcastAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(adapter);
        adapter.m_listview = m_listView;

        m_search = (EditText) m_rootView.findViewById(R.id.searchbox);
        m_search.addTextChangedListener(this);

        m_editBtn.setVisibility(View.VISIBLE);
        m_editBtn.setText("Anlegen");
        // This button never switches modes. It adds a podcastViaRss fragment through the main
        // activity's support fragment manager, with fade-in and slide-out animations, and puts it
        // on the back stack so Back removes it.
        m_editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                podcastViaRss   anlegenPodcast = new podcastViaRss();

                FragmentManager fragManager     = MainActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction fragTransaction = fragManager.beginTransaction();
                fragTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.slide_out_right);
                // add, unlike replace, keeps this fragment in the container beneath the new one.
                fragTransaction.add(R.id.fragment_container,anlegenPodcast);
                fragTransaction.addToBackStack(null);
                fragTransaction.commit();
            }
        });

        m_comboGenre = (Spinner) m_rootView.findViewById(R.id.spinner_genre);
        m_comboSubgenre = (Spinner) m_rootView.findViewById(R.id.spinner_subgenre);

        m_genreList = new ArrayList<JSONObject>() ;
        m_dummySubgenreList = new ArrayList<JSONObject>() ;

        try {
            // Both headers carry id 0, which getRequest reads as no filter.
            m_genreList.add(new JSONObject("{ \"name\": \"Genre\", \"id\":0}"));
            m_dummySubgenreList.add(new JSONObject("{ \"name\": \"Subgenre\", \"id\":0}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the genre adapter gets REQ_ListGenre, the code that updatedList answers;
        // REQ_General for the subgenre adapter is ignored there.
        m_genreAdapter = new psitemAdapter(getActivity(), m_genreList, this, RequestCode.REQ_ListGenre);
        m_genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboGenre.setAdapter(m_genreAdapter);
        m_comboGenre.setSelection(0, false);
        m_comboGenre.setOnItemSelectedListener(this);

        m_subgenreAdapter = new psitemAdapter(getActivity(), m_dummySubgenreList, this, RequestCode.REQ_General);
        m_subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSubgenre.setAdapter(m_subgenreAdapter);
        m_comboSubgenre.setSelection(0, false);
        // Enabled only once a real genre is chosen in onItemSelected.
        m_comboSubgenre.setEnabled(false);

        m_comboSubgenre.setOnItemSelectedListener(this);

        // No choice mode is set on this screen, and every tap opens the details fragment for that
        // row, on the back stack.
        m_listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final JSONObject listItem = (JSONObject) m_listView.getItemAtPosition(position);

                FragmentManager fragManager = getFragmentManager();
                FragmentTransaction fragTransaction = fragManager.beginTransaction();
                final MainActivityPodcastDetails inst = new MainActivityPodcastDetails();
                fragTransaction.replace(R.id.fragment_container, inst);
                fragTransaction.addToBackStack(null);
                fragTransaction.commit();

                // Called on the UI thread, so setItem runs at once while the commit is still only
                // scheduled.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inst.setItem(listItem);
                    }
                });
            }
        });
    }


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

        // Only the genre spinner rebuilds the subgenre list; subgenre picks fall through to
        // resetContent.
        if( parent == m_comboGenre ) {

            boolean sub_enabled = false;

            // wurde Genre geändert, Subgenre neu aufbauen
            if( pos != 0 ) {

                ArrayList<JSONObject> list = new ArrayList<JSONObject>() ;
                try {
                    // "Alle" has id 0, so keeping it selected filters by the genre alone.
                    list.add(new JSONObject("{ \"name\": \"Alle\", \"id\":0}"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // pos must match m_genreList's order; a genre without "sub" or "entry" ends up
                // with only "Alle" after the caught exception.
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
                // Detached while the adapter is swapped and reset, then reattached after both
                // branches.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);

                m_comboSubgenre.setEnabled(true);

                sub_enabled = true;
            } else {
                // Header chosen again: the placeholder adapter comes back, and the spinner is
                // disabled because sub_enabled is still false.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(m_subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);

                m_comboSubgenre.setEnabled(sub_enabled);
            }

            m_comboSubgenre.setOnItemSelectedListener(this);
        }

        // Runs for every selection on either spinner.
        resetContent();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void updatedList(RequestCode req_code) {

        // Other request codes fall through the switch unhandled; the notify is posted to the UI
        // thread.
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
