package com.ixlerel.dev5820.app682543;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file or an audio URL.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (urls[0].startsWith("http"))
            {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(urls[0]);
            }
            return readTrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
