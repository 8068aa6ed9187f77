package com.ixlerel.dev5820.app682543;

/**
 * Receives a track's metadata, or null when it has none.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
