package com.ixlerel.dev5820.app682543;

/**
 * Fallback that shows the item's title and description with artist, album, year and shoutcast all
 * empty.
 */
final class Audioplayer_1587308969_7518cf48bc$18 implements Runnable {
    final Audioplayer_1587308969_7518cf48bc activity;
    final AudioItem item;

    Audioplayer_1587308969_7518cf48bc$18(Audioplayer_1587308969_7518cf48bc audioplayer_1587308969_7518cf48bc, AudioItem audioItem) {
        this.activity = audioplayer_1587308969_7518cf48bc;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showTrackHistory();
        this.activity.updateRadioOptionsMenu();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
