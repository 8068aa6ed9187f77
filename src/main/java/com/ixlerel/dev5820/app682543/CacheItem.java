package com.ixlerel.dev5820.app682543;

/**
 * One entry of an audio cache map: the URL it caches, where its file is, and its state.
 */
public class CacheItem
{
    public enum State
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String key;
    public String path = "";
    public String fileName = "";
    public int size;
    public State state = State.NONE;
    /** Set while the item's file is in the cache. */
    public boolean pinned;

    public CacheItem(String key)
    {
        this.key = key;
    }

    public static CacheItem empty()
    {
        return new CacheItem("");
    }

    final void setPath(String path)
    {
        this.path = path == null ? "" : path;
        this.fileName = this.path.substring(this.path.lastIndexOf('/') + 1);
    }
}
