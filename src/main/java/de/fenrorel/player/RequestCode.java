/*
 * Names the request types sent through DownloadManagerThread as integer codes: callers pass
 * ordinal() and compare replies against ordinal(), and fromInteger maps a number back to its
 * constant.
 */
package de.fenrorel.player;

/**
 * The order of the constants fixes their ordinals, so moving one changes the codes in use.
 */
public enum RequestCode
{
	REQ_General,
	REQ_PLAYERWIDGET,
	REQ_StationFav,
	REQ_StationTop,
	REQ_StationSearch,
	REQ_StationRecent,
	REQ_StationNearby,
	REQ_ListGenre,
	REQ_ListSprache,
	REQ_ListSendertyp,
	REQ_ListLand,
	REQ_DetailCloudRecording,
	REQ_StationFavRemoveFav,
	REQ_Wishlist,
	REQ_DetailBroadcast,
	REQ_DetailPodcast,
	REQ_GetCloudSpace,
	REQ_RemoveCloudRecording,
	REQ_AddCloudRecording,
	REQ_ChangeRecording,
	REQ_StationFavAddFav,
	REQ_PodcastFavAddFav,
	REQ_PodcastFavRemoveFav,
	REQ_FetchClientId,
	REQ_DetailChannel,
	REQ_AddToRecentStation,
	REQ_OnTouch,
	REQ_OnTouchUpdate,
	REQ_UserPlanDetails,
	REQ_Tracking,
	REQ_AddToWishlist,
	REQ_DeepLinkChannel,
	REQ_ListGenreMiniPlayer,
	REQ_GetChannelDetailContextmenu,
	REQ_IMPORT_Data,
	REQ_SendFeedback,
	REQ_GetPodcastViaRss,
	REQ_GetPodcastDetailImport,
	REQ_CURRENT_CONTENT_INTENT,
	/**
	 * A new constant also needs a matching case in fromInteger.
	 */
	REQ_ConnectSmartTV;


	/**
	 * Each case number equals the constant's ordinal. For example, 23 gives REQ_FetchClientId, and
	 * a number outside 0 to 39 gives null.
	 */
	public static RequestCode fromInteger(int x) {
		switch(x) {
			case 0:
				return REQ_General;
			case 1:
				return REQ_PLAYERWIDGET;
			case 2:
				return REQ_StationFav;
			case 3:
				return REQ_StationTop;
			case 4:
				return REQ_StationSearch;
			case 5:
				return REQ_StationRecent;
			case 6:
				return REQ_StationNearby;
			case 7:
				return REQ_ListGenre;
			case 8:
				return REQ_ListSprache;
			case 9:
				return REQ_ListSendertyp;
			case 10:
				return REQ_ListLand;
			case 11:
				return REQ_DetailCloudRecording;
			case 12:
				return REQ_StationFavRemoveFav;
			case 13:
				return REQ_Wishlist;
			case 14:
				return REQ_DetailBroadcast;
			case 15:
				return REQ_DetailPodcast;
			case 16:
				return REQ_GetCloudSpace;
			case 17:
				return REQ_RemoveCloudRecording;
			case 18:
				return REQ_AddCloudRecording;
			case 19:
				return REQ_ChangeRecording;
			case 20:
				return REQ_StationFavAddFav;
			case 21:
				return REQ_PodcastFavAddFav;
			case 22:
				return REQ_PodcastFavRemoveFav;
			case 23:
				return REQ_FetchClientId;
			case 24:
				return REQ_DetailChannel;
			case 25:
				return REQ_AddToRecentStation;
			case 26:
				return REQ_OnTouch;
			case 27:
				return REQ_OnTouchUpdate;
			case 28:
				return REQ_UserPlanDetails;
			case 29:
				return REQ_Tracking;
			case 30:
				return REQ_AddToWishlist;
			case 31:
				return REQ_DeepLinkChannel;
			case 32:
				return REQ_ListGenreMiniPlayer;
			case 33:
				return REQ_GetChannelDetailContextmenu;
			case 34:
				return REQ_IMPORT_Data;
			case 35:
				return REQ_SendFeedback;
			case 36:
				return REQ_GetPodcastViaRss;
			case 37:
				return REQ_GetPodcastDetailImport;
			case 38:
				return REQ_CURRENT_CONTENT_INTENT;
			case 39:
				return REQ_ConnectSmartTV;

			default:
				return null;
		}
	}

}
