package com.ixlerel.dev5820.app682543;

final class StreamResultEvaluator implements TrackInfoListener{

	final Audioplayer_1587390563_83839e2a79 activity;
	final AudioItem item;

	StreamResultEvaluator(Audioplayer_1587390563_83839e2a79 audioplayerActivity, AudioItem audioitem)
	{
		super();
		activity = audioplayerActivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			// Blanked so dialog 2 never shows values left over from an earlier track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is always cleared; title and description always come from the item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
