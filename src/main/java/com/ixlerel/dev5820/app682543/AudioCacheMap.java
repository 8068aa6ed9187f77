package com.ixlerel.dev5820.app682543;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cached audio items by URL, oldest first. Past its capacity the oldest item is evicted: its
 * file is deleted and the eviction listener told. Maps are saved to and loaded from JSON files in
 * the app's files folder.
 */
public class AudioCacheMap
{
    public interface EvictionListener
    {
        void onEvicted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    /** The folder downloads go to, handed over by the application at start. */
    static String directory = "";

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile EvictionListener evictionListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap()
    {
        this(AudioCacheService.getCacheSize(), null);
    }

    public AudioCacheMap(int capacity, EvictionListener evictionListener)
    {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public final synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** True when the item's file has been downloaded into the cache. */
    public final synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheItem.State getState(String key)
    {
        return getItem(key).state;
    }

    /** The item's file path; a name that is no key is taken as a file name in the cache folder. */
    public final synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.path : new File(directory, key).getPath();
    }

    public final synchronized String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    public final String getDirectory()
    {
        return directory;
    }

    /** A new file path in the cache folder for the key, keeping its file extension. */
    public final String newPath(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension).getPath();
    }

    public final void setState(String key, CacheItem.State state)
    {
        synchronized (this)
        {
            obtain(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    public final void setSizeAndState(String key, int size, CacheItem.State state)
    {
        synchronized (this)
        {
            obtain(key).size = size;
        }
        setState(key, state);
    }

    public final synchronized void setFlag(String key, boolean flag)
    {
        obtain(key).pinned = flag;
    }

    public final synchronized void setSize(String key, int size)
    {
        obtain(key).size = size;
    }

    public final synchronized void setPath(String key, String path)
    {
        obtain(key).setPath(path);
    }

    /** Takes every item of the other map; where both hold a key, the other's item wins. */
    public final void mergeFrom(AudioCacheMap other)
    {
        List<CacheItem> others;
        synchronized (other)
        {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this)
        {
            for (CacheItem item : others)
            {
                items.remove(item.key);
                add(item);
            }
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            add(item);
        }
        return item;
    }

    private void add(CacheItem item)
    {
        items.put(item.key, item);
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity && oldest.hasNext())
        {
            CacheItem evicted = oldest.next();
            oldest.remove();
            if (evicted.path.length() > 0)
            {
                File file = new File(evicted.path);
                boolean success = !file.exists() || file.delete();
                EvictionListener listener = evictionListener;
                if (listener != null)
                {
                    listener.onEvicted(evicted.key, evicted.path, success);
                }
            }
        }
    }

    /**
     * Adds the items saved in the file to this map. A missing file throws FileNotFoundException;
     * once the signal is raised, the rest of the file is skipped.
     */
    public final void load(Context context, String filename, CancelSignal signal) throws IOException
    {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length() && !signal.isCancelled(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"));
                item.setPath(json.optString("path"));
                item.size = json.optInt("size");
                item.state = CacheItem.State.valueOf(json.optString("state", "NONE"));
                item.pinned = json.optBoolean("pinned");
                synchronized (this)
                {
                    items.remove(item.key);
                    add(item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
    }

    /** Writes the map to the file; once the signal is raised, nothing more is written. */
    public final void save(Context context, String filename, CancelSignal signal) throws IOException
    {
        JSONArray array = new JSONArray();
        List<CacheItem> snapshot;
        synchronized (this)
        {
            snapshot = new ArrayList<>(items.values());
        }
        try
        {
            for (CacheItem item : snapshot)
            {
                if (signal.isCancelled())
                {
                    return;
                }
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
                        .put("state", item.state.name()).put("pinned", item.pinned));
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Unwritable audio cache " + filename, e);
        }
    }
}
