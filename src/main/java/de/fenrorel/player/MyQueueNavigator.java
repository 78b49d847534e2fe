/*
 * Routes media-session transport and queue commands to the running MyMediaBrowserService
 * singleton. Commands arrive two ways: the session callbacks without a Player (onPlay,
 * onSkipToNext()) and the connector's QueueNavigator and QueueEditor callbacks that take a Player,
 * and the acting ones of both kinds end in the same service. Where the service is used,
 * getInstance() is checked for null first, so commands are dropped, or 0 is returned, while no
 * service exists. Play, pause and stop go to the audio binder behind the service's m_service,
 * while queue state is read from m_current_item_index, hasPrevItem and hasNextItem. The adding,
 * removing, command and timeline callbacks only log.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;

public class MyQueueNavigator extends MediaSessionCompat.Callback implements MediaSessionConnector.QueueNavigator, MediaSessionConnector.QueueEditor
{

    @Override
    public long getActiveQueueItemId(Player player)
    {
        // Without a service there is no queue to point into, so 0 is reported as the active id.
        if (MyMediaBrowserService.getInstance() == null)
            return 0;

        Log.i("Media", "getActiveQueueItemId: ");
        // The active id is the service's current item index, the same kind of number
        // onSkipToQueueItem(long) passes back to the service as a position.
        return MyMediaBrowserService.getInstance().m_current_item_index;
    }


    @Override
    public long getSupportedQueueNavigatorActions(Player player)
    {
        if (MyMediaBrowserService.getInstance() == null)
            return 0;

        Log.i("Media", "getSupportedQueueNavigatorActions: ");

        // Actions are ORed into a bit mask; for example, with a previous item but no next one the
        // result is ACTION_SKIP_TO_QUEUE_ITEM | ACTION_SKIP_TO_PREVIOUS.
        long actions = 0;

        // Jumping to a queue item is offered whenever a service exists, whatever the current
        // position.
        actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;

        if (MyMediaBrowserService.getInstance().hasPrevItem())
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;


        if (MyMediaBrowserService.getInstance().hasNextItem())
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;


        return actions;
    }


    @Override
    public void onAddQueueItem(Player player, MediaDescriptionCompat description)
    {
        Log.i("Media", "onAddQueueItem: ");

    }


    @Override
    public void onAddQueueItem(
            Player player, MediaDescriptionCompat description, int index)
    {

        Log.i("Media", "onAddQueueItem2: ");

    }


    @Override
    public boolean onCommand(
            Player player, String command, Bundle extras, android.os.ResultReceiver cb)
    {

        Log.i("Media", "onCommand: ");

        // Returning false tells the connector this receiver did not handle the command.
        return false;
    }



    @Override
    public void onCurrentMediaItemIndexChanged(Player player)
    {
        Log.i("Media", "onCurrentWindowIndexChanged: ");

    }



    @Override
    public void onPause()
    {

        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onPause");

        // Pause goes straight to the audio binder, not through the Player the connector holds.
        MyMediaBrowserService.getInstance().m_service.m_audioServiceBinder.pauseAudio();

    }


    @Override
    public void onPlay()
    {

        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onPlay");

        MyMediaBrowserService.getInstance().m_service.m_audioServiceBinder.startAudio();

    }


    @Override
    public void onPlayFromMediaId(
            String mediaId, Bundle extras)
    {
        if (MyMediaBrowserService.getInstance() == null)
            return;

        // Only the media id is forwarded; the extras are dropped.
        MyMediaBrowserService.getInstance().onPlayFromMediaId(mediaId);
    }



    @Override
    public void onPlayFromSearch(String query, Bundle extras)
    {

        Log.i("Media", "onPlayFromSearch: " + query);

        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onPlayFromSearch: " + query);
        // Both the query and the extras reach the service.
        MyMediaBrowserService.getInstance().onPlayFromSearch(query, extras);

    }


    @Override
    public void onPrepareFromSearch(String query, Bundle extras)
    {
        // Only logs, so a prepare-from-search request starts or prepares nothing.
        Log.i("Media", "onPrepareFromSearch" + query);
    }



    @Override
    public void onRemoveQueueItem(Player player, MediaDescriptionCompat description)
    {
        Log.i("Media", "onRemoveQueueItem: ");
    }


    @Override
    public void onSkipToNext()
    {

        if (MyMediaBrowserService.getInstance() == null)
            return;

	    Log.i("Media", "onSkipToNext");
	    // This variant uses the service's own next-item step, while the Player variant below
	    // computes the target index itself.
	    MyMediaBrowserService.getInstance().onSkipToNextQueueItem();

    }


    @Override
    public void onSkipToNext(Player player)
    {
        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onSkipToNext: ");

        // The target is the current index plus one; for example, index 3 asks the service for item
        // 4.
        MyMediaBrowserService.getInstance().onSkipToQueueItem(MyMediaBrowserService.getInstance().m_current_item_index + 1);

    }


    @Override
    public void onSkipToPrevious()
    {
	    if (MyMediaBrowserService.getInstance() == null)
		    return;


        Log.i("Media", "onSkipToPrevious");
		MyMediaBrowserService.getInstance().onSkipToPrevQueueItem();

    }


    @Override
    public void onSkipToPrevious(Player player)
    {

        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onSkipToPrevious: ");

        // The target is the current index minus one; for example, index 3 asks the service for
        // item 2.
        MyMediaBrowserService.getInstance().onSkipToQueueItem(MyMediaBrowserService.getInstance().m_current_item_index - 1);

    }


    @Override
    public void onSkipToQueueItem(long position)
    {
        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onSkipToQueueItem");

	    // The position from the session goes to the service unchanged as the item index.
	    MyMediaBrowserService.getInstance().onSkipToQueueItem(position);

    }


    @Override
    public void onSkipToQueueItem(Player player, long id)
    {
        // Only logs; the id is not used here.
        Log.i("Media", "onSkipToQueueItem: ");
    }


    @Override
    public void onStop()
    {

        if (MyMediaBrowserService.getInstance() == null)
            return;

        Log.i("Media", "onStop");

        // Stop goes to the audio binder, as pause and play do.
        MyMediaBrowserService.getInstance().m_service.m_audioServiceBinder.stopAudio();


    }


    @Override
    public void onTimelineChanged(Player player)
    {
        Log.i("Media", "onTimelineChanged: ");
    }


}
