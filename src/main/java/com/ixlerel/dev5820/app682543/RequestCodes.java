package com.ixlerel.dev5820.app682543;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each different from the ones before, so pending intents don't replace
 * each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int nextCode()
    {
        return next.getAndIncrement();
    }
}
