package com.ixlerel.dev5820.app682543;

/**
 * Shows track info for one item. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1587308969_7518cf48bc$17 implements TrackInfoListener {
    final Audioplayer_1587308969_7518cf48bc activity;
    final AudioItem item;

    Audioplayer_1587308969_7518cf48bc$17(Audioplayer_1587308969_7518cf48bc audioplayer_1587308969_7518cf48bc, AudioItem audioItem) {
        this.activity = audioplayer_1587308969_7518cf48bc;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.showTrackHistory();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo becomes empty strings, so the display never gets null from here.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are set before the display refresh so it reads the new values.
        // showingTrackInfo is set before the menu update so the menu reflects it.
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.updateRadioOptionsMenu();
        this.activity.showDialog(2);
    }
}
