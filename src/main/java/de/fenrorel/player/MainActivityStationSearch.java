/*
 * Searches stations by keyword and optional filters and shows them as a paged list, built on
 * fenrorelListActivity. initView wires the list, the search box, a collapsible filter panel and
 * six spinners, each starting with a placeholder entry of id 0. updatedList appends server lists
 * behind those placeholders when the base class reports them loaded. onItemSelected rebuilds the
 * dependent subgenre and country spinners from the chosen entry's sub list and calls resetContent,
 * and getRequest turns the search text and every non-zero spinner id into a getSenderMobile
 * request for the next page.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityStationSearch extends fenrorelListActivity implements AdapterView.OnItemSelectedListener{
    private static final String TAG = MainActivityStationSearch.class.getSimpleName();
 	
    private Spinner                 m_comboGenre;
    private psitemAdapter           m_genreAdapter;
    private Spinner                 m_comboSubgenre;
    /**
     * One-entry placeholder list shown in the subgenre spinner while no genre is chosen;
     * m_subgenreAdapter wraps it so it can be restored.
     */
    private ArrayList<JSONObject>   m_dummySubgenreList;
    private psitemAdapter           m_subgenreAdapter;
    private Spinner                 m_comboSprache;
    private psitemAdapter           m_spracheAdapter;
    /**
     * Lists continents, fed from m_landList; the chosen continent's entries fill m_comboLand.
     */
    private Spinner                 m_comboKontinent;
    private psitemAdapter           m_kontinentAdapter;
    private Spinner                 m_comboLand;
    /**
     * One-entry placeholder list for the country spinner while no continent is chosen.
     */
    private ArrayList<JSONObject>   m_dummySublandList;
    private psitemAdapter           m_landAdapter;
    private Spinner                 m_comboSendertyp;
    private psitemAdapter           m_sendertypAdapter;
    private Button                  m_btnFilter;
    private ConstraintLayout        m_filterView;

    private ArrayList<JSONObject>   m_genreList;
    private ArrayList<JSONObject>   m_spracheList;
    /**
     * Holds the continents shown in m_comboKontinent; each entry's sub.entry array gives its
     * countries.
     */
    private ArrayList<JSONObject>   m_landList;
    private ArrayList<JSONObject>   m_sendertypList;

    /**
     * Configures the inherited fields for this screen: the title Sendersuche, the listview id, the
     * fragment_stationsearch layout, and the stationList and station names.
     */
    public MainActivityStationSearch(){
        m_list_name = "stationList";
        m_value_name = "station";
        m_title = "Sendersuche";
        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_stationsearch;
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Increments the page before building the request, so each call asks for the page after the
     * previous one. A spinner id of 0, meaning the placeholder or an Alle entry, adds no filter.
     */
    @Override
    public JSONObject getRequest(){
        m_akt_page++;
        String search = m_search.getText().toString();

        long genre = m_comboGenre.getSelectedItemId();
        long subgenre = m_comboSubgenre.getSelectedItemId();
        long language = m_comboSprache.getSelectedItemId();
        long continent = m_comboKontinent.getSelectedItemId();
        long country = m_comboLand.getSelectedItemId();
        long sendertyp = m_comboSendertyp.getSelectedItemId();

        JSONObject req = new JSONObject();
        try {
            req.put("actionName", "getSenderMobile");
            req.put("stichwort", search);
            req.put("streamFormats", "MP3,AAC");
            req.put("page", String.valueOf(m_akt_page));
            // Genre and subgenre share one key, and the subgenre wins: genre 5 with subgenre 0
            // sends genre 5, while genre 5 with subgenre 12 sends genre 12.
            if((genre!=0)||(subgenre!=0)){
                req.put("genre", (subgenre!=0) ? String.valueOf(subgenre) : String.valueOf(genre));
            }
            // Continent and country likewise share the land key, and the country is preferred when
            // it is non-zero.
            if((continent!=0)||(country!=0)){
                req.put("land", ((country!=0) ? String.valueOf(country): String.valueOf(continent)));
            }
            if(language!=0) req.put("sprache", String.valueOf(language));
            if(sendertyp!=0)req.put("sendertyp", String.valueOf(sendertyp));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return req;
    }

    @Override
	public void initView(){
        // The adapter is given the list view and this fragment after construction.
        stationAdapter adapter = new stationAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(adapter);
        adapter.m_listview=m_listView;
        adapter.m_listActivity=MainActivityStationSearch.this;

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tapped station goes straight to the mini player.
                JSONObject item = (JSONObject) MainActivityStationSearch.this.m_listView.getItemAtPosition(position);

                MainActivityMiniPlayer.getInstance().setContent(item);
            }
        });
        m_search = (EditText)m_rootView.findViewById(R.id.searchbox);
        m_search.addTextChangedListener(this);

        // filter
        m_filterView = (ConstraintLayout)m_rootView.findViewById(R.id.filterLayout);
        // The filter panel starts collapsed.
        m_filterView.setVisibility(View.GONE);

        m_btnFilter =  (Button)m_rootView.findViewById(R.id.btnFilter);
        m_btnFilter.setOnClickListener(v -> {
            // Visibility is read again after the toggle, so the label shows weniger while the
            // panel is open and mehr while it is closed.
            m_filterView.setVisibility((m_filterView.getVisibility()==View.VISIBLE) ? View.GONE : View.VISIBLE);
            m_btnFilter.setText(getString((m_filterView.getVisibility()==View.VISIBLE) ? R.string.weniger : R.string.mehr));
        });

        // Filter initialisation
        m_genreList = new ArrayList<JSONObject>();
        m_spracheList = new ArrayList<JSONObject>();
        m_landList = new ArrayList<JSONObject>();
        m_sendertypList = new ArrayList<JSONObject>();
        m_dummySubgenreList = new ArrayList<JSONObject>();
        m_dummySublandList = new ArrayList<JSONObject>();

        // Each list starts with a placeholder of id 0 at position 0. onItemSelected treats
        // position 0 and getRequest treats id 0 as no choice, and loaded entries are appended
        // after the placeholder.
        try{
            m_genreList.add(new JSONObject("{ \"name\": \"Genre\", \"id\":0}"));
            m_spracheList.add(new JSONObject("{ \"name\": \"Sprache\", \"id\":0}"));
            m_landList.add(new JSONObject("{ \"name\": \"Kontinent\", \"id\":0}"));
            m_sendertypList.add(new JSONObject("{ \"name\": \"Sendertyp\", \"id\":0}"));
            m_dummySubgenreList.add(new JSONObject("{ \"name\": \"Subgenre\", \"id\":0}"));
            m_dummySublandList.add(new JSONObject("{ \"name\": \"Land\", \"id\":0}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Combobox Genre
        m_comboGenre = (Spinner)m_rootView.findViewById(R.id.spinner_genre);
        m_genreAdapter = new psitemAdapter(getActivity(), m_genreList, this, RequestCode.REQ_ListGenre);
        m_genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboGenre.setAdapter(m_genreAdapter);
        m_comboGenre.setSelection(0, false);
        m_comboGenre.setOnItemSelectedListener(this);

        // Combobox Subgenre
        m_comboSubgenre = (Spinner)m_rootView.findViewById(R.id.spinner_subgenre);
        m_subgenreAdapter = new psitemAdapter(getActivity(), m_dummySubgenreList, this, RequestCode.REQ_General);
        m_subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSubgenre.setAdapter(m_subgenreAdapter);
        m_comboSubgenre.setSelection(0, false);
        // Stays disabled until a genre is chosen.
        m_comboSubgenre.setEnabled(false);
        m_comboSubgenre.setOnItemSelectedListener(this);

        // Combobox Sprache
        m_comboSprache = (Spinner)m_rootView.findViewById(R.id.spinner_sprache);
        m_spracheAdapter = new psitemAdapter(getActivity(), m_spracheList, this, RequestCode.REQ_ListSprache);
        m_spracheAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSprache.setAdapter(m_spracheAdapter);
        m_comboSprache.setSelection(0, false);
        m_comboSprache.setOnItemSelectedListener(this);

        // Combobox Kontinent
        m_comboKontinent = (Spinner)m_rootView.findViewById(R.id.spinner_kontinent);
        m_kontinentAdapter = new psitemAdapter(getActivity(), m_landList, this, RequestCode.REQ_ListLand);
        m_kontinentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboKontinent.setAdapter(m_kontinentAdapter);
        m_comboKontinent.setSelection(0, false);
        m_comboKontinent.setOnItemSelectedListener(this);

        // Combobox Land
        m_comboLand = (Spinner)m_rootView.findViewById(R.id.spinner_land);
        m_landAdapter = new psitemAdapter(getActivity(), m_dummySublandList, this, RequestCode.REQ_General);
        m_landAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboLand.setAdapter(m_landAdapter);
        // Stays disabled until a continent is chosen.
        m_comboLand.setEnabled(false);
        m_comboLand.setSelection(0, false);
        m_comboLand.setOnItemSelectedListener(this);

        // Combobox Sendertyp
        m_comboSendertyp = (Spinner)m_rootView.findViewById(R.id.spinner_sendertyp);
        m_sendertypAdapter = new psitemAdapter(getActivity(), m_sendertypList, this, RequestCode.REQ_ListSendertyp);
        m_sendertypAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboSendertyp.setAdapter(m_sendertypAdapter);
        m_comboSendertyp.setSelection(0, false);
        m_comboSendertyp.setOnItemSelectedListener(this);
    }

    /**
     * Appends the same-named base class list for the given code behind the placeholder, then
     * refreshes the matching adapter on the UI thread, so it can be called from another thread.
     * Each call appends again, so the same code arriving twice adds the entries twice; codes
     * without a list are ignored.
     */
    @Override
    public void updatedList(RequestCode code){
        switch(code){
            case REQ_ListGenre:
                m_genreList.addAll(super.m_genreList);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        m_genreAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case REQ_ListSprache:
                m_spracheList.addAll(super.m_spracheList);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        m_spracheAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case REQ_ListLand:
                // Continents feed m_kontinentAdapter, not m_landAdapter.
                m_landList.addAll(super.m_landList);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        m_kontinentAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case REQ_ListSendertyp:
                m_sendertypList.addAll(super.m_sendertypList);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        m_sendertypAdapter.notifyDataSetChanged();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Handles a selection in any of the six spinners. A genre or continent choice rebuilds its
     * dependent spinner, and every selection, whichever spinner fired, ends in resetContent.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
        // Genre
        if(parent == m_comboGenre){
            // A real genre gets a fresh list: an Alle entry of id 0 followed by the genre's
            // sub.entry items. If either key is missing, only Alle remains. A genre with three
            // entries therefore gives four subgenre items.
            if(pos != 0) {
                ArrayList<JSONObject> subgenreList = new ArrayList<JSONObject>();
                try {
                    subgenreList.add(new JSONObject("{ \"name\": \"Alle\", \"id\":0}"));
                }catch(JSONException e) {
                    e.printStackTrace();
                }
                JSONObject jo = m_genreList.get(pos);
                try {
                    JSONArray js = jo.getJSONObject("sub").getJSONArray("entry");
                    for(int i=0; i<js.length(); i++){
                        subgenreList.add(js.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                psitemAdapter subgenreAdapter = new psitemAdapter(getActivity(), subgenreList, this, RequestCode.REQ_General);
                subgenreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                // The listener is detached while the adapter and selection are swapped, and it is
                // reattached after both branches.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);
                m_comboSubgenre.setEnabled(true);
            }else{
                // Back at the Genre placeholder, the shared placeholder adapter returns and the
                // spinner is disabled again.
                m_comboSubgenre.setOnItemSelectedListener(null);
                m_comboSubgenre.setAdapter(m_subgenreAdapter);
                m_comboSubgenre.setSelection(0, false);
                m_comboSubgenre.setEnabled(false);
            }
            m_comboSubgenre.setOnItemSelectedListener(this);
        }

        // Kontinent
        if(parent == m_comboKontinent){
            // The same rebuild is done for countries, using the chosen continent's sub.entry list.
            if(pos != 0){
                ArrayList<JSONObject> landList = new ArrayList<JSONObject>();
                try{
                    landList.add(new JSONObject("{ \"name\": \"Alle\", \"id\":0}"));
                }catch(JSONException e) {
                    e.printStackTrace();
                }
                JSONObject jo = m_landList.get(pos);
                try{
                    JSONArray js = jo.getJSONObject("sub").getJSONArray("entry");
                    for(int i=0; i<js.length(); i++){
                        landList.add(js.getJSONObject(i));
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
                psitemAdapter landAdapter = new psitemAdapter(getActivity(), landList, this, RequestCode.REQ_General);
                landAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                m_comboLand.setOnItemSelectedListener(null);
                m_comboLand.setAdapter(landAdapter);
                m_comboLand.setEnabled(true);
            }else{
                m_comboLand.setOnItemSelectedListener(null);
                m_comboLand.setAdapter(m_landAdapter);
                m_comboLand.setEnabled(false);
            }
            // Unlike the subgenre branch, the selection reset here is shared by both cases.
            m_comboLand.setSelection(0, false);
            m_comboLand.setOnItemSelectedListener(this);
        }
        // Also reached from the subgenre, language, country and station type spinners.
        resetContent();
    }

    /**
     * Clearing a selection changes nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {}
}
