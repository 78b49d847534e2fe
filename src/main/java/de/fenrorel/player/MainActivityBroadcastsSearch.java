/*
 * Shows a program search screen in which a keyword, a genre spinner and a dependent subgenre
 * spinner together shape a paged search request, and the current criteria can be saved to the wish
 * list. initView wires the list adapter, the buttons and the spinners. getRequest reads those
 * views, so it needs initView to have run first. Changing the genre rebuilds the subgenre choices
 * and resets the list. Tapping a result opens the broadcast details fragment.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityBroadcastsSearch
    extends fenrorelListActivity
    implements AdapterView.OnItemSelectedListener, DownloadManagerThreadListener
{

    private static final String TAG = MainActivityBroadcastsSearch.class.getSimpleName();

    private Spinner m_comboGenre;
    private Spinner m_comboSubgenre;

    private ArrayList<JSONObject> m_dummySubgenreList;
    private psitemAdapter         m_genreAdapter;
    private psitemAdapter         m_subgenreAdapter;
    private Button                m_btnWishlist;

    public MainActivityBroadcastsSearch()
    {
        m_list_name   = "sendungList";
        m_value_name  = "sendung";
        m_title       = "Sendungen Suchen";
        m_listViewId  = R.id.listview;
        m_fragmentId  = R.layout.fragment_broadcastsearch;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public JSONObject getRequest()
    {
        // The page counter is advanced before the request is built, so each call asks for the next
        // page of results.
        m_akt_page++;
        String searchText    = m_search.getText().toString();
        long   genreSelected = m_comboGenre.getSelectedItemId();
        long   subgenreSelected = m_comboSubgenre.getSelectedItemId();

        JSONObject m = new JSONObject();

        try
        {
            m.put("actionName", "getProgrammSuche");
            m.put("stichwort", searchText);
            m.put("page", String.valueOf( m_akt_page));

            // An id of 0 is treated as "nothing chosen", which matches the placeholder entries
            // built in initView. A nonzero subgenre wins over its genre: genre 5 with subgenre 12
            // sends "12", while genre 5 with "Alle" (id 0) sends "5". With neither chosen, no
            // genre_id is sent at all.
            if(genreSelected != 0 || subgenreSelected != 0)
            {
                m.put("genre_id", subgenreSelected != 0 ? String.valueOf(subgenreSelected) : String.valueOf(genreSelected));

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        /*
         *  when nothing was entered or selected: prevent user from trying to add search result to wish list
         */
        m_btnWishlist.setEnabled(!(searchText.isEmpty() && genreSelected == 0));
        return m;
    }

    @Override
    public void initView()
    {
        // A non-empty list means the view was already set up, so the adapter, listeners and
        // spinners are not rebuilt and the current results stay in place.
        if(m_dataList.size() > 0)
        {
            return;
        }

        broadcastsAdapter adapter = new broadcastsAdapter(getActivity(), m_dataList);

        m_listView.setAdapter(adapter);
        adapter.m_listview = m_listView;
        m_search.addTextChangedListener(this);

        final MainActivityBroadcastsSearch self = this;

        m_btnWishlist = (Button)m_rootView.findViewById(R.id.btnWishlist);
        m_btnWishlist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The genre is resolved the same way as in getRequest, except that genre_id is
                // always sent here, as "0" when nothing is chosen.
                String  searchText = m_search.getText().toString();
                long genreSelected = m_comboGenre.getSelectedItemId();
                long subgenreSelected = m_comboSubgenre.getSelectedItemId();
                long genreToUse = genreSelected;

                if(subgenreSelected != 0)
                {
                    genreToUse = subgenreSelected;
                }


                if (m_list_progress_bar != null)
                {
                    m_list_progress_bar.setVisibility(View.VISIBLE);
                }

                JSONObject m = new JSONObject();

                try
                {
                    m.put("actionName", "addToWishList");
                    m.put("stichwort", searchText);
                    m.put("genre_id", String.valueOf(genreToUse));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                DownloadManagerThread tm = new DownloadManagerThread();
                tm.sendRequest(m, self, 0, RequestCode.REQ_AddToWishlist.ordinal());
            }
        });

        m_comboGenre = (Spinner)m_rootView.findViewById(R.id.spinner_genre);
        m_comboSubgenre = (Spinner) m_rootView.findViewById(R.id.spinner_subgenre);

        // Each spinner starts with a single placeholder entry with id 0. The genre adapter is
        // created with REQ_ListGenre, and updatedList refreshes it when that request reports new
        // entries.
        m_genreList = new ArrayList<JSONObject>();
        m_dummySubgenreList = new ArrayList<JSONObject>();

        try
        {
            m_genreList.add(new JSONObject("{ \"name\": \"Genre\", \"id\":0}"));
            m_dummySubgenreList.add(new JSONObject("{ \"name\": \"Subgenre\", \"id\":0}"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        m_genreAdapter = new psitemAdapter(getActivity(), m_genreList, this, RequestCode.REQ_ListGenre);
        m_genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboGenre.setAdapter  (m_genreAdapter);
        m_comboGenre.setSelection(0, false);
        m_comboGenre.setOnItemSelectedListener(this);

        m_subgenreAdapter = new psitemAdapter(getActivity(), m_dummySubgenreList, this, RequestCode.REQ_General);
        m_subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSubgenre.setAdapter  (m_subgenreAdapter);
        m_comboSubgenre.setSelection(0, false);
        // The subgenre spinner stays disabled until a real genre is picked, because the
        // placeholder list holds no subgenres.
        m_comboSubgenre.setEnabled(false);

        m_comboSubgenre.setOnItemSelectedListener(this);

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View v, int pos, long id)
            {
                // If the item has no "recording" object, or its id is 0, the whole item goes to
                // the details fragment. Otherwise only the recording object goes, marked with
                // item_type "recording".
                final JSONObject m = (JSONObject) m_listView.getItemAtPosition(pos);
                long item_id = 0;

                try
                {
                    JSONObject tmp = m.getJSONObject("recording");
                    item_id = tmp.getLong("id");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                FragmentManager      fm          = getFragmentManager();
                FragmentTransaction  t           = fm.beginTransaction();
                MainActivityBroadcastDetails inst = new MainActivityBroadcastDetails();

                t.replace(R.id.fragment_container, inst);
                t.addToBackStack(null);
                t.commit();

                if(item_id == 0)
                {
                    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							inst.setItem(m);
						}
					});
                }
                else
                {
                    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							try
							{
								JSONObject data = m.getJSONObject("recording");
								data.put("item_type", "recording");

								inst.setItem(data);
							}
							catch (Exception e)
							{
								//internal error
							}

						}
					});
                }

            }
        });
    }

    /**
     * Both spinners report here. Only a genre change rebuilds the subgenre choices, but any
     * selection restarts the result list through resetContent.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner, View itemView, int position, long id)
    {
        if(spinner == m_comboGenre)
        {
            //
            //  reset subgenre
            //
            boolean enableSub = false;

            if(position != 0)
            {
                ArrayList<JSONObject> subgenreList = new ArrayList<JSONObject>();

                try
                {
                    // "Alle" with id 0 heads every real subgenre list, so that selecting it falls
                    // back to the parent genre id in getRequest.
                    subgenreList.add(new JSONObject("{ \"name\": \"Alle\", \"id\":0}"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                JSONObject main = m_genreList.get(position);

                try
                {
                    // Subgenres come from the genre's "sub.entry" array. If that path is missing,
                    // the list keeps only "Alle".
                    JSONObject subgenreJsonHolder = main.getJSONObject("sub");
                    JSONArray subgenres = subgenreJsonHolder.getJSONArray("entry");

                    for (int i = 0; i < subgenres.length(); i++)
                    {
                        JSONObject subgenre = subgenres.getJSONObject(i);

                        subgenreList.add(subgenre);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                psitemAdapter new_subgenreAdapter = new psitemAdapter(getActivity(), subgenreList, this, RequestCode.REQ_General);
                new_subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                // The listener is removed while the adapter is swapped and the selection reset, so
                // the swap does not call back into this method. It is attached again below.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(new_subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);
                enableSub = true;
            }
            else
            {
                m_comboSubgenre.setOnItemSelectedListener(null);
                // Choosing the "Genre" placeholder puts back the shared dummy adapter, so the
                // subgenre list returns to its initial state.
                m_comboSubgenre.setAdapter(m_subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);
            }

            m_comboSubgenre.setEnabled(enableSub);
            m_comboSubgenre.setOnItemSelectedListener(this);
        }

        resetContent();
    }

    @Override
    public void onNothingSelected(AdapterView<?> spinner)
    {
    }

    @Override
    public void updatedList(RequestCode requestCode)
    {
        // Only the genre list request causes a refresh. The notify is posted to the UI thread
        // because the adapter backs a visible spinner.
        switch(requestCode)
        {
            case REQ_ListGenre:
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_genreAdapter.notifyDataSetChanged();
                    }
                });

                break;
            }
        }
    }
}
