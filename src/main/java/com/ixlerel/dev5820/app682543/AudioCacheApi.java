package com.ixlerel.dev5820.app682543;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
