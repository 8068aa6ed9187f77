package com.ixlerel.dev5820.app682543;

/**
 * Fills the activity's track info fields from the lookup result, then shows dialog 2.
 */
final class Audioplayer_1587388122_1cb81d7be1$17 implements TrackInfoListener
{
    final /* synthetic */ Audioplayer_1587388122_1cb81d7be1 owner;
    final /* synthetic */ AudioItem item;

    Audioplayer_1587388122_1cb81d7be1$17(Audioplayer_1587388122_1cb81d7be1 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        Audioplayer_1587388122_1cb81d7be1.access$5300(this.owner);
        Audioplayer_1587388122_1cb81d7be1 activity = this.owner;
        String str = this.item.title;
        activity.infoTitle = str;
        // Without track info, artist, album and genre are set to empty strings, so values from an
        // earlier track cannot linger.
        if (trackInfo != null) {
            activity = this.owner;
            str = trackInfo.artist;
            activity.infoArtist = str;
            activity = this.owner;
            str = trackInfo.album;
            activity.infoAlbum = str;
            activity = this.owner;
            str = trackInfo.genre;
            activity.infoGenre = str;
        } else {
            activity = this.owner;
            str = "";
            activity.infoArtist = str;
            activity = this.owner;
            activity.infoAlbum = str;
            activity = this.owner;
            activity.infoGenre = str;
        }
        // The comment is always cleared. Title and url always come from the audio item, never from
        // the lookup.
        activity = this.owner;
        str = "";
        activity.infoComment = str;
        activity = this.owner;
        str = this.item.url;
        activity.infoUrl = str;
        Audioplayer_1587388122_1cb81d7be1.access$5100(this.owner);
        // The flag is set and every info field assigned before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        Audioplayer_1587388122_1cb81d7be1.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
