package de.fenrorel.player;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Opens the full player from a tap on the mini player bar. The player is added over the main
 * group R.id.linearLayout3, where MainActivity.onBackPressed looks for it, and the mini player and
 * the screen in R.id.fragment_container are hidden in the same back-stack entry, so that back or
 * the player's close button shows them again. The player hides the mini player's logo itself; it
 * is shown again once that entry is popped.
 */
public class ShowPlayerClickListner implements View.OnClickListener {
    private MainActivityMiniPlayer m_miniPlayer;

    public ShowPlayerClickListner(MainActivityMiniPlayer miniPlayer) {
        m_miniPlayer = miniPlayer;
    }

    @Override
    public void onClick(View v) {
        final FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
        // The count is read before the commit. The listener below compares against it to tell when
        // this transaction's entry has been popped.
        final int backStackCount = manager.getBackStackEntryCount();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.linearLayout3, new MainActivityPlayer());
        Fragment fragment_player = manager.findFragmentById(R.id.fragment_player);
        if (fragment_player != null) {
            transaction.hide(fragment_player);
        }
        Fragment fragment_container = manager.findFragmentById(R.id.fragment_container);
        if (fragment_container != null) {
            transaction.hide(fragment_container);
        }
        // The player is added and the other fragments are hidden in one entry, so a single pop
        // reverses all three changes.
        transaction.addToBackStack(null);
        // commit() runs later. The count first grows past backStackCount, so the listener stays
        // registered until a pop.
        transaction.commit();

        // Every tap registers its own listener, and each listener removes itself after its pop.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The entry above is popped when the back stack is no longer than before it.
                if (manager.getBackStackEntryCount() <= backStackCount) {
                    manager.removeOnBackStackChangedListener(this);
                    m_miniPlayer.getLogo().setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
