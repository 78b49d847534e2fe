/*
 * Builds the app's side menu as an expandable list of five groups: Sender, Sendungen, Aufnahmen,
 * Podcasts and Einstellungen. Each of the first four holds menuItem children with a themed icon, a
 * localized label and a MenuItems id. A child tap maps the id to a new list fragment passed to
 * MainActivity.changeFragment, unless MainActivity reports a save state, and it stores the id
 * under "lastMenuItem" in MySettings. A group tap toggles that group after a short delay, and the
 * expand listener collapses every other group. The settings group opens the settings fragment
 * directly. m_selected_menu_group keeps the last toggled group, which onCreateView expands again.
 */
package de.fenrorel.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivityMenu extends Fragment {
    public View m_rootView;
    public ExpandableListView m_expandableListView;
    private mainMenuAdapter m_expandableListViewAdapter;
    /**
     * Position of the group toggled last, 0 (Sender) by default; onCreateView expands it whenever
     * the view is built.
     */
    private int m_selected_menu_group = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Top-level entries go in group; child is keyed by the same strings as the group labels
        // added below, "Sender" through "Podcasts", and "Einstellungen" has no entry.
        ArrayList<menuItem> group = new ArrayList<>();
        ArrayList<menuItem> child_sender = new ArrayList<>();
        ArrayList<menuItem> child_sendungen = new ArrayList<>();
        ArrayList<menuItem> child_aufnahmen = new ArrayList<>();
        ArrayList<menuItem> child_podcasts = new ArrayList<>();
        HashMap<String, List<menuItem>> child = new HashMap<>();

        // onCreateView runs while the fragment is attached, so the activity is available for the
        // string lookups below.
        final Activity activity = getActivity();

        // Child icons are theme attributes (R.attr), so they follow the current theme; group icons
        // are instead picked by the dark-mode flag further down.
        child_sender.add(new menuItem(R.attr.favoriten_select_512px, activity.getString(R.string.menu_favoriten), MenuItems.STATION_FAVORITEN ) );
        child_sender.add(new menuItem(R.attr.zuletztgehoert_select_512px, activity.getString(R.string.menu_zuletztgehoert), MenuItems.STATION_RECENT ) );
        child_sender.add(new menuItem(R.attr.in_deiner_naehe_select_512px, activity.getString(R.string.menu_senderindeinernaehe), MenuItems.STATION_NEAR_BY  ) );
        child_sender.add(new menuItem(R.attr.top_100_select_512px, activity.getString(R.string.menu_topsender), MenuItems.STATIONS_TOP  ) );
        child_sender.add(new menuItem(R.attr.suche_select_512px, activity.getString(R.string.menu_sendersuche), MenuItems.STATIONS_SEARCH  ) );

        child_sendungen.add(new menuItem( R.attr.on_air_mein_prog_select_512px, activity.getString(R.string.menu_meinprogramm), MenuItems.BROADCASTS_MY ) );
        child_sendungen.add(new menuItem(R.attr.programmtipps_select_512px, activity.getString(R.string.menu_programmtipps), MenuItems.BROADCASTS_TIPS ) );
        child_sendungen.add(new menuItem(R.attr.wunschliste_select_512px, activity.getString(R.string.menu_wunschlisten), MenuItems.BROADCASTS_WISHLIST ) );
        child_sendungen.add(new menuItem(R.attr.suche_select_512px, activity.getString(R.string.menu_sendungen_suchen), MenuItems.BROADCASTS_SEARCH) );

        child_aufnahmen.add(new menuItem(R.attr.meine_aufnahmen_select_512px, activity.getString(R.string.menu_aufnahmen), MenuItems.CLOUD_RECORDINGS ) );
        child_aufnahmen.add(new menuItem(R.attr.geplante_aufnahmen_select_512px, activity.getString(R.string.menu_geplanteAufnahmen), MenuItems.CLOUD_RECORDINGS_PLANED ) );
        child_aufnahmen.add(new menuItem(R.attr.aufnahmen_select_512px, activity.getString(R.string.menu_lokaleAufnahmen), MenuItems.RECORDINGS ) );

        child_podcasts.add(new menuItem(R.attr.meine_podcast_select_512px, activity.getString(R.string.menu_meinePodcasts), MenuItems.PODCASTS_MY ) );
        child_podcasts.add(new menuItem(R.attr.top_100_select_512px, activity.getString(R.string.menu_topPodcasts), MenuItems.PODCASTS_TOP  ) );
        child_podcasts.add(new menuItem(R.attr.suche_select_512px, activity.getString(R.string.suchen), MenuItems.PODCASTS_SEARCH ) );
        child_podcasts.add(new menuItem(R.attr.aufnahmen_select_512px, activity.getString(R.string.lokalePodcasts), MenuItems.PODCASTS_LOCAL ) );

        // attachToRoot is false because the fragment machinery adds the returned view to its
        // container.
        m_rootView        = inflater.inflate(R.layout.fragment_content,                            container, false);
        m_expandableListView  = (ExpandableListView)m_rootView.findViewById(R.id.expandableListView);

        m_expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The item is looked up by position through the adapter, so the switch below
                // relies on the adapter keeping the order of the lists built above.
                menuItem item = (menuItem) m_expandableListViewAdapter.getChild( groupPosition, childPosition);
                // In save state no fragment is changed, but the choice is still stored in the
                // settings below.
                if(! MainActivity.getInstance().isInSaveState()) {
                    // Each case creates a fresh fragment instance. Ids without a case here, such
                    // as SETTINGS or BROADCASTS, fall to default and change nothing.
                    switch( item.getId() ) {
                        case STATION_FAVORITEN:
                            MainActivity.getInstance().changeFragment(new MainActivityFavoriten());
                            break;
                        case STATION_RECENT:
                            MainActivity.getInstance().changeFragment(new MainActivityRecentStations());
                            break;
                        case STATION_NEAR_BY:
                            MainActivity.getInstance().changeFragment(new MainActivityNearbyStations());
                            break;
                        case STATIONS_TOP:
                            MainActivity.getInstance().changeFragment(new MainActivityTopsender());
                            break;
                        case STATIONS_SEARCH:
                            MainActivity.getInstance().changeFragment(new MainActivityStationSearch());
                            break;
                        case BROADCASTS_MY:
                            MainActivity.getInstance().changeFragment(new MainActivityBroadcastsMy());
                            break;
                        case BROADCASTS_TIPS:
                            MainActivity.getInstance().changeFragment(new MainActivityBroadcastsTips());
                            break;
                        case BROADCASTS_WISHLIST:
                            MainActivity.getInstance().changeFragment(new MainActivityBroadcastsWishlist());
                            break;
                        case BROADCASTS_SEARCH:
                            MainActivity.getInstance().changeFragment(new MainActivityBroadcastsSearch());
                            break;
                        case CLOUD_RECORDINGS:
                            MainActivity.getInstance().changeFragment(new MainActivityCloudRecordings());
                            break;
                        case CLOUD_RECORDINGS_PLANED:
                            MainActivity.getInstance().changeFragment(new MainActivityCloudRecordingsPlaned());
                            break;
                        case RECORDINGS:
                            MainActivity.getInstance().changeFragment(new MainActivityRecordings());
                            break;
                        case PODCASTS_MY:
                            MainActivity.getInstance().changeFragment(new MainActivityPodcastMy());
                            break;
                        case PODCASTS_TOP:
                            MainActivity.getInstance().changeFragment(new MainActivityPodcastTop());
                            break;
                        case PODCASTS_SEARCH:
                            MainActivity.getInstance().changeFragment(new MainActivityPodcastSearch());
                            break;
                        case PODCASTS_LOCAL:
                            MainActivity.getInstance().changeFragment(new MainActivityPodcastLocal());
                            break;
                        default:
                            break;
                    }
                }
                // Stores the enum constant's name, for example "STATION_FAVORITEN", as the last
                // chosen menu item.
                MySettings.getInstance().set("lastMenuItem", item.getId().toString());
                // Returning false reports the child click as not handled by this listener.
                return false;
            }
        });

        final MainActivityMenu me = this;

        m_expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1, int group_pos, long id) {
                // Group 4 is "Einstellungen", which has no children and opens settings at once;
                // the other groups hand their position to the toggle below after a 100 ms delay.
                if(group_pos != 4) { // not settings
                    // A Handler built without arguments posts to the current thread's Looper, here
                    // the UI thread that delivered the click.
                    Handler handler  = new Handler();
                    handler.postDelayed(() -> {
                        // Opens the tapped group or closes it when it is open; the expand listener
                        // closes any other open group.
                        if (me.m_expandableListView.isGroupExpanded(group_pos))
                            me.m_expandableListView.collapseGroup(group_pos);
                        else
                            me.m_expandableListView.expandGroup(group_pos);
                        // Keeps the position so the same group is opened again the next time
                        // onCreateView runs.
                        me.m_selected_menu_group = group_pos;
                    }, 100);
                }
                else {
                    MainActivity.getInstance().changeFragment(new MainActivitySettings());
                }
                // Returning true stops the list's own expand or collapse, so the delayed runnable
                // is the only code that toggles a group.
                return true;
            }
        });

        m_expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding group 1 while group 0 is open collapses group 0, so only the newly
                // expanded group stays open.
                for(int i=0; i < m_expandableListViewAdapter.getGroupCount(); i++){
                    if(i != groupPosition){
                        if(m_expandableListView.isGroupExpanded(i)) {
                            m_expandableListView.collapseGroup(i);
                        }
                    }
                }
            }
        });

        // The theme is read once, when the view is built; a change shows up only after the menu
        // view is created again.
        final boolean darkMode = MySettings.getInstance().getIsDarkMode();

        // The click handlers go by position, not by these ids, and this order is what makes
        // position 4 the settings group tested in onGroupClick.
        group.add(new menuItem(darkMode ? R.drawable.dark_selector_sender : R.drawable.light_selector_sender , "Sender"     , MenuItems.STATIONS_SEARCH ) );
        group.add(new menuItem(darkMode ? R.drawable.dark_selector_sendungen : R.drawable.light_selector_sendungen , "Sendungen" , MenuItems.BROADCASTS ) );
        group.add(new menuItem(darkMode ? R.drawable.dark_selector_aufnahmen : R.drawable.light_selector_aufnahmen , "Aufnahmen" , MenuItems.RECORDINGS ) );
        group.add(new menuItem(darkMode ? R.drawable.dark_selector_podcasts : R.drawable.light_selector_podcasts , "Podcasts", MenuItems.PODCASTS_SEARCH ) );
        group.add(new menuItem(darkMode ? R.drawable.dark_selector_settings : R.drawable.light_selector_settings , "Einstellungen", MenuItems.SETTINGS ) );

        child.put("Sender"     , child_sender);
        child.put("Sendungen"  , child_sendungen);
        child.put("Aufnahmen"  , child_aufnahmen);
        child.put("Podcasts"   , child_podcasts);

        m_expandableListViewAdapter  = new mainMenuAdapter ( getContext(), group, child );
        // The adapter takes the group list together with the label-keyed child map; the refresh
        // right after setAdapter redraws the list from that data.
        m_expandableListView.setAdapter(m_expandableListViewAdapter);m_expandableListViewAdapter.notifyDataSetChanged();
        // Opens the remembered group, which on the first build is group 0, Sender.
        m_expandableListView.expandGroup(m_selected_menu_group);

        return m_rootView;
    }
}
