/*
 * A playlist entry that is sent between components as a Parcelable. Every text field starts as an
 * empty string, and the four-argument constructor replaces nulls with empty strings, or with the
 * stream type for trackType. streamType is LIVE only when the track type is "live". Two items
 * count as the same when their url and title are equal, whatever the other fields hold.
 */
package com.ixlerel.dev5820.app682543;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its track type says where the url points: a bundled asset under the
 * playlist's folder, a file, an audio URL, a live stream, or a playlist file to expand.
 */
public class AudioItem implements Parcelable
{
    /**
     * The values trackType can take. Only asset, live and playlist change behaviour in this class.
     */
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_PLAYLIST = "playlist";

    public String url = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * A track built with no type is treated as an audio URL.
     */
    public String trackType = TYPE_STREAM;
    public StreamType streamType = StreamType.STREAM;

    public AudioItem()
    {
    }

    public AudioItem(String url, String title, String description, String trackType)
    {
        // Nulls are turned into empty strings so that matches and hasUrl can call methods on these
        // fields directly.
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.trackType = trackType == null ? TYPE_STREAM : trackType;
        // Derived once here: "live" gives LIVE and every other type, such as "asset", gives
        // STREAM. Changing trackType later does not update it.
        this.streamType = TYPE_LIVE.equals(this.trackType) ? StreamType.LIVE : StreamType.STREAM;
    }

    public static AudioItem empty()
    {
        return new AudioItem();
    }

    public final boolean hasUrl()
    {
        return url != null && url.length() > 0;
    }

    public final boolean isAsset()
    {
        return TYPE_ASSET.equals(trackType);
    }

    /** A playlist entry is not played itself; it is expanded into its tracks. */
    public final boolean isPlayable()
    {
        // For example, an item of type "playlist" with a URL gives false, and so does any item
        // with an empty URL.
        return hasUrl() && !TYPE_PLAYLIST.equals(trackType);
    }

    public final boolean matches(AudioItem other)
    {
        // Artist, album, year, description and types are ignored. Two items with the same url and
        // title match even if their types differ.
        return other != null && url.equals(other.url) && title.equals(other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same, but a null and a non-null item never are, in either order.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Each field is written in the order createFromParcel reads it back; adding a field means
        // changing both places.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType);
        // The enum is stored by name and rebuilt with valueOf, so streamType must not be null when
        // writing.
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
