package com.ixlerel.dev5820.app682543;

/**
 * Fallback to the track info listener. It shows dialog 2 with only the item's title and url.
 */
final class Audioplayer_1587388122_1cb81d7be1$18 implements Runnable
{
    final /* synthetic */ Audioplayer_1587388122_1cb81d7be1 owner;
    final /* synthetic */ AudioItem item;

    Audioplayer_1587388122_1cb81d7be1$18(Audioplayer_1587388122_1cb81d7be1 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audioplayer_1587388122_1cb81d7be1.access$5300(this.owner);
        Audioplayer_1587388122_1cb81d7be1.access$5500(this.owner);
        Audioplayer_1587388122_1cb81d7be1 activity = this.owner;
        String str = this.item.title;
        activity.infoTitle = str;
        activity = this.owner;
        // Every metadata field is reset to an empty string, so nothing from an earlier track
        // remains.
        str = "";
        activity.infoArtist = str;
        activity = this.owner;
        activity.infoAlbum = str;
        activity = this.owner;
        activity.infoGenre = str;
        activity = this.owner;
        activity.infoComment = str;
        activity = this.owner;
        str = this.item.url;
        activity.infoUrl = str;
        Audioplayer_1587388122_1cb81d7be1.access$5100(this.owner);
        // The flag is set after all fields are assigned and before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
