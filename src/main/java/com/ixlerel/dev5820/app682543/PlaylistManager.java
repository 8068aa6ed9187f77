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
 * IntentService that loads, expands and saves playlists off the UI thread and
 * reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService
{
    
    /*
     * ======================================================================================================
     * PRIVATE CONSTANTS
     * ======================================================================================================
     */

    // Prefix for all actions performed on or handled by this IntentService instance.
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app682543.Audioplayer_1587388122_1cb81d7be1.PlaylistManager.";

    // Name of the SharedPreferences file used by this IntentService instance.
    private static final String PREFS_NAME    = "com.ixlerel.dev5820.app682543.Audioplayer_1587388122_1cb81d7be1.PlaylistManager";

    // Actions
    /** The load action. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** The expand action. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** The save action. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** The cancel action. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * ======================================================================================================
     * Private Static Member Variables / Shared Member Variables
     * ======================================================================================================
     */

    /** The current playlist. */
    private static Playlist currentPlaylist = null;

    // Key of the status stored in SharedPreferences.
    private static final String PREFS_KEY_STATUS = "STATUS";

    /*
     * ======================================================================================================
     * Private Member Variables
     * ======================================================================================================
     */

    // Initial status
    /** The status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // When set to true, then all running operations must stop.
    /** The cancelled. */
    private volatile boolean cancelled;

    // Loader and expander are stopped through their own flags - see onStartCommand.

    /** The loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The broadcaster. */
    private LocalBroadcastManager broadcaster;

    /**
     * Instantiates a new playlist manager.
     */
    public PlaylistManager()
    {
        // The name labels the worker thread, which handles queued intents one at a time in arrival
        // order.
        super("Audioplayer_1587388122_1cb81d7be1_PlaylistManager");
    }

    /**
     * Returns load playlist intent.
     * 
     * @param context
     *            the context
     * @param filename
     *            the filename
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The action picks the branch in onHandleIntent; the class makes the intent explicit for
        // this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", filename);
        // An age of 0 turns the staleness check in loadPlaylist off. Without this extra the load
        // branch would fall back to 86400000 ms.
        intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a saved playlist and guards against loading a stale playlist.
     * 
     * @param restoreFilename
     *            file name
     * @param maxRestoreAge
     *            maximum age in milliseconds
     * @return playlist
     */
    private Playlist loadPlaylist(String restoreFilename, long maxRestoreAge)
    {
        Playlist playlist = null;
        PlaylistStatus newStatus;

        // Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can cancel
        // it while it runs here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load so a slow read does not count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, restoreFilename);

                // Can call loader.getPlaylist() only if loading was neither cancelled nor failed.
                if ((loader.isCancelled() == false) && (loader.hasFailed() == false))
                {
                    // Abort if playlist has become too old.
                    long playlistAge = currentTimeMillis - loader.timestamp;
                    // Age check is skipped when maxRestoreAge is 0 or less. Example: with 86400000
                    // (24 h), a file stamped 90000000 ms before the load started is STALE. A
                    // negative age, from a timestamp in the future, is STALE too.
                    if (maxRestoreAge > 0 && (playlistAge < 0 || playlistAge > maxRestoreAge))
                    {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        // Returns null; onHandleIntent then reports PLAYLIST_NOT_LOADED with
                        // status STALE unless a cancel came in.
                        return playlist;
                    }
                    
                    playlist = loader.getPlaylist(this);
                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);
                    // AudioService hears about the playlist before currentPlaylist is set and
                    // before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfx)
            {
                newStatus = PlaylistStatus.NOT_FOUND;
                
                setStatus(newStatus);
            }
            catch (IOException iox)
            {
                iox.printStackTrace();

                newStatus = PlaylistStatus.ERROR_LOADING;
                
                setStatus(newStatus);
            }
        }

        // Null on cancel, failure, staleness, or a missing or unreadable file.
        return playlist;
    }

    /**
     * Returns the currently loaded playlist.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the current playlist status that PlaylistManager has stored in
     * shared preferences. Returns UNKNOWN if there is no status stored.
     * 
     * @param context
     *            the ContextWrapper instance
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;  // set the default

        // This is the same file writeStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS) == true)
        {
            // Stored values are enum names from writeStatus; renaming a PlaylistStatus constant
            // makes an old stored name throw in valueOf.
            res = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return res;
    }

    /**
     * Reports if the playlist is in expansion.
     * 
     * @param context
     *            the ContextWrapper instance
     * @return true if the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
      // Reads the stored status rather than the field, so no service instance is needed.
      return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports if the playlist is either in loading or expanding mode.
     * 
     * @param context
     *            the ContextWrapper instance
     * @return true if the playlist is either loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean res = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        
        return res;
    }

    /**
     * Reports if the playlist is either in saving or expanding mode.
     * 
     * @param context
     *            the ContextWrapper instance
     * @return true if the playlist is either saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean res = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        
        return res;
    }

    /**
     * Returns the prefix of the actions handled by this service.
     * 
     * @return the action prefix
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist.
     * 
     * @param playlist
     *            the playlist to save
     * @param restoreFilename
     *            the filename to save to
     */
    private void savePlaylist(Playlist playlist, String restoreFilename)
    {
        if (playlist != null && restoreFilename != null && "".equals(restoreFilename) == false)
        {
            setStatus(PlaylistStatus.SAVING);

            // Held in loader so a CANCEL reaches the save as well; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, restoreFilename);

                // Written before the broadcast so a receiver calling readStatus already sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(restoreFilename);
                return;
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
                // fall through
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(restoreFilename, null);
    }

    /**
     * Sets the playlist status.
     * 
     * @param newStatus
     *            the new playlist status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds broadcasts from this instance; the stored copy lets readStatus answer
        // from any context, even after the service stops.
        status = newStatus;
        
        writeStatus(PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Broadcasts that the playlist has been saved to the given restore
     * filename.
     * 
     * @param restoreFilename
     *            the filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(String restoreFilename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", restoreFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes an PlaylistStatus item to SharedPreferences.
     * 
     * @param flag
     *            item key to write to
     * @param status
     *            playlist status
     */
    private void writeStatus(String flag, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(flag, status.name());
                // commit blocks until written; setStatus is only called from onHandleIntent, which
                // runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts error.
     * 
     * @param restoreFilename
     *            restore filename or null
     * @param playlistId
     *            playlist ID or null
     */
    private void broadcastError(String restoreFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the status field, so every caller must call setStatus before
        // broadcastError or receivers get the previous status.
        intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.STATUS", status.name());
        
        if (restoreFilename != null)
        {
          intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", restoreFilename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
        
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called when the playlist manager is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Must exist before any broadcast; onHandleIntent only runs after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the playlist manager is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Stop a running load unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Stop a running expansion.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        // Called last so the cancel flags are set before the worker loop is shut down.
        super.onDestroy();
    }

    /**
     * Handles the actions passed via intents: load (load a saved playlist), expand
     * (expand the current playlist from resource arrays) and save (save the current playlist).
     * 
     * <ul>
     * <li>Load: Retrieve the filename and maximum age, then load playlist using loadPlaylist().</li>
     * <li>Expand: Retrieve the resource IDs and expand the current playlist with a Playlist.PlaylistExpander.</li>
     * <li>Save: Retrieve the filename and save the current playlist using savePlaylist().</li>
     *  </ul>
     * @param intent
     *      the intent that is passed from the Android operating system
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String restoreFilename = intent.getStringExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME");
                final long maxRestoreAge = intent.getLongExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                // A null or empty filename skips the load and reports ERROR_LOADING.
                if (restoreFilename != null && "".equals(restoreFilename) == false)
                {
                    playlist = loadPlaylist(restoreFilename, maxRestoreAge);

                    // Abort if loading or expanding was cancelled.
                    if (cancelled || 
                      (loader != null && loader.isCancelled()) ||
                      (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(restoreFilename, null);
                    }
                    else if (playlist != null)
                    {
                        // Report status back to caller.
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers calling getCurrentPlaylist
                            // already see the loaded playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", restoreFilename);
                            loadedIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped without an exception.
                        notLoadedIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", restoreFilename);
                        
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(restoreFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy of the static field, so a concurrent setCurrentPlaylist cannot change
                // which playlist this pass expands.
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;

                    Playlist expandedPlaylist = null;

                    // All four IDs must be supplied; getStringArray throws
                    // Resources.NotFoundException for the default of 0.
                    int stringsArrayId = intent.getIntExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String restoreFilename = intent.getStringExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean shouldSaveAfterExpanding = "".equals(restoreFilename) == false && 
                      intent.getBooleanExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = PlaylistManager.this.getResources();
                        if (res != null)
                        {
                            // Stored in the volatile field so a CANCEL or onDestroy on the main
                            // thread can stop expand() while it runs on this thread.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(stringsArrayId);
                                String[] titles = res.getStringArray(titlesArrayId); 
                                String[] descriptions = res.getStringArray(descriptionsArrayId); 
                                String[] trackTypes = res.getStringArray(trackTypesArrayId); 

                                // Carry the settings of the current playlist over to the expander.
                                expander.position = currentPlaylist.position;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.channel = currentPlaylist.channel;
                                expander.folder = currentPlaylist.folder;

                                // Expand in current thread.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Abort if expanding was cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // Save the playlist when requested by caller.
                        if (shouldSaveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast; status then moves on to SAVING
                            // and SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, restoreFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist to expand, so the error carries no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
              setStatus(PlaylistStatus.SAVING);

              // Reads the static field, which this branch does not shadow.
              final Playlist playlist = currentPlaylist;
              final String restoreFilename = intent.getStringExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME");
              
              savePlaylist(playlist, restoreFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a CANCEL request at once: stops any running loader or expander task,
     * sets the internal cancelled flag and stops the service.
     * 
     * @param intent
     *            Intent being sent
     * @param flags
     *            Any flags associated with the request
     * @param startId
     *            A unique number identifying this request
     * @return the value returned by IntentService
     *            
     * @see android.app.Service#onStartCommand
     * @see android.app.IntentService#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
        // reaches a load or expansion already running on the worker thread, instead of waiting in
        // line behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // Once the service stops, intents still queued behind the running one are dropped.
            stopSelf();
        }
        
        // The CANCEL intent is still queued and later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
