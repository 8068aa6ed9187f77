/*
 * Reruns the given Runnable every 500 ms on the main looper. start() posts the first tick one
 * interval later, and each tick reposts itself while running is set. stop() clears the flag and
 * removes any pending tick.
 */
package com.ixlerel.dev5820.app682543;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second from start() until stop(), on the main thread.
 */
public class BlinkHandler
{
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkHandler(final Runnable blink)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                if (running)
                {
                    blink.run();
                    handler.postDelayed(this, INTERVAL);
                }
            }
        };
    }

    public void start()
    {
        // The guard keeps a second start() from posting a second, parallel tick chain.
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
