package com.ixlerel.dev5820.app682543;

/**
 * The status a Shoutcast server gives of a live stream in its /7.html line.
 */
public class PlaybackResult
{
    private static final PlaybackResult EMPTY = new PlaybackResult("");

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";
    private final String serverName;

    PlaybackResult(String serverName)
    {
        this.serverName = serverName == null ? "" : serverName;
    }

    public static PlaybackResult empty()
    {
        return EMPTY;
    }

    public String getServerName()
    {
        return serverName;
    }
}
