package com.ixlerel.dev5820.app682543;

/**
 * How a track reaches the player: played while it arrives, downloaded first, or a live stream
 * that has no end.
 */
public enum StreamType
{
    STREAM, DOWNLOAD, LIVE;

    public boolean isLive()
    {
        return this == LIVE;
    }
}
