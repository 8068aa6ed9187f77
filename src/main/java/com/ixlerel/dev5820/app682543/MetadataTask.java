package com.ixlerel.dev5820.app682543;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that reads what is known of a track.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads artist, album and year through MediaMetadataRetriever and hands them to its listener:
     * null when the source can't be read or has none of them.
     */
    abstract static class TrackInfoTask<Source> extends MetadataTask<Source, TrackInfo>
    {
        private final TrackInfoListener listener;

        TrackInfoTask(TrackInfoListener listener)
        {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Source source);

        @Override
        protected final TrackInfo doInBackground(Source... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                setSource(retriever, sources[0]);
                TrackInfo info = new TrackInfo();
                info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                return info.artist.length() + info.album.length() + info.year.length() > 0 ? info : null;
            }
            catch (RuntimeException e)
            {
                return null;
            }
            finally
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
        }

        @Override
        protected final void onPostExecute(TrackInfo trackInfo)
        {
            listener.onTrackInfo(trackInfo);
        }

        private static String valueOf(String value)
        {
            return value == null ? "" : value;
        }
    }
}
