package com.ixlerel.dev5820.app682543;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that reads what is known of a track.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Artist, album and year from a retriever whose source is set; null when it has none of them. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info.artist.length() + info.album.length() + info.year.length() > 0 ? info : null;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception ignored)
        {
            // nothing is left to free
        }
    }

    private static String valueOf(String value)
    {
        return value == null ? "" : value;
    }
}
