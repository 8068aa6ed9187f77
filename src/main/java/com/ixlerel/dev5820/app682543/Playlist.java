/*
 * Holds a playlist's tracks, descriptive fields and modes, and moves a current index through the
 * tracks in sequential or shuffled order. Tracks join through add(), which appends each new item
 * index to a parallel order list. shuffle() permutes that list, and advance() and previous() walk
 * it in shuffle mode, or walk a fresh 0..n-1 list otherwise. PlaylistBuilder makes a playlist from
 * resource arrays. PlaylistExpander makes one from entries whose playlist-type URLs it downloads
 * and parses as M3U or PLS. PlaylistLoader writes a playlist to a JSON file in app storage and
 * reads it back.
 */
package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. In shuffle
 * mode the tracks are played in an order of their own, which shuffle() draws anew.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadType { AUTOMATIC }

    /** MANUAL is the user's next; AUTOMATIC follows the end of a track and honours the repeat mode. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist and created on first use by prepare().
     */
    private static Random random;

    public String id = "";
    public String title = "";
    public String description = "";
    public String copyright = "";
    public String author = "";
    public String artwork = "";
    public String managedCoverImage = "";
    public String scheduleFile = "";
    public String djName = "";
    public String riderName = "";
    public int position;
    public int channel;
    /** The asset folder that asset tracks are found under. */
    public String folder = "";
    public LoadType loadType = LoadType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Tracks in the order they were added; currentIndex and the values in order are indexes into
     * this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * After add() and shuffle(), a permutation of 0..items.size()-1. It is read only in shuffle
     * mode and keeps its last drawn order while the mode is sequential.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /** Makes the random source that shuffling draws from ready. */
    static synchronized void prepare()
    {
        // The null check sits inside the synchronized method, so the generator is made once.
        if (random == null)
        {
            random = new Random();
        }
    }

    /** True when one of the entries is a playlist file to expand. */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter array, so a type with no matching file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            // An empty file entry doesn't count, even when its type is the playlist type.
            if (AudioItem.TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    final void add(AudioItem item)
    {
        // The new item's index is items.size() before it is added, e.g. 3 for the fourth track; it
        // goes to the end of the play order.
        order.add(items.size());
        items.add(item);
    }

    /** Adds the tracks; in shuffle mode a play order is drawn for them. */
    final void addAll(List<AudioItem> tracks)
    {
        for (AudioItem track : tracks)
        {
            add(track);
        }
        // The whole order is shuffled again, tracks already present included, so an existing
        // shuffled order is not kept.
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            shuffle();
        }
    }

    public final int size()
    {
        return items.size();
    }

    public final boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public final boolean canPlayIndex(int index)
    {
        return isValidIndex(index) && items.get(index).isPlayable();
    }

    public final AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getUrlAt(int index)
    {
        // Gives "" rather than null for a bad index, unlike getItem.
        return isValidIndex(index) ? items.get(index).url : "";
    }

    public final int getCurrentIndex()
    {
        return currentIndex;
    }

    public final void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public final AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public final int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Compares with AudioItem.isSame, and the first match wins.
            if (AudioItem.isSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public final int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // An exact, case-sensitive URL match; among duplicate URLs the first index is
            // returned.
            if (items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    /** Draws a new play order for shuffle mode. */
    public final void shuffle()
    {
        prepare();
        // Only the order list is permuted: items and currentIndex stay put, so the current track
        // is unchanged but its place in the play order moves.
        Collections.shuffle(order, random);
    }

    private List<Integer> playOrder()
    {
        // Returns the live order list itself; advance() and previous() only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            return order;
        }
        // Sequential mode builds a fresh identity order on each call, e.g. [0, 1, 2] for three
        // tracks.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /**
     * Moves to the next track in play order. Returns false, leaving the current track, when the
     * end of the list is reached with repeat OFF on an automatic advance.
     */
    public final boolean advance(AdvanceType type)
    {
        if (items.isEmpty()) return false;
        // Repeat-one keeps the current track on an automatic advance, while a manual next still
        // moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // indexOf gives -1 when there is no current track, so at + 1 lands on the first entry of
        // the play order.
        int at = playOrder.indexOf(currentIndex);
        // The end of the play order, e.g. three tracks in order [2, 0, 1] with current track 1: at
        // is 2, and at + 1 = 3 reaches the size.
        if (at + 1 >= playOrder.size())
        {
            // Only an automatic advance with repeat OFF stops here; a manual next, or repeat
            // ALL_TRACKS, wraps to the first entry of the play order.
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            at = -1;
        }
        currentIndex = playOrder.get(at + 1);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public final void previous()
    {
        if (items.isEmpty()) return;
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, which wraps to the last track just as 0 does;
        // e.g. in order [2, 0, 1], previous from track 2 goes to track 1.
        int at = playOrder.indexOf(currentIndex);
        currentIndex = playOrder.get(at <= 0 ? playOrder.size() - 1 : at - 1);
    }

    /** The same source: both come from the same playlist definition. */
    public final boolean isSameAs(Playlist other)
    {
        // Compares ids only, so two versions of the same definition with different tracks still
        // count as the same.
        return other != null && id.equals(other.id);
    }

    public final boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++)
        {
            // Compares position by position with AudioItem.matches, so the same tracks in another
            // order don't match.
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same list: the same source with the same tracks. */
    public final boolean isEqualTo(Playlist other)
    {
        return isSameAs(other) && hasSameTracks(other);
    }

    /**
     * Builds a playlist; key names its asset folder.
     */
    public static class PlaylistBuilder
    {
        /**
         * Copied to the built playlist's folder field.
         */
        public String key = "";
        public String id = "";
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> entries = new ArrayList<>();

        public PlaylistBuilder(Context context)
        {
        }

        /** Adds the entries of four parallel string arrays: files, titles, descriptions and track types. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(trackTypesId);
            // The files array sets the count; titles, descriptions or types shorter than it give
            // "" through at().
            for (int i = 0; i < files.length; i++)
            {
                entries.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = key;
            playlist.loadType = loadType;
            // The modes are set before addAll, so a SHUFFLE mode shuffles the new tracks as they
            // go in.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.addAll(entries);
            return playlist;
        }
    }

    static String at(String[] values, int index)
    {
        // A null or too-short array gives "" instead of throwing; every caller counts the index up
        // from 0.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time of saving, and
     * loads it back. Setting state to CANCELLED stops a load that is running.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the item loop in
         * load().
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        /**
         * Set by the constructor or by a finished load; save() writes this playlist's items and
         * fields.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public final boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public final boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public final boolean isLoading()
        {
            return state == LoadState.LOADING;
        }

        public final boolean isSaving()
        {
            return state == LoadState.SAVING;
        }

        public final Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public final void load(Context context, String filename) throws IOException
        {
            // Moves from LOADING to LOADED or FAILED; a cancel seen partway through leaves
            // CANCELLED.
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in;
            try
            {
                in = context.openFileInput(filename);
            }
            catch (FileNotFoundException e)
            {
                // A missing file also counts as FAILED, and the FileNotFoundException is rethrown
                // as it is.
                state = LoadState.FAILED;
                throw e;
            }
            try
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, read);
                }
            }
            finally
            {
                in.close();
            }
            try
            {
                // The whole file is read into memory first and then parsed as one UTF-8 JSON
                // object.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // id, items and timestamp are required, since the get methods throw JSONException;
                // the other fields fall back to optString's "" or optInt's 0.
                loaded.id = json.getString("id");
                loaded.title = json.optString("title");
                loaded.description = json.optString("description");
                loaded.copyright = json.optString("copyright");
                loaded.author = json.optString("author");
                loaded.artwork = json.optString("artwork");
                loaded.managedCoverImage = json.optString("managedCoverImage");
                loaded.scheduleFile = json.optString("scheduleFile");
                loaded.djName = json.optString("djName");
                loaded.riderName = json.optString("riderName");
                loaded.position = json.optInt("position");
                loaded.channel = json.optInt("channel");
                loaded.folder = json.optString("folder");
                // valueOf throws IllegalArgumentException on an unknown name, and the catch turns
                // that into FAILED and an IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++)
                {
                    // Checked before each entry. Returning here keeps the previous playlist and
                    // timestamp and leaves the state CANCELLED.
                    if (isCancelled()) return;
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
                            entry.optString("description"), entry.optString("trackType"));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    // Uses add(), not addAll(), so no order is drawn: a loaded SHUFFLE playlist
                    // plays in stored order until shuffle() is called.
                    loaded.add(item);
                }
                // Checks the stored index against the items just read; an out-of-range value
                // becomes -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that lands after the loop still installs the new playlist, but the
                // state stays CANCELLED.
                if (!isCancelled()) state = LoadState.LOADED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public final void save(Context context, String filename) throws IOException
        {
            // Writes every field that load() reads back, plus the current time as timestamp.
            state = LoadState.SAVING;
            try
            {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("copyright", playlist.copyright)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("managedCoverImage", playlist.managedCoverImage).put("scheduleFile", playlist.scheduleFile)
                        .put("djName", playlist.djName).put("riderName", playlist.riderName)
                        .put("position", playlist.position).put("channel", playlist.channel)
                        .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("timestamp", System.currentTimeMillis()).put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name in the app's files folder.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                state = LoadState.SAVED;
            }
            catch (JSONException | IOException e)
            {
                state = LoadState.FAILED;
                // JSON errors are wrapped, so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from entries, turning each entry of the playlist track type (an .m3u or
     * .pls URL) into the tracks it lists; other entries are kept as they are, and an entry whose
     * list can't be read is left out.
     */
    public static class PlaylistExpander
    {
        private enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * These public settings are copied unchanged into the playlist that build() makes, so set
         * them before calling it.
         */
        public String description = "";
        public String copyright = "";
        public String author = "";
        public String artwork = "";
        public String managedCoverImage = "";
        public String scheduleFile = "";
        public String djName = "";
        public String riderName = "";
        public String folder = "";
        public int position;
        public int channel;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by the expand loop between
         * entries.
         */
        private volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public final void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public final boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        public final boolean isRunning()
        {
            return state == ExpandState.RUNNING;
        }

        public final boolean isPending()
        {
            return state == ExpandState.PENDING;
        }

        public final PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // After an earlier cancel nothing is fetched, and the state stays CANCELLED.
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            // Cancellation is checked between entries, so a download already under way runs to its
            // end.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem entry = new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i));
                if (AudioItem.TYPE_PLAYLIST.equals(entry.trackType))
                {
                    try
                    {
                        tracks.addAll(fetchTracks(entry));
                    }
                    catch (IOException e)
                    {
                        // A playlist URL that fails is skipped, and the remaining entries are
                        // still added.
                        e.printStackTrace();
                    }
                }
                else
                {
                    tracks.add(entry);
                }
            }
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        /** Reads the .m3u or .pls the entry points at; a length of -1 marks a live stream. */
        private static List<AudioItem> fetchTracks(AudioItem entry) throws IOException
        {
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            try
            {
                // Integer division maps every 2xx status, e.g. 206, to 2.
                if (connection.getResponseCode() / 100 != 2)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + entry.url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> lines = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    lines.add(line.trim());
                }
                reader.close();
                // A first line of "[playlist]", in any letter case, marks a PLS file; anything
                // else is parsed as M3U.
                boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
                String nextTitle = null;
                boolean nextLive = false;
                for (String text : lines)
                {
                    if (pls)
                    {
                        int equals = text.indexOf('=');
                        // PLS keys such as File1=url, Title1=name and Length1=-1 are matched by
                        // prefix, ignoring case and the number. A File line with '=' starts a new
                        // track, and later Title and Length lines change the last track added.
                        if (text.regionMatches(true, 0, "File", 0, 4) && equals > 0)
                        {
                            found.add(new AudioItem(text.substring(equals + 1), entry.title, entry.description, AudioItem.TYPE_STREAM));
                        }
                        else if (text.regionMatches(true, 0, "Title", 0, 5) && equals > 0 && !found.isEmpty())
                        {
                            found.get(found.size() - 1).title = text.substring(equals + 1);
                        }
                        else if (text.regionMatches(true, 0, "Length", 0, 6) && equals > 0 && !found.isEmpty()
                                && text.substring(equals + 1).trim().equals("-1"))
                        {
                            // A length of -1 marks the track as live, in both its track type and
                            // its stream type.
                            found.get(found.size() - 1).trackType = AudioItem.TYPE_LIVE;
                            found.get(found.size() - 1).streamType = StreamType.LIVE;
                        }
                    }
                    else if (text.startsWith("#EXTINF:"))
                    {
                        int comma = text.indexOf(',');
                        // For "#EXTINF:-1,Name", the text after the 8-character prefix up to the
                        // comma is the length, so -1 marks live, and "Name" becomes the title of
                        // the next URL line.
                        nextLive = text.substring(8, comma < 0 ? text.length() : comma).trim().equals("-1");
                        nextTitle = comma < 0 ? null : text.substring(comma + 1).trim();
                    }
                    else if (text.length() > 0 && !text.startsWith("#"))
                    {
                        // A URL line uses the pending #EXTINF values and then clears them, so they
                        // apply to that line only. Without them the line becomes a stream with the
                        // entry's title.
                        AudioItem track = new AudioItem(text, nextTitle != null ? nextTitle : entry.title,
                                entry.description, nextLive ? AudioItem.TYPE_LIVE : AudioItem.TYPE_STREAM);
                        found.add(track);
                        nextTitle = null;
                        nextLive = false;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            return found;
        }

        public final Playlist build()
        {
            // A cancelled expander builds nothing, so callers get null.
            if (isCancelled()) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.managedCoverImage = managedCoverImage;
            playlist.scheduleFile = scheduleFile;
            playlist.djName = djName;
            playlist.riderName = riderName;
            playlist.folder = folder;
            playlist.position = position;
            playlist.channel = channel;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // addAll shuffles the fetched tracks here when shuffleMode is SHUFFLE.
            playlist.addAll(tracks);
            return playlist;
        }
    }
}
