/*
 * A test helper that registers itself with LocalBroadcastManager for the given actions and keeps
 * every matching intent in received. actions and last idle the main looper first, so broadcasts
 * queued before the call are included.
 */
package com.ixlerel.dev5820.app682543;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records the local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver
{
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // Adding CATEGORY_DEFAULT lets intents that carry that category still match; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        received.add(intent);
    }

    /** Delivers what is queued on the main looper, then lists the actions received. */
    List<String> actions()
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
        {
            // Keeps only the part after the last dot, so P + "AudioCache.broadcast.DELETED"
            // becomes DELETED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String suffix)
    {
        actions();
        // Searches from the end, so the most recent match is returned; null if none matched.
        for (int i = received.size() - 1; i >= 0; i--)
        {
            if (received.get(i).getAction().endsWith(suffix))
            {
                return received.get(i);
            }
        }
        return null;
    }
}
