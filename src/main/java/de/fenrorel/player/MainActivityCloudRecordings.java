/*
 * Shows the cloud's recorded broadcasts with a storage-usage bar. The user can pick rows and
 * delete them, or tap a row to open its detail screen. The superclass drives paging: it asks
 * getRequest for each page and passes every response to onAddRows, which refreshes the bar and may
 * prompt the user to connect before handing the rows on. initView wires the buttons, list and
 * search field, and registers with CloudrecordingManager, whose download callbacks redraw the
 * list; onDetach undoes that registration. A delete sends one request carrying all chosen ids, and
 * its reply, told apart by request code in _onDownloadManagerThreadDone, reloads the list through
 * resetContent.
 */
package de.fenrorel.player;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityCloudRecordings extends fenrorelListActivity implements CloudRecordingManagerListener {
    private final static String TAG = MainActivityCloudRecordings.class.getSimpleName();

    /**
     * The usage bar in the current view; initView reads the old reference before replacing it, so
     * the last counts can be copied onto a newly inflated bar.
     */
    private CloudStatus m_cloudStatus = null;

    /**
     * Sets the names, title, layout and list view id that the superclass uses to build and fill
     * this screen.
     */
    public MainActivityCloudRecordings() {
        super();
        m_list_name = "recordingList";
        m_value_name = "recording";
        m_title = "Aufnahmen";
        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public JSONObject getRequest() {
        // The counter is raised before it is sent, so after a reset to 0 the first request asks
        // for page "1" and the next for "2"; the page goes out as a string.
        m_akt_page++;
        // The current search text is the keyword; an empty field sends an empty string.
        String stichwort = m_search.getText().toString();
        JSONObject jo = new JSONObject();
        try {
            jo.put("actionName", "getRecordingsList");
            jo.put("stichwort", stichwort);
            // Filter 2 selects this list; the planned-recordings screen sends 1 with the same
            // action.
            jo.put("filter", 2);
            jo.put("page", String.valueOf(m_akt_page));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jo;
    }

    @Override
    public void initView() {
        broadcastsAdapter bAdapter = new broadcastsAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(bAdapter);
        bAdapter.m_listview = m_listView;

        ConstraintLayout bar = m_rootView.findViewById(R.id.cloudstatus);
        bar.setVisibility(View.VISIBLE);

        // The previous bar is kept before the new one is looked up, and its counts are copied only
        // when rows are already loaded; with no rows the bar stays hidden until onAddRows shows
        // it.
        CloudStatus status = m_cloudStatus;
        m_cloudStatus = m_rootView.findViewById(R.id.status);
        if(m_dataList.size() == 0) {
            m_cloudStatus.setVisibility(View.INVISIBLE);
        } else {
            if(status!=null) {
                m_cloudStatus.setData( status.m_used, status.m_planed, status.m_total);
            }
        }

        m_cloudStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup gets a snapshot of the three counts at tap time and is added on top of
                // the current screen with a back-stack entry, so back removes it.
                popupCloudStatus popup = new popupCloudStatus();
                popup.all_size = m_cloudStatus.m_total;
                popup.rec_size = m_cloudStatus.m_used;
                popup.planed_size = m_cloudStatus.m_planed;

                FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                fragmentTransaction.add(R.id.fragment_container, popup);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        //   loeschenBtn löschen am Anfang ausblenden
        m_loeschenBtn.setVisibility(View.GONE);

        //   editBtn einblenden mit "bearbeiten" beschriften
        m_editBtn.setText(getString(R.string.bearbeiten));
        m_editBtn.setVisibility(View.VISIBLE);

        //   Choicemode auf NONE
        m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        m_editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between browse and select mode; entering select mode clears old checks
                // so an earlier selection is not carried into a delete, and the adapter is
                // refreshed either way so rows redraw for the new mode.
                if( m_listView.getChoiceMode()==ListView.CHOICE_MODE_NONE) {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText(getString(R.string.fertig));
                    m_listView.clearChoices();
                } else {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText(getString(R.string.bearbeiten));
                }
                ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
            }
        });

        final MainActivityCloudRecordings me = this;
        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the ids of the checked positions in list order with commas, e.g. checked
                // rows 0 and 2 with ids 17 and 42 give "17,42".
                SparseBooleanArray cia = m_listView.getCheckedItemPositions();
                String ids = "";

                for (int i = 0; i < m_dataList.size(); i++) {
                    if( cia.get(i) ) {
                        if(ids.length()>0) {
                            ids = ids + ",";
                        }
                        try {
                            ids += m_dataList.get(i).getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // With nothing checked no request is sent; the checks are cleared in both cases.
                if(ids.length()> 0) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("actionName", "removeRecording");
                        jo.put("id", ids);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    DownloadManagerThread dmt = new DownloadManagerThread();
                    // The request code lets _onDownloadManagerThreadDone tell this reply from page
                    // loads; the progress bar stays visible until that reply arrives.
                    dmt.sendRequest(jo, me, 0, RequestCode.REQ_RemoveCloudRecording.ordinal());
                    if (m_list_progress_bar != null)
                        m_list_progress_bar.setVisibility(View.VISIBLE);
                }

                m_listView.clearChoices();
            }
        });

            m_listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int index, long arg3) {
                // In browse mode a tap opens the detail screen for that row; in select mode the
                // list has already toggled the row's check, so only a redraw is needed.
                if( m_listView.getChoiceMode()==ListView.CHOICE_MODE_NONE) {
                    final JSONObject listItem = (JSONObject) m_listView.getItemAtPosition(index);
                    final MainActivityBroadcastDetails inst = new MainActivityBroadcastDetails();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, inst);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    // Called from a click handler on the UI thread, runOnUiThread runs this at
                    // once, right after the transaction is committed.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            inst.setItem(listItem);
                        }
                    });
                } else {
                    ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        m_search.addTextChangedListener(this);

        // Paired with removeListener in onDetach, so callbacks stop once the fragment is detached.
        CloudrecordingManager.getInstance().addListener(this);
    }

    @Override
    public void _onDownloadManagerThreadDone(String s, JSONObject jsonObject, int id, int requestcode) {
        // A removal reply hides the progress bar and reloads the list through resetContent; every
        // other request code goes to the superclass.
        if (requestcode == RequestCode.REQ_RemoveCloudRecording.ordinal()) {
            if (m_list_progress_bar != null)
                m_list_progress_bar.setVisibility(View.INVISIBLE);
            resetContent();
        } else {
            super._onDownloadManagerThreadDone(s, jsonObject, id, requestcode);
        }
    }

    @Override
    public void onDetach() {
        CloudrecordingManager.getInstance().removeListener(this);
        super.onDetach();
    }

    @Override
    public int onAddRows(JSONObject json_data) {
        // Keys are read in order, so if quota, planned or used is missing the status is still set
        // but the bar keeps its old counts; a missing status key leaves -1.
        int status = -1;

        try {
            status = json_data.getInt("status");
            int quota = json_data.getInt("quota");
            int planned = json_data.getInt("planned");
            int used = json_data.getInt("used");
            m_cloudStatus.setData( used, planned, quota);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The bar is shown even when parsing failed, then with whatever counts it already held.
        m_cloudStatus.setVisibility(View.VISIBLE);

        // Status 2 triggers a prompt to connect the cloud, posted 100 ms later on the main looper
        // instead of shown inside this call. OK resets the page counter and puts the settings
        // screen in place of this list; Later only closes the dialog.
        if( status==2) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("Radio-Cloud");
                alertDialog.setMessage("Du bist nicht mit deiner Radio-Cloud verbunden.\nIn den Einstellungen jetzt die Verbindung herstellen?");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        m_akt_page=0;
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        MainActivitySettings settings = new MainActivitySettings();
                        fragmentTransaction.replace(R.id.fragment_container, settings);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Später", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }, 100);
        }
        // The rows are handed to the superclass after the bar update, and its result is returned
        // unchanged.
        return super.onAddRows(json_data);
    }

    @Override
    public void onDownloadDone(String key) {
        updateList();
    }
    @Override
    public void onDownloadError(String key) {
        updateList();
    }
    /**
     * This error gets no list refresh.
     */
    @Override
    public void onDownloadErrorNoDir(String key) {
    }
    @Override
    public void onUpdateDownloadProgress() {
        updateList();
    }

    /**
     * All download callbacks that refresh end here; posting to the UI thread lets them redraw the
     * rows whatever thread they arrive on.
     */
    public void updateList() {
        final BaseAdapter adapter = (BaseAdapter) m_listView.getAdapter();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
