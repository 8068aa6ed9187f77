/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSavingOrExpanding calls can answer from other components. The static currentPlaylist is shared
 * state: a successful load or expand replaces it, and EXPAND and SAVE take it as their input, so
 * one of those (or setCurrentPlaylist) must come first. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread is
 * using.
 */
package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1587390563_83839e2a79_PlaylistManager extends IntentService {

    // Actions this service can perform
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.LOAD";
    /**
     * The ACTION_ and BROADCAST_ strings all begin with the value getKeyPrefix returns, so the
     * literals and that method must be changed together.
     */
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.CANCEL";

    // Broadcast message types
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app682543.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and is visible through getCurrentPlaylist;
     * it is the base for EXPAND and the input for SAVE.
     */
    private static Playlist currentPlaylist = null;
    private static final String APP_PACKAGE_NAME = "com.ixlerel.dev5820.app682543";
    private static final String PREFERENCES_NAME = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; each new instance starts at UNKNOWN until its first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load, save or expand request; volatile because onStartCommand and onDestroy
     * cancel these objects from the main thread while the worker thread is still running them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587390563_83839e2a79_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587390563_83839e2a79_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context,
                                                      String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587390563_83839e2a79_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero here overrides the one-day default read in onHandleIntent, since that default
        // applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 = no maximum age
        return intent;
    }

    /**
     * Returns null whenever no fresh playlist results: on STALE, NOT_FOUND or ERROR_LOADING, and
     * also when the loader ends cancelled or failed, in which case the status is left at LOADING.
     * Example: with maxAgeMillis 86400000 and a file stamped two days back, ageMillis is
     * 172800000, which is greater, so STALE is set and null returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when loading began, not from when
                // it finished.
                long currentTimestampMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the stored timestamp lies after the start time; with a
                    // maximum set, that too counts as stale.
                    long ageMillis = currentTimestampMillis - loader.timestamp;
                    // The age is only checked if a maximum age is specified
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores currentPlaylist and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service and reflects the last status any instance wrote; an absent key gives UNKNOWN, and a
     * stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gives "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.",
     * the prefix of the ACTION_ and BROADCAST_ names. The EXTRA_ names do not share this prefix.
     */
    public static String getKeyPrefix() {
        return APP_PACKAGE_NAME + ".Audioplayer_1587390563_83839e2a79" + ".PlaylistManager" + ".";
    }

    /**
     * Lets other code supply the base for a later EXPAND or SAVE without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input never reaches the loader; a FileNotFoundException is built only as a
     * marker so the shared error path sets ERROR_SAVING and broadcasts an error. On success the
     * early return skips that path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException exception = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            exception = new FileNotFoundException();
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a CANCEL can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    exception = e;
                    e.printStackTrace();
                }
            }
        }

        if (exception != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is persisted as well, so the static status queries see it as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // Store fast access to last status
        status = playlistStatus;
        // Persist status
        writeStatus(PREFERENCES_KEY_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which failure or cancellation it was;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so during an expand both this and isExpanding return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other queries, this reads the persisted status, which stays after the service
     * instance that wrote it is gone.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Encourage the playlist loader to halt any pending task and exit quickly
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Encourage the playlist expander to halt any pending task and exit quickly
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService invokes the worker thread to run by default.
     * The worker thread is separate from the application's main thread to
     * avoid the impact a long-running operation might have on UI responsiveness.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands over one intent at a time in arrival order, so an EXPAND queued
        // after a LOAD sees the currentPlaylist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default: 1 day of validity
                long cacheValidDuration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING and never creates
                // a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, cacheValidDuration);
                    // Any of the three cancel signals wins over the load result, even if a
                    // playlist was returned.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // The status sent here tells why nothing loaded, such as STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = getCurrentPlaylist();
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // An extra left out reads as 0, which is no valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; the caller must
                    // supply all four arrays.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so a CANCEL can reach it; the
                            // copied base fields carry the base playlist's cover, schedule, names
                            // and folder over to the expanded one.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String titles[] = resources.getStringArray(titlesArrayId);
                                String descriptions[] = resources.getStringArray(descriptionsArrayId);
                                String trackTypes[] = resources.getStringArray(trackTypesArrayId);
                                expander.managedCoverImage = basePlaylist.managedCoverImage;
                                expander.scheduleFile = basePlaylist.scheduleFile;
                                expander.djName = basePlaylist.djName;
                                expander.riderName = basePlaylist.riderName;
                                expander.folder = basePlaylist.folder;

                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards whatever
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Runs after the expanded broadcast, so receivers get EXPANDED before
                            // SAVED and the status goes EXPANDED, SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; for null or empty input it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy instead of waiting its turn; the intent is still
        // passed to super and later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Cancel loading right now
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                // Cancel expanding right now
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which flags the loader and expander again
            // if they are still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
