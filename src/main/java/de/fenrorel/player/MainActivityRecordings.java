package de.fenrorel.player;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of the recordings downloaded to the device, filtered by the search box. A tap plays the
 * recording in the mini player; the edit mode deletes several recordings with their files.
 */
public class MainActivityRecordings extends fenrorelListActivity {

    /**
     * The list name, the value name, the title and the layout are set here, before the base class
     * uses them to build this screen.
     */
    public MainActivityRecordings() {
        super();

        m_list_name    = "recordingList";
        m_value_name   = "local_recording";
        m_title        = "Lokale Aufnahmen";
        m_listViewId   = R.id.listview;
        m_fragmentId   = R.layout.fragment_list;
    }

    @Override
    public void fetchMoreData() {

        // All matching local recordings are loaded in one pass, without a server request.
        if (HasMoreItems()) {

            if (m_list_progress_bar != null)
                m_list_progress_bar.setVisibility(View.GONE);

            String search = m_search.getText().toString();
            // The rows carry item_type "local_recording", by which the adapter and the mini player
            // tell a local recording.
            m_dataList.addAll(MySettings.getInstance().getLocalRecordings(search));

            // All recordings are on one page, so the total equals what was loaded. For example, 3
            // matches give page 1 with m_max_items 3.
            m_akt_page  = 1;
            m_max_items = m_dataList.size();

            ((BaseAdapter)m_listView.getAdapter()).notifyDataSetChanged();

            // An empty result, such as a search that matches no title, shows the no-items sign
            // instead of an empty list.
            showNoItemsSign(m_max_items == 0);
        }
    }

    @Override
    public void initView() {
        broadcastsAdapter bAdapter = new broadcastsAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(bAdapter);
        bAdapter.m_listview = m_listView;

        m_loeschenBtn.setVisibility(View.GONE);
        m_editBtn.setText(getString(R.string.bearbeiten));
        m_editBtn.setVisibility(View.VISIBLE);
        m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        m_editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode; the delete button is visible only while it is on.
                if (m_listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText(getString(R.string.fertig));
                    // Checks left over from the last edit session are cleared, so the delete
                    // button never acts on rows the user did not check in this session.
                    m_listView.clearChoices();
                } else {
                    m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText(getString(R.string.bearbeiten));
                }
                ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
            }
        });

        final MainActivityRecordings me = this;
        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These positions index m_dataList, because the adapter was built on that same
                // list in initView.
                SparseBooleanArray choosen = m_listView.getCheckedItemPositions();

                // The list is walked by position. choosen.get(i) is false for every row that was
                // never checked.
                for (int i = 0; i < m_dataList.size(); i++) {
                    if (choosen.get(i)) {
                        JSONObject obj = m_dataList.get(i);
                        try {
                            // The file is deleted before the stored row. A missing "filename"
                            // skips both steps for this entry. A missing "id" leaves the row in
                            // place after its file is gone.
                            new File(obj.getString("filename")).delete();
                            MySettings.getInstance().removeLocalRecording(obj.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The positions belong to the old list contents, so they must not carry over into
                // the reloaded list.
                m_listView.clearChoices();

                // Reloaded after this click handler has finished.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        me.resetContent();
                    }
                });
            }
        });

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only checks or unchecks the row.
                if (m_listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    // Each adapter item is a row object of m_dataList, which holds the local
                    // recording keys the mini player reads.
                    JSONObject item = (JSONObject) m_listView.getItemAtPosition(position);
                    MainActivityMiniPlayer.getInstance().setContent(item);
                } else {
                    ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        // This screen is the text watcher of the search box, so typing refilters the list.
        m_search.addTextChangedListener(this);
    }
}
