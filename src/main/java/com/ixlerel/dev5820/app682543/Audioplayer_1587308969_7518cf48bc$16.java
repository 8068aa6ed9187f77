package com.ixlerel.dev5820.app682543;

/**
 * Stream info callback bound to one item; a result goes to the activity's track info display.
 */
final class Audioplayer_1587308969_7518cf48bc$16 implements StreamInfoTask.Callback {
    final Audioplayer_1587308969_7518cf48bc activity;
    final AudioItem item;

    Audioplayer_1587308969_7518cf48bc$16(Audioplayer_1587308969_7518cf48bc audioplayer_1587308969_7518cf48bc, AudioItem audioItem) {
        this.activity = audioplayer_1587308969_7518cf48bc;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaybackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String id, int errorCode) {
        // Only error codes -3 and -1 record the id in lastBadHtml. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = id;
        }
    }
}
