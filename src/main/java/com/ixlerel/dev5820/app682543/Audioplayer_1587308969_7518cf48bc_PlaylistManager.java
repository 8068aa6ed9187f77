/*
 * Loads, expands and saves playlists on a background worker, one request at a time, and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll progress through the static status
 * getters. A cancel request is caught in onStartCommand on the main thread: it flags the active
 * loader and expander and stops the service, and the worker checks those flags once its current
 * step returns. The static current playlist is set by a successful load or expand and is what a
 * save writes.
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

public class Audioplayer_1587308969_7518cf48bc_PlaylistManager
		extends IntentService
{
	/**
	 * Action and broadcast names use ACTION_PREFIX, but extras use the shorter EXTRAS_PREFIX.
	 * Receivers must read extras with these exact keys.
	 */
	private final static String PREFIX = "com.ixlerel.dev5820.app682543.";
	private final static String ACTION_PREFIX = PREFIX + "Audioplayer_1587308969_7518cf48bc.PlaylistManager.";
	private final static String EXTRAS_PREFIX = PREFIX + "PlaylistManager.";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private final static String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	private final static String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private final static String PREFS_NAME = PREFIX + "Audioplayer_1587308969_7518cf48bc.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 hours; this is used as the staleness limit only when a load intent
	 * carries no max-age extra.
	 */
	private final static long MAX_AGE_MILLISECS = 86400000l;

	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; it is shared by every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Receivers need this prefix to build matching filters for the broadcast action names.
	 */
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING)
					|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING)
					|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the value persisted by saveStatusPref, so it works without a running service; with no
	 * stored value it returns UNKNOWN. A stored string must be a PlaylistStatus name for valueOf
	 * to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREFS_KEY_STATUS))
				readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return readStatus;
	}

	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1587308969_7518cf48bc_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Audioplayer_1587308969_7518cf48bc_PlaylistManager()
	{
		super("Audioplayer_1587308969_7518cf48bc_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a running load or save is cancelled, and only
		// while the status is not SAVING.
		if (!(status == PlaylistStatus.SAVING))
		{
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted first so that isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// CANCEL
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// The status extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the static current playlist; with none set, it
				// fails at once with ERROR_EXPANDING.
				final Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.id;
					// Missing extras leave a resource id of 0; expandPlaylist needs all four ids
					// to name string-array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = expandPlaylist(oldPlaylist, filesResId, titlesResId, descriptionsResId,
							trackTypesResId);

					if (expander != null && expander.isCancelled())
					{
						// CANCEL
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is handed the expanded playlist, before the current
						// playlist is replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs on this same worker call, so its status and broadcast
						// follow the EXPANDED broadcast.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time this intent is handled, not at
				// the time it was sent.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy. The intent is still passed to super, where onHandleIntent
			// ignores it, and stopSelf leads to onDestroy.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, stale file or I/O error; only the stale and exception paths
	 * change the status, so a cancelled or failed load leaves LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				final long tsNow = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
					return null;
				else
				{
					// a positive max age rejects files that are older or dated in the future
					long fileAge = tsNow - loader.timestamp;

					// Example: max age 86,400,000 and a file 25 h old gives fileAge 90,000,000, so
					// acceptedMaxAge = 0 and the result is STALE. With max age 0, acceptedMaxAge is 0
					// but the check below is skipped and the file is accepted.
					long acceptedMaxAge = (((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) ? 0
							: maxAgeMilliSecs);
					if ((maxAgeMilliSecs > 0) && (acceptedMaxAge <= 0))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// On success the status becomes FRESH and AudioService gets the playlist
						// before the broadcast and before the current playlist is replaced.
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return null;
	}

	private Playlist expandPlaylist(final Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId)
	{
		Playlist newPlaylist = null;

		// The cancel flag is checked only here, before expansion; a later cancel is seen by the
		// caller through expander.isCancelled().
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		}
		else if (playlist != null)
		{
			final Resources resources = getResources();
			if (resources != null)
			{
				// The new expander keeps the old id and title, and the metadata copied below, so
				// only the track list changes.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null)
				{
					// read the entries from the resource arrays
					String[] entryPaths = resources.getStringArray(filesResId);
					String[] entryTitles = resources.getStringArray(titlesResId);
					String[] entryDescriptions = resources.getStringArray(descriptionsResId);
					String[] entryTrackTypes = resources.getStringArray(trackTypesResId);
					expander.description = playlist.description;
					expander.copyright = playlist.copyright;
					expander.author = playlist.author;
					expander.artwork = playlist.artwork;
					expander.folder = playlist.folder;
					newPlaylist = expander.expand(entryPaths, entryTitles, entryDescriptions, entryTrackTypes).build();
				}
			}
		}

		return newPlaylist;
	}

	/**
	 * Any path that does not return early ends in ERROR_SAVING with an error broadcast, including
	 * a null playlist and a null or empty filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load loader in the shared field, so a cancel or onDestroy during the
			// save acts on this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the persisted copy always match.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusPref(PREFS_KEY_STATUS, newStatus);
	}

	private void saveStatusPref(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}

		}
	}

	/**
	 * The status extra is read from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);

	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saveIntent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast so receivers can read it at
			// once.
			setCurrentPlaylist(playlist);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}
	}
}
