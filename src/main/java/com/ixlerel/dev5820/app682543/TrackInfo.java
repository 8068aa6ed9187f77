package com.ixlerel.dev5820.app682543;

/**
 * What a track's metadata says of it.
 */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";
}
