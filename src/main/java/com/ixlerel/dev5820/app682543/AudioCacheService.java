/*
 * Keeps a map from audio URLs to locally cached files and drives downloading, saving and loading
 * of that map by starting helper services and reacting to their local broadcasts. Public methods
 * query or change the in-use map (currentCache), named by currentKey. Switching keys registers the
 * old map in a static registry, starts its save, then reuses or creates a map for the new key and
 * starts its load. Four inner receivers, registered in onCreate and unregistered in onDestroy,
 * turn helper results into item state changes and re-broadcast them under this service's own
 * actions. A pending-URL set and an activeDownloads counter decide when the foreground
 * notification ends, and last-change and last-save timestamps decide whether a save is still
 * needed.
 */
package com.ixlerel.dev5820.app682543;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, getting a ServiceBinder that wraps this instance, or start it with one of
 * the action intents handled in onStartCommand; both routes reach the same methods and the same
 * in-use map.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Capacity handed to every AudioCacheMap this class creates, so all maps built here share one
	 * limit.
	 */
	static final int cacheSize = 1024;
	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Process-wide registry of maps by cache filename, shared by all instances of the service and
	 * created on first registration. A ConcurrentHashMap rejects null values, which is why
	 * registerCacheMap removes the entry when given a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheMap currentCache; // audio cache currently in use
	/**
	 * The four receivers stay null until onCreate registers them; onCreate skips any that is
	 * already set, and onDestroy unregisters and nulls each one.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Empty means the in-use map has no name yet: selectCache then merges it into the first named
	 * map, and saves are skipped because startSaver ignores empty names.
	 */
	private String currentKey = "";	// key identifier of current cache in use
    /**
     * Name of the plain load in flight; startLoader refuses a second load for the same name, and
     * the loader receiver only reacts to results matching it, resetting it to an empty string
     * afterwards.
     */
    private String loadingFilename;
	/**
	 * Incremented once per startDownload that reaches the notification step and decremented as
	 * downloads counted against this service end; clamped at zero, and reaching zero triggers a
	 * save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Unsaved changes exist while lastChangeTime is greater than lastSaveTime. Both start at zero,
	 * so a fresh service reports no changes.
	 */
	private long lastChangeTime; // when last change done to in use cache
	private long lastSaveTime; // when in use cache was last saved
	private long saveStartTime; // when the save in progress was started
	/**
	 * When non-empty, the saver receiver starts a load for this key once the running save ends in
	 * SAVED, CANCELLED or ERROR, then clears it; startLoader also clears it when loading the same
	 * key.
	 */
	private String pendingKey = "";	// key identifier of pending switch cache in use
	/**
	 * Name of the save in flight; startSaver will not start another save under the same name until
	 * the saver receiver gets a matching result and resets it.
	 */
	private String savingFilename;
	/**
	 * When set, statusListener forwards each status change to it after sending the local
	 * STATUS_CHANGE broadcast.
	 */
	private AudioCacheApi.StatusListener externalListener;
	/**
	 * URLs whose downloads this service is waiting on, filled by startDownload and by DOWNLOADING
	 * broadcasts. Created lazily and set back to null when emptied, so null means nothing is
	 * pending; isPending treats null as empty.
	 */
	private Set<String> pendingUrls;



	public AudioCacheService()
	{
		super();
		// Field initializers run before this body, so deleteListener is already set when this
		// first, unnamed map is built; statusListener is attached later, in onCreate.
		currentCache = new AudioCacheMap(cacheSize, deleteListener);
	}

	static int getCacheSize()
	{
		return cacheSize;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this same instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// after all of them have unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// All receivers and outgoing broadcasts go through this manager, so every event stays
		// inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a Channel for the notification
			String CHANNEL_ID = "audio_cache";
			// Notification channels exist from Android O onward; this id must match the one
			// getNotificationBuilder uses, or the notification would name a channel that was never
			// created.
			String CHANNEL_NAME = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			// Low importance, no lights, vibration or badge, and hidden on the lock screen, so the
			// frequent progress updates do not alert the user.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// setup the cache map
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_MAP))
		{
			// Runs only if currentCache is null or is AudioCacheMap.EMPTY_MAP; otherwise the map
			// built in the constructor is kept.
			currentCache = new AudioCacheMap(cacheSize, deleteListener);
		}
		// The status listener is attached here rather than in the constructor; from now on each
		// status change the map reports stamps lastChangeTime and broadcasts STATUS_CHANGE.
		currentCache.statusListener = statusListener;

		// register event for file downloads
		if (downloaderReceiver == null)
		{
			// These action strings must match what FileDownloader broadcasts; the results arrive
			// in FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// register event for file saving
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first startSaver call is not blocked.
				savingFilename = "";
			}
		}

		// register event for file loading
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in flight for startLoader's duplicate check.
				loadingFilename = "";
			}
		}

		// register event for file updating
		if (updaterReceiver == null)
		{
			// Receives results of the AudioCacheUpdater runs that FileDownloaderReceiver starts
			// for downloads belonging to another cache.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so helper results arriving after this point are no
		// longer handled by this instance.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFilename was reset above, so this final save of currentKey starts even if a save
		// under the same name was still in flight; with an empty currentKey it does nothing.
		saveIfChanged();

		if (currentCache != null)
		{
			// Listeners are detached because the map may live on in the static registry after this
			// instance is gone.
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The action is compared with equals on this value, so each start intent must carry an
		// action; unknown actions fall through to the return.
		String action = intent.getAction();
		// START needs no work of its own: starting the service is enough, and onCreate does the
		// setup.
		if (action.equals("com.ixlerel.dev5820.app682543.AudioCache.action.START"))
		{



		}
		else if (action.equals("com.ixlerel.dev5820.app682543.AudioCache.action.SAVE_CACHE"))
		{
			// An empty or missing FILENAME falls back to currentKey; if both are empty, startSaver
			// ignores the request.
			String targetFilename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
			if (((targetFilename == null) || (targetFilename.length() == 0))
					&& (currentKey != null) && (currentKey.length() > 0))
			{
				targetFilename = currentKey;
			}
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even without changes.
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.ixlerel.dev5820.app682543.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(targetFilename);
			}

		}
		else if (action.equals("com.ixlerel.dev5820.app682543.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback as SAVE_CACHE; startLoader then ignores an empty name and a name
			// already loading.
			String targetFilename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
			if (((targetFilename == null) || (targetFilename.length() == 0))
				&& (currentKey != null) && (currentKey.length() > 0))
			{
				targetFilename = currentKey;
			}
			startLoader(targetFilename);
		}
		else if (action.equals("com.ixlerel.dev5820.app682543.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.ixlerel.dev5820.app682543.AudioCache.action.DOWNLOAD"))
		{
			// FROM_URI is the item key, the URL to download; OVERWRITE and AUTOPLAY default to
			// false, and the completion intent may be null.
			String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app682543.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY", false);
			PendingIntent intentOnCompletion = intent.getParcelableExtra(
					"com.ixlerel.dev5820.app682543.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, intentOnCompletion);
		}
		else if (action.equals("com.ixlerel.dev5820.app682543.AudioCache.action.DELETE"))
		{
			// The boolean result is dropped here; listeners learn of a real deletion only through
			// the DELETED or ERROR broadcasts.
			String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
			deleteCache(key);
		}
		return START_NOT_STICKY; //To tell system to not restart the service once it killed
	}



	public final boolean downloadFile(String key)
	{
		// Plain download with no overwrite, no autoplay and no completion intent; returns whatever
		// startDownload returns.
		return startDownload(key, false, false, null);
	}



	///////////////////////////////////////////////////////////
	// AudioCache public functions
	///////////////////////////////////////////////////////////

	// select a new audioCache and load it if necessary
	public final void selectCache(String newCacheKey)
	{
		// newCacheKey must be non-null. The same key does nothing; with no current name the
		// unnamed map is merged into the new one; otherwise the old map is registered and saved
		// under its name before switching without a merge.
		if (newCacheKey.length() <= 0)
		{
			return;
		}

		if (currentCache != null)
		{
			if (newCacheKey.equals(currentKey))
			{
				// nothing to do
				return;
			}

			if ((currentKey == null) || (currentKey.length() <= 0))
			{
				// no cache key in use yet, merge the current map into the new one
				switchCacheMap(newCacheKey, true);
				return;
			}

			// need to swap in the new cache, but first save the current one

			// register the current cache
			registerCacheMap(currentKey, currentCache);

			// save current cache map
			saveCache(currentKey);
		}

		// Reached after the old named map was registered and its save started, or when there is no
		// map at all; registering first lets a later selectCache back to that key reuse the
		// in-memory map through findCacheMap.
		switchCacheMap(newCacheKey, false);
	}

	// query if an item is currently in the cache
	public final boolean containsItem(String key)
	{
		// currentCache is null only after onDestroy; these queries then answer false, an empty
		// string or CacheItem.empty().
		if (currentCache != null)
		{
			return currentCache.contains(key);
		}
		return false;
	}

	// query if an item has been cached
	public final boolean isFileCached(String key)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(key);
		}
		return false;
	}

	// query the local cached file path for an item
	public final String getCachePath(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getFilePath(key);
		}
		return "";
	}

	public final String getCacheDirectory()
	{
		if (currentCache != null)
		{
			return currentCache.getDirectory();
		}
		return "";
	}

	// query the local cached filename for an item
	public final String getItemFileName(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getFileName(key);
		}
		return "";
	}

	// retrieve this item's cache details
	public final CacheItem getCacheItem(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}

	// set cached item's state
	public final void setItemState(String key, CacheItem.State state)
	{
		// Setters do nothing when there is no map.
		if (currentCache != null)
		{
			currentCache.setState(key, state);
		}
	}

	// set cached item's flag
	public final void setItemFlag(String key, boolean flag)
	{
		if (currentCache != null)
		{
			currentCache.setFlag(key, flag);
		}
	}

	// set cached item's size
	public final void setItemSize(String key, int size)
	{
		if (currentCache != null)
		{
			currentCache.setSize(key, size);
		}
	}

	// set cached item's size and state
	public final void setItemSizeAndState(String key, int size, CacheItem.State state)
	{
		if (currentCache != null)
		{
			currentCache.setSizeAndState(key, size, state);
		}
	}

	// cancel a download request
	public final void cancelDownload(String key)
	{
		// Only a QUEUED or DOWNLOADING item is cancelled; the request goes to FileDownloader, and
		// the CANCELLED result is handled in FileDownloaderReceiver.
		if (currentCache == null || key == null || key.length() <= 0)
		{
			return;
		}

		CacheItem.State state = currentCache.getState(key);
		if ((state != CacheItem.State.QUEUED) &&
			(state != CacheItem.State.DOWNLOADING))
		{
			// can only cancel a queued or active download item
			return;
		}
		Intent intent = new Intent("com.ixlerel.dev5820.app682543.FileDownloader.action.CANCEL", null,
			getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.TIMESTAMP", System.currentTimeMillis());
		// currentKey goes along under the same extra that FileDownloaderReceiver compares with the
		// cache in use.
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.AUDIO_CACHE_FILENAME", currentKey);
		startService(intent);
	}

	// delete an item from the audioCache
	public final boolean deleteCache(String key)
	{
		// Returns false for bad input, when offline or when the item is not cached; true once
		// deletion has started or when no file was left to delete, including an empty path.
		if (currentCache == null || key == null || key.length() <= 0)
		{
			return false;
		}

		// must be online
		if (!ConnectivityChecker.isConnected())
		{
			return false;
		}

		if (!currentCache.isCached(key))
		{
			return false;
		}

		final String path = currentCache.getFilePath(key);
		if ((path != null) && (path.length() > 0))
		{
			File file = new File(path);
			if (file.exists())
			{
				// The callback reads the currentCache field when it runs, so if the in-use map
				// changed meanwhile, the flag and state are reset in the new map. Only success
				// resets the item; failure broadcasts an error naming the path.
				FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
				{
					@Override
					public void onDeleteFinished(boolean success)
					{
						if (success)
						{
							currentCache.setFlag(key, false);
							currentCache.setState(key, CacheItem.State.READY);
							broadcastDeleted(key, path);
						}
						else
						{
							broadcastErrorFor(key,
								getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				fileDeleter.execute(path);
			}
			else
			{
				// The file is already gone: the item is reset at once and no DELETED broadcast is
				// sent.
				currentCache.setFlag(key, false);
				currentCache.setState(key, CacheItem.State.READY);
			}
		}
		return true;
	}

	// download a file to an item's path
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
		PendingIntent intentOnCompletion)
	{

		// check if exists in pending downloads list
		if (isPending(key))
		{
			// Checked before the null checks: a URL already pending returns true without changing
			// state, posting a notification or counting another download.
			return true;
		}

		if ((currentCache == null) || (key == null) || (key.length() <= 0))
		{
			return false;
		}

		if (!overwrite)
		{
			// Without overwrite, a cached item whose file still exists short-circuits to READY
			// with an ALREADY_IN_CACHE broadcast and no download. A cached item with a missing
			// file falls through and is fetched again.
			if (currentCache.isCached(key))
			{
				final String path = currentCache.getFilePath(key);
				File file = new File(path);
				if (file.exists())
				{
					currentCache.setState(key, CacheItem.State.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
		}

		// must be online
		if (!ConnectivityChecker.isConnected())
		{
			// Offline requests fail before any state change.
			return false;
		}

		// The item stays QUEUED until a DOWNLOADING broadcast arrives.
		currentCache.setState(key, CacheItem.State.QUEUED);

		// set which file path to download to
		File dir = new File(currentCache.getDirectory());
		// Makes sure the cache directory exists; the result is ignored, since mkdirs also returns
		// false when the directory already exists.
		dir.mkdirs();
		// A new path is picked for each download and stored in the map, so TO_PATH below reads it
		// back.
		String newPath = currentCache.newPath(key);
		currentCache.setPath(key, newPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", currentCache.getFilePath(key));
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.AUDIO_CACHE_FILENAME", currentKey);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.TIMESTAMP", System.currentTimeMillis());
		if (intentOnCompletion != null)
		{
			intent.putExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY_INTENT", intentOnCompletion);
		}
		// The downloader always gets OVERWRITE false; the overwrite argument only bypasses the
		// already-cached shortcut above.
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.ixlerel.dev5820.app682543.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptableMimeTypes);
		{
			// The shared builder's text is cleared, then the notification is shown and
			// activeDownloads incremented, all before the downloader is started.
			NotificationCompat.Builder builder = getNotificationBuilder()
				.setContentText("")
				;
			showForegroundNotification(builder.build());
		}

		startService(intent);

		// Added after the start request so a second call for the same URL returns early through
		// isPending.
		addPendingUrl(key);
		return true;
	}



	///////////////////////////////////////////////////////////
	// AudioCache user functions and listeners
	///////////////////////////////////////////////////////////

	private void saveCache(String targetFilename)
	{
		// Goes through startSaver, so an empty name or a save already running under the same name
		// is ignored.
		startSaver(targetFilename, currentCache);
	}

	private void addPendingUrl(String key)
	{
		if (pendingUrls == null)
		{
			// A set, so a URL added both here and on its DOWNLOADING broadcast is held once.
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(key);
	}

	private void broadcastAlreadyInCache(String key, String filePath)
	{
		// broadcast it
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled loads and cancelled saves; FILENAME carries the cache name.
	 */
	final void broadcastCancelled(String filename)
	{
		// broadcast it
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filePath)
	{
		// broadcast it
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String filePath)
	{
		// broadcast it
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The key travels in the FILE extra, as in STATUS_CHANGE, not in FROM_URI.
	 */
	final void broadcastErrorFor(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * No ERROR_MESSAGE extra and an empty FILE, so listeners must cope with both missing.
	 */
	final void broadcastGenericError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		// broadcast it
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused for every notification; its channel id must match onCreate.
		// Because it is shared, progress set by a PROGRESS update stays on it, as startDownload
		// only resets the text.
		if (notificationBuilder == null)
		{
			String CHANNEL_ID = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final boolean isPending(String key)
	{
		// A null key or no pending set means not pending.
		return ((pendingUrls != null) && (key != null) && pendingUrls.contains(key));
	}

	// load an audio cache file and merge it into the current one
	public final void loadCache(String newCacheKey)
	{
		// Merge load: the file for newCacheKey is loaded and, when LOADED arrives with
		// MERGE_AND_DELETE, merged with the in-use map and deleted. newCacheKey must be non-null.
		if (newCacheKey.length() <= 0)
		{
			return;
		}

		// if previous load failed, don't bother trying again
		boolean notFound = false;
		if (newCacheKey.length() > 0)
		{
			SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				// Set by markNotFound; nothing in this class clears it, so once a key is marked
				// this method skips it from then on.
				notFound = prefs.getBoolean("notfound_" + newCacheKey, false);
			}
		}

		if (notFound || newCacheKey.equals(currentKey))
		{
			return;
		}

		// Unlike startLoader this does not set loadingFilename, so a merge load can run beside a
		// plain load, and its results go to the merge branch of the loader receiver.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILENAME", newCacheKey);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}
	final void startLoader(String filename)
	{
		// Skips empty names and a repeat of the load in flight; loadingFilename is set before
		// starting so the loader receiver can match the result.
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}
		if (filename.equals(loadingFilename))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);

		// A deferred load started here no longer needs the saver receiver to start it.
		if (filename.equals(pendingKey))
		{
			pendingKey = "";
		}
	}
	private void saveIfChanged()
	{
		// Saves under currentKey only; startSaver ignores an empty key.
		if (hasUnsavedChanges())
		{
			startSaver(currentKey, currentCache);
		}
	}

	private void showForegroundNotification(Notification notification)
	{
		// Each call counts one download; startForeground with the same id replaces the shown
		// notification, and later progress updates use that id too.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}


	///////////////////////////////////////////////////////////
	// Cache management
	///////////////////////////////////////////////////////////

	public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap)
	{
		// Empty names are ignored; a null map removes the entry instead of storing null.
		if (!((filename == null) || (filename.length() <= 0)))
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (audioCacheMap != null)
				{
					cacheMaps.put(filename, audioCacheMap);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap findCacheMap(String filename)
	{
		// Null for an empty name, before anything is registered, or when the name is absent.
		AudioCacheMap cacheMap = null;
		if (!((filename == null) || (filename.length() <= 0)))
		{
			if (cacheMaps != null)
			{
				cacheMap = cacheMaps.get(filename);
			}
		}
		return cacheMap;
	}

	private void startSaver(String targetFilename, AudioCacheMap cacheMap)
	{
		// Skips empty names, a null map and a second save under the name already saving.
		if ((targetFilename != null) && (targetFilename.length() > 0)
			&& (cacheMap != null) && !targetFilename.equals(savingFilename))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the filename, so the map is registered under that name
			// first, where findCacheMap can return it.
			registerCacheMap(targetFilename, cacheMap);
			saverIntent.putExtra("com.ixlerel.dev5820.app682543.extra.FILENAME", targetFilename);
			savingFilename = targetFilename;
			// This start time, not the finish time, later becomes lastSaveTime; see the SAVED
			// handling.
			saveStartTime = System.currentTimeMillis();
			// startForegroundService lets the saver start from the background on newer Android
			// versions; such a service must call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Example: a change at 1500 ms with lastSaveTime 1000 ms gives true; after a save that
		// started at 1600 ms succeeds, it gives false.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * A map already registered for the key becomes current, gets this service's listeners and,
	 * when merging, the in-use items, unless it already is the in-use map. Otherwise a new map is
	 * built, filled from the old one when merging, registered and loaded. Example: an unnamed map
	 * holding A and B and selectCache("x") with nothing registered for x: a new map gets A and B,
	 * is registered as x, and a load of x starts.
	 */
	private void switchCacheMap(String newCacheKey, boolean merging)
	{
		// either switch to already loaded cache
		// or generate a new one and switch to it
		AudioCacheMap newCache = findCacheMap(newCacheKey);
		if (newCache == null)
		{
			// generate a new cache map, keeping the items of the one it replaces when merging
			AudioCacheMap previousCache = currentCache;
			currentCache = new AudioCacheMap(cacheSize, deleteListener);
			currentCache.statusListener = statusListener;
			if (merging && (previousCache != null))
			{
				currentCache.mergeFrom(previousCache);
			}
			// Registered before the load starts so the in-use map is already findable under its
			// key.
			registerCacheMap(newCacheKey, currentCache);

			// load its contents from local storage
			startLoader(newCacheKey);
		}
		else
		{
			// make this new one the current one
			newCache.evictionListener = deleteListener;
			// A registered map may carry other listeners or none, so both are set before it
			// becomes current.
			newCache.statusListener = statusListener;

			if (merging && (currentCache != null) && (newCache != currentCache))
			{
				newCache.mergeFrom(currentCache);
			}

			currentCache = newCache;
		}
		// currentKey changes last in both branches, once currentCache already points to the map
		// for it.
		currentKey = newCacheKey;
	}

	/**
	 * Handles AudioCacheLoader results of two kinds: plain loads from startLoader, matched against
	 * loadingFilename, and merge loads from loadCache, marked by MERGE_AND_DELETE. Results
	 * matching neither are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionString = intent.getAction();

			// A cancel only counts for the load in flight; others are ignored.
			if ("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.CANCELLED".equals(actionString))
			{
				String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");

				// check if same key matches
				if (key != null)
				{
					if (key.equals(loadingFilename))
					{
						broadcastCancelled(key);
						loadingFilename = "";
						return;
					}
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.ERROR".equals(actionString))
			{
				String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.ixlerel.dev5820.app682543.extra.MERGE_AND_DELETE", false);
				// Errors of merge loads are dropped silently; a plain load's error becomes a
				// generic ERROR broadcast.
				if (!mergeAndDelete)
				{
					// check if same key matches
					if (key != null)
					{
						if (key.equals(loadingFilename))
						{
							broadcastGenericError();
							loadingFilename = "";
							return;
						}
					}
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(actionString))
			{
				String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.ixlerel.dev5820.app682543.extra.MERGE_AND_DELETE", false);
				// A missing merge file is marked so loadCache does not request it again.
				if (mergeAndDelete)
				{
					// store this cache in blocked list
					markNotFound(AudioCacheService.this, key);
					return;
				}

				// broadcast it
				// check if same key matches
				if (key != null)
				{
					if (key.equals(loadingFilename))
					{
						broadcastGenericError();
						loadingFilename = "";
						return;
					}
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast.LOADED".equals(actionString))
			{
				String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
				// A result without a name cannot be matched to a load.
				if ((key == null) || (key.length() <= 0))
				{
					return;
				}
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.ixlerel.dev5820.app682543.extra.MERGE_AND_DELETE", false);
				boolean changed = false;

				// Example: currentKey is "new" and loadCache("old") ran; LOADED for "old" finds
				// the map registered as "old", merges the in-use items into it, makes it current
				// and registers it under "new", then deletes the "old" file, marks "old" not found
				// and removes it from the registry.
				if (mergeAndDelete)

				{
					// merge and delete old cache
					if ((key.length() > 0) && !key.equals(currentKey))
					{
						// When no map is registered under the loaded key, nothing changes and
						// nothing is broadcast.
						AudioCacheMap newCache = findCacheMap(key);
						if (newCache != null)
						{
							newCache.evictionListener = deleteListener;
							newCache.statusListener = statusListener;
							if ((newCache != currentCache) && (currentCache != null))
							{
								newCache.mergeFrom(currentCache);
							}
							currentCache = newCache;
							// Re-registered under currentKey: the current name stays the same
							// while its map object changes.
							registerCacheMap(currentKey, currentCache);

							// getFileStreamPath resolves the key to a file in the app's private
							// files directory, which is deleted once merged.
							File file = getFileStreamPath(key);
							final String path = file.getAbsolutePath();
							if (file.exists())
							{
								// The deletion result is not used.
								FileDeleter fileDeleter = new FileDeleter(
									new FileDeleter.DeleteCallback()
									{
										@Override
										public void onDeleteFinished(boolean success)
										{
										}
									});
								fileDeleter.execute(path);
							}
							// Marked even after a successful merge so loadCache will not load this
							// key again.
							markNotFound(AudioCacheService.this, key);
							if ((key.length() > 0) && (cacheMaps != null))
							{
								cacheMaps.remove(key);
							}

							changed = true;
						}
					}

					if (changed)
					{
						// The merged map now differs from what is saved under currentKey, so the
						// change time is bumped for the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(key);
						return;
					}



				}
				else
				{



					// check if same key matches
					if (key != null)
					{
						// A plain load is applied only while its key is still the current name;
						// switchCacheMap then merges the in-use items into the map registered for
						// the key when that is a different map.
						if (key.equals(currentKey))
						{
							// switch to this new cache
							switchCacheMap(key, true);

							if (key.equals(pendingKey))
							{
								pendingKey = "";
							}
							// Stamped so the merged result is written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
							loadingFilename = "";
							return;
						}
					}



					return;

				}

			}
		}
	}

	private static void markNotFound(Context context, String key)
	{
		// The key format must match the one loadCache reads; apply writes the change
		// asynchronously.
		if ((key != null) && (key.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the save named in savingFilename; every matching result,
	 * success or not, clears it and starts any deferred load of pendingKey. Results for other
	 * names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionString = intent.getAction();

			if ("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast.CANCELLED".equals(actionString))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");

				// check if same filename matches
				if (filename != null)
				{
					if (filename.equals(savingFilename))
					{
						// broadcast it
						broadcastCancelled(filename);
						savingFilename = "";

						if ((pendingKey != null) && (pendingKey.length() > 0))
						{
							startLoader(pendingKey);
							pendingKey = "";
						}

						return;
					}
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast.ERROR".equals(actionString))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");

				// check if same filename matches
				if (filename != null)
				{
					if (filename.equals(savingFilename))
					{
						// broadcast it
						broadcastGenericError();
						savingFilename = "";

						if ((pendingKey != null) && (pendingKey.length() > 0))
						{
							startLoader(pendingKey);
							pendingKey = "";
						}

						return;
					}
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast.SAVED".equals(actionString))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");

				// check if same filename matches
				if (filename != null)
				{
					if (filename.equals(savingFilename))
					{
						// The start time is used, not now: with a save started at 1000 ms, a
						// change at 1500 ms and SAVED at 2000 ms, lastSaveTime becomes 1000, so
						// the change at 1500 still counts as unsaved.
						lastSaveTime = saveStartTime;

						Intent savedIntent = new Intent();
						savedIntent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.SAVED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra("com.ixlerel.dev5820.app682543.extra.FILENAME", filename);
						// Re-sent under this service's own SAVED action with the same filename.
						localBroadcastManager.sendBroadcast(savedIntent);

						savingFilename = "";

						if ((pendingKey != null) && (pendingKey.length() > 0))
						{
							startLoader(pendingKey);
							pendingKey = "";
						}

						return;
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. currentCache is used without a null check: it only becomes
	 * null in onDestroy, after this receiver was unregistered.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionString = intent.getAction();
			// The cache name that startDownload and cancelDownload send under this extra.
			String cacheKeyFilename = intent.getStringExtra(
					"com.ixlerel.dev5820.app682543.extra.AUDIO_CACHE_FILENAME");
			// A result for another cache is still handled here when the current map contains the
			// same URL; a CANCELLED or ERROR also when the URL is still pending here.
			boolean currentCacheKeyMatches = ((cacheKeyFilename != null) &&
					cacheKeyFilename.equals(currentKey));

			if ("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.PROGRESS".equals(actionString))
			{
				// receive broadcast of file download progress
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
				// Progress is shown only for a non-empty URL that belongs to the current cache by
				// name or by map content.
				if (!(((from == null)) || (from.length() <= 0) ||
					(!currentCacheKeyMatches && !currentCache.contains(from))))
				{
					long bytesSent =
						intent.getLongExtra("com.ixlerel.dev5820.app682543.extra.PROGRESS_BYTES", 0);
					long totalBytes =
						intent.getLongExtra("com.ixlerel.dev5820.app682543.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH");
					// show only the file name part of the path
					String name = "";
					if (path != null)
					{
						name = path;
						// Example: /a/b/song.mp3 gives song.mp3; a path with no separator is shown
						// whole, and a missing path shows no name.
						int n = name.lastIndexOf('/');
						if (n < 0)
						{
							n = name.lastIndexOf('\\');
						}
						if (n >= 0)
						{
							name = name.substring(n + 1);
						}
					}


					NotificationCompat.Builder builder = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)totalBytes, (int)bytesSent, false)
						;

					Notification notification = builder.build();
					// Same id as startForeground, so this updates the foreground notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.DOWNLOADING".equals(actionString))
			{
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
				if (!(((from == null)) || (from.length() <= 0) ||
					(!currentCacheKeyMatches && !currentCache.contains(from))))
				{
					String path = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH");

					// set state in current audioCache
					currentCache.setState(from, CacheItem.State.DOWNLOADING);

					// Marks the URL pending here, which later CANCELLED and ERROR handling uses to
					// decide whether the download counts against this service.
					addPendingUrl(from);

					// broadcast it
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", from);
					downloadingIntent.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// A plain if rather than else-if; the actions differ, so at most one branch still
			// runs.
			if ("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.DOWNLOADED".equals(actionString))
			{
				// download has completed
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
				if (!(((from == null)) || (from.length() <= 0)))
				{
					if (currentCacheKeyMatches || currentCache.contains(from))
					{
						String path = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH");
						// The item is flagged and set to DOWNLOADED in the in-use map, even when
						// the result was requested for another cache with the same URL.
						currentCache.setFlag(from, true);
						// set state in current audioCache
						currentCache.setState(from, CacheItem.State.DOWNLOADED);

						boolean immediate = intent.getBooleanExtra(
								"com.ixlerel.dev5820.app682543.extra.AUTOPLAY", false);
						if (immediate)
						{
							// The completion intent came back with the result; a cancelled
							// PendingIntent is ignored.
							PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ignoredOnPurpose)
								{
								}
							}
						}
						// A matching cache name always counts; otherwise only a URL pending here
						// does. Read before the removal below, which would make isPending false.
						boolean stopForegroundUseCurrent = currentCacheKeyMatches;
						if (!currentCacheKeyMatches)
						{
							stopForegroundUseCurrent = isPending(from);
						}

						if (pendingUrls != null)
						{
							pendingUrls.remove(from);

							if (pendingUrls.isEmpty())
							{
								// Null again when empty, matching the lazy creation in
								// addPendingUrl.
								pendingUrls = null;
							}
						}

						broadcastDownloaded(from, path);

						if (stopForegroundUseCurrent)
						{
							// At zero the save runs before stopForeground(true) removes the
							// notification.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result for another cache is also handed to AudioCacheUpdater to update
					// that cache, whether or not the in-use map held the URL; the updater's
					// results come back to AudioCacheUpdaterReceiver.
					if (!currentCacheKeyMatches)
					{
						String path = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH");
						if (cacheKeyFilename != null && !cacheKeyFilename.isEmpty() &&
							from != null && !from.isEmpty() &&
							path != null && !path.isEmpty())
						{
							// send bundle part as extras
							Intent updateIntent = new Intent("com.ixlerel.dev5820.app682543.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// The downloader's extras are copied whole, so AUTOPLAY and
								// AUTOPLAY_INTENT also reach the updater.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.ixlerel.dev5820.app682543.extra.AUDIO_CACHE_FILENAME", cacheKeyFilename);
							updateIntent.putExtra("com.ixlerel.dev5820.app682543.extra.KEY", from);
							updateIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PATH", path);
							// use an updater service to update the other cache in background
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
					return;
				}
			}
			else if ("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.CANCELLED".equals(actionString))
			{
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
				// Unlike DOWNLOADED, a URL that is only pending here is also accepted, so its
				// count against activeDownloads is still released.
				if (!(((from == null)) || (from.length() <= 0) ||
					(!currentCacheKeyMatches && !currentCache.contains(from) && !isPending(from))))
				{
					// set state in current audioCache
					if (currentCacheKeyMatches || currentCache.contains(from))
					{
						// State changes only where the item belongs to the current cache.
						currentCache.setState(from, CacheItem.State.CANCELLED);
					}

					boolean stopForegroundUseCurrent = currentCacheKeyMatches;
					if (!currentCacheKeyMatches)
					{
						stopForegroundUseCurrent = isPending(from);
					}

					// Unlike DOWNLOADED, pendingUrls is only trimmed when the download counts
					// against this service.
					if (stopForegroundUseCurrent)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					return;
				}
			}
			else if ("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.ERROR".equals(actionString))
			{
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
				if (!(((from == null)) || (from.length() <= 0) ||
					(!currentCacheKeyMatches && !currentCache.contains(from) && !isPending(from))))
				{
					// set state in current audioCache
					if (currentCacheKeyMatches || currentCache.contains(from))
					{
						currentCache.setState(from, CacheItem.State.ERROR);
					}

					String message = intent.getStringExtra(
						"com.ixlerel.dev5820.app682543.extra.ERROR_MESSAGE");
					// Without a message a generic error is sent; otherwise the error carries the
					// URL and the message.
					if ((message == null) || (message.length() <= 0))
					{
						broadcastGenericError();
					}
					else
					{
						broadcastErrorFor(from, message);
					}

					boolean stopForegroundUseCurrent = currentCacheKeyMatches;
					if (!currentCacheKeyMatches)
					{
						stopForegroundUseCurrent = isPending(from);
					}

					if (stopForegroundUseCurrent)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results. A URL counts against activeDownloads only while still
	 * pending; if FileDownloaderReceiver already handled it through the in-use map, it was removed
	 * from pendingUrls there, so it is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionString = intent.getAction();

			// results of the updater service started from FileDownloaderReceiver
			if ("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.SAVED".equals(actionString))
			{
				boolean stopForegroundUseCurrent = false;
				// download has completed
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.KEY");
				if (!(((from == null)) || (from.length() <= 0)))
				{
					stopForegroundUseCurrent = isPending(from);

					String path = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.PATH");

					boolean immediate = intent.getBooleanExtra(
							"com.ixlerel.dev5820.app682543.extra.AUTOPLAY", false);
					// The autoplay extras are the ones copied from the downloader's broadcast into
					// the updater request.
					if (immediate)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignoredOnPurpose)
							{
							}
						}
					}

					if (stopForegroundUseCurrent)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						// DOWNLOADED is broadcast in both branches; only the counting differs.
						broadcastDownloaded(from, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}
					else
					{
						broadcastDownloaded(from, path);
					}
					return;
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.CANCELLED".equals(actionString))
			{
				// Cancelled updates only release the pending entry and the count; no broadcast is
				// sent.
				boolean stopForegroundUseCurrent = false;
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.KEY");
				if (!(((from == null)) || (from.length() <= 0)))
				{
					stopForegroundUseCurrent = isPending(from);
					if (stopForegroundUseCurrent)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					return;
				}
			}
			else if ("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.ERROR".equals(actionString))
			{
				// Same handling as CANCELLED: no error broadcast, only the pending entry and the
				// count.
				boolean stopForegroundUseCurrent = false;
				String from = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.KEY");
				if (!(((from == null)) || (from.length() <= 0)))
				{
					stopForegroundUseCurrent = isPending(from);
					if (stopForegroundUseCurrent)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Eviction callback set on every map this service creates or takes into use; reports the
	 * removed file as DELETED, or an error naming the path when deletion failed.
	 */
	private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener()
	{
		@Override
		public void onEvicted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorFor(key, AudioCacheService.this.getString(
					R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Status callback for the in-use map: each change stamps lastChangeTime, which makes
	 * hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the state's enum name and the key
	 * under FILE.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.State status)
		{
			lastChangeTime = System.currentTimeMillis();
			// broadcast it
			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev5820.app682543.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlerel.dev5820.app682543.extra.STATUS", status.name());
			intent.putExtra("com.ixlerel.dev5820.app682543.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, status);
			}
		}
	};

}
