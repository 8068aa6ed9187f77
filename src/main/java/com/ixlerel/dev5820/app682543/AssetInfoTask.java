package com.ixlerel.dev5820.app682543;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset.
 */
public class AssetInfoTask extends MetadataTask.TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    final void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd)
    {
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally
        {
            try
            {
                fd.close();
            }
            catch (IOException ignored)
            {
                // the retriever holds its own copy of the descriptor
            }
        }
    }
}
