package com.ixlerel.dev5820.app682543;

final class AudioplayerActivity$17 implements TrackInfoListener{

	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
	{
		super();
		activity = audioplayerActivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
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
		AudioplayerActivity.access$5100(activity);
		activity.showingTrackInfo = true;
		AudioplayerActivity.access$5500(activity);
		activity.showDialog(2);
	}
}
