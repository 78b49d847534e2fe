/*
 * Shows the cloud's planned recordings with the same storage-usage bar, select-and-delete flow and
 * detail navigation as the recordings list. It differs in the filter sent with each page request
 * and in button labels written as literal text. The superclass asks getRequest for each page and
 * passes each response to onAddRows, which updates the bar and may prompt the user to connect
 * before handing the rows on. Deleting sends one request carrying all chosen ids, and its reply,
 * told apart by request code, reloads the list through resetContent. Unlike the recordings screen,
 * it does not register with CloudrecordingManager.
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

public class MainActivityCloudRecordingsPlaned extends fenrorelListActivity {
    private final static String TAG = MainActivityCloudRecordingsPlaned.class.getSimpleName();

    /**
     * The usage bar in the current view; initView reads the old reference first so a newly
     * inflated bar can take over its counts.
     */
    private CloudStatus m_cloudStatus = null;

    /**
     * Sets the names, title, layout and list view id that the superclass uses to build and fill
     * this screen.
     */
    public MainActivityCloudRecordingsPlaned() {
        super();
        m_list_name = "recordingList";
        m_value_name = "recording";
        m_title = "geplante Aufnahmen";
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
        // Raised before sending, so after a reset to 0 the first request asks for page "1"; the
        // search text goes out as the keyword.
        m_akt_page++;
        String stichwort = m_search.getText().toString();
        JSONObject jo = new JSONObject();
        try {
            jo.put("actionName", "getRecordingsList");
            jo.put("stichwort", stichwort);
            // Filter 1 selects this list; the recordings screen sends 2 with the same action.
            jo.put("filter", 1);
            jo.put("page", String.valueOf(m_akt_page));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jo;
    }

    @Override
    public void initView() {
        broadcastsAdapter bAdapter = new broadcastsAdapter(getActivity(), m_dataList);
        ConstraintLayout bar = m_rootView.findViewById(R.id.cloudstatus);
        bar.setVisibility(View.VISIBLE);

        // Counts from the previous bar are copied only when rows are already loaded; with no rows
        // the bar stays hidden until onAddRows shows it.
        CloudStatus status = m_cloudStatus;
        m_cloudStatus = m_rootView.findViewById(R.id.status);
        if(m_dataList.size() == 0) {
            m_cloudStatus.setVisibility(View.INVISIBLE);
        } else {
            if(status!=null) {
                m_cloudStatus.setData( status.m_used, status.m_planed, status.m_total);
            }
        }

        // The list starts in browse mode with the delete button hidden and the edit button showing
        // its start label.
        m_listView.setAdapter(bAdapter);
        bAdapter.m_listview = m_listView;
        m_loeschenBtn.setVisibility(View.GONE);
        m_editBtn.setText("Bearbeiten");
        m_editBtn.setVisibility(View.VISIBLE);
        m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        m_cloudStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup takes the counts as they are at tap time and is added over the current
                // screen with a back-stack entry, so back removes it.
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

        m_editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering select mode clears old checks so an earlier selection is not carried
                // into a delete; leaving it hides the delete button, and the adapter is refreshed
                // in both cases.
                if( m_listView.getChoiceMode()==ListView.CHOICE_MODE_NONE) {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText("Fertig");
                    m_listView.clearChoices();
                } else {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText("Bearbeiten");
                }
                ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
            }
        });

        final MainActivityCloudRecordingsPlaned me = this;
        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the ids of the checked positions in list order with commas, e.g. checked
                // rows 1 and 3 with ids 8 and 30 give "8,30".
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
                    // The request code lets _onDownloadManagerThreadDone recognise this reply; the
                    // progress bar stays visible until then.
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
                // In browse mode a tap opens the detail screen; in select mode the list has
                // already toggled the check, so only a redraw is needed.
                if( m_listView.getChoiceMode()==ListView.CHOICE_MODE_NONE) {
                    final JSONObject listItem = (JSONObject) m_listView.getItemAtPosition(index);
                    final MainActivityBroadcastDetails inst = new MainActivityBroadcastDetails();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, inst);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    // Run from a click handler on the UI thread, this executes at once, right
                    // after the commit.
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
    }

    @Override
    public void _onDownloadManagerThreadDone(String s, JSONObject jsonObject, int id, int requestcode) {
        // A removal reply hides the progress bar and reloads through resetContent; other request
        // codes go to the superclass.
        if (requestcode == RequestCode.REQ_RemoveCloudRecording.ordinal()) {
            if (m_list_progress_bar != null)
                m_list_progress_bar.setVisibility(View.INVISIBLE);
            resetContent();
        } else {
            super._onDownloadManagerThreadDone(s, jsonObject, id, requestcode);
        }
    }

    @Override
    public int onAddRows(JSONObject json_data) {
        // Keys are read in order, so a missing quota, planned or used leaves the bar's old counts
        // while status is already set; a missing status key leaves -1.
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
        // The bar is shown even when parsing failed.
        m_cloudStatus.setVisibility(View.VISIBLE);

        // Status 2 posts a prompt to connect the cloud 100 ms later on the main looper. OK resets
        // the page counter and opens settings in place of this list; Later only closes the dialog.
        if( status==2) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Any exception while building or showing the dialog is caught and printed, and
                // the prompt is then skipped.
                try {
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 100);
        }
        // The rows go to the superclass after the bar update, and its result is returned
        // unchanged.
        return super.onAddRows(json_data);
    }
}
