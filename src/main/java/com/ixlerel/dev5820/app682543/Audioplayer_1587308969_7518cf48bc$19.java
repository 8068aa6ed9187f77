package com.ixlerel.dev5820.app682543;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1587308969_7518cf48bc$19 implements Runnable {
    final Audioplayer_1587308969_7518cf48bc activity;

    Audioplayer_1587308969_7518cf48bc$19(Audioplayer_1587308969_7518cf48bc audioplayer_1587308969_7518cf48bc) {
        this.activity = audioplayer_1587308969_7518cf48bc;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
