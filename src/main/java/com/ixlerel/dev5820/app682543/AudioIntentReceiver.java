/*
 * Broadcast receiver whose constructor and onReceive are empty, so every intent it receives is
 * ignored.
 */
package com.ixlerel.dev5820.app682543;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    public AudioIntentReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
}
