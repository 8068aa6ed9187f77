/*
 * Receives track tags for an audio item and fills the activity's track info fields from them, then
 * replaces the lookup's dialog with the metadata dialog.
 */
package com.ixlerel.dev5820.app682543;

final class StreamResultEvaluator implements TrackInfoListener{

	final Audioplayer_1587390563_83839e2a79 activity;
	final AudioItem item;

	StreamResultEvaluator(Audioplayer_1587390563_83839e2a79 audioplayerActivity, AudioItem audioItem)
	{
		super();
		activity = audioplayerActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The lookup dialog, task and pending item are cleared first, so the lookup state is reset
		// before the metadata dialog opens.
		activity.removeDialog(Audioplayer_1587390563_83839e2a79.GET_TRACK_INFO_DIALOG);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Blanked so the metadata dialog never shows values left over from an earlier track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text and scroll position are reset on every call, whether or not tags arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1587390563_83839e2a79.METADATA_DIALOG);
	}
}
