package com.ixlerel.dev5820.app682543;

import android.widget.Toast;

final class Audioplayer_1587388122_1cb81d7be1$19 implements Runnable
{
    final /* synthetic */ Audioplayer_1587388122_1cb81d7be1 owner;

    Audioplayer_1587388122_1cb81d7be1$19(Audioplayer_1587388122_1cb81d7be1 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so only the toast remains.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
