package com.ixlerel.dev5820.app682543;

/**
 * A flag one thread raises to ask work running on another thread to stop.
 */
public class CancelSignal
{
    private volatile boolean cancelled;

    public final void cancel()
    {
        cancelled = true;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }
}
