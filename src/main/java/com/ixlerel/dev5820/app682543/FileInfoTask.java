/*
 * Gives a string source to MediaMetadataRetriever for the shared TrackInfoTask reading. A string
 * starting with "http" is passed as a URL with an empty header map, and anything else as a local
 * path.
 */
package com.ixlerel.dev5820.app682543;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file or an audio URL.
 */
public class FileInfoTask extends MetadataTask.TrackInfoTask<String>
{
    public FileInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    final void setSource(MediaMetadataRetriever retriever, String url)
    {
        if (url.startsWith("http"))
        {
            retriever.setDataSource(url, new HashMap<String, String>());
        }
        else
        {
            retriever.setDataSource(url);
        }
    }
}
