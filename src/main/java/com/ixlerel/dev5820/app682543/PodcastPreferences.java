package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences
{
    static final String KEY_STREAM_TYPE = "podcast_stream_type";

    private PodcastPreferences()
    {
    }

    /** Whether podcasts are streamed or downloaded first; streamed unless the user chose otherwise. */
    public static StreamType getStreamType(Context context)
    {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
