package com.ixlerel.dev5820.app682543;

/**
 * Stream lookup callback bound to one activity and one audio item.
 */
final class Audioplayer_1587388122_1cb81d7be1$16 implements StreamInfoTask.Callback
{
    final /* synthetic */ Audioplayer_1587388122_1cb81d7be1 owner;
    final /* synthetic */ AudioItem item;

    Audioplayer_1587388122_1cb81d7be1$16(Audioplayer_1587388122_1cb81d7be1 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaybackResult playbackResult)
    {
        Audioplayer_1587388122_1cb81d7be1.access$3300(this.owner, this.item, playbackResult);
    }

    @Override
    public final void onStatus(String str, int i)
    {
        // Only status codes -3 and -1 keep their message in streamError. All other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.owner.streamError = str;
        }
    }
}
