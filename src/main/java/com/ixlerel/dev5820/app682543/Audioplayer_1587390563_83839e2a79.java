/*
 * Shows one playlist of audio tracks in a list, drives a bound playback service and a bound cache
 * service, and mirrors their state in a control bar. The playlist is either built straight from
 * resource arrays or obtained from a background playlist manager service that loads, expands and
 * saves it as a file. The manager answers through local broadcasts, which PlaylistManagerReceiver
 * turns into list and service updates. onStart binds both services and registers the receivers,
 * onStop unbinds, unregisters and may save the playlist, and onServiceConnected reconciles the
 * activity's playlist with the service's and performs any pending auto-play. A long-press menu
 * sets a track as ringtone, notification or alarm sound through a chain of write-settings and
 * storage permission prompts that share pendingRequestCode and pendingTrackIndex; it also shares a
 * track or fetches its info in a background task shown through managed dialogs.
 */
package com.ixlerel.dev5820.app682543;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control click listener and the two TrackListAdapter callbacks, which the adapter
 * invokes for row taps and row long-presses.
 */
public class Audioplayer_1587390563_83839e2a79 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Managed dialog ids: METADATA_DIALOG shows the collected track info, and
     * GET_TRACK_INFO_DIALOG is the indeterminate progress dialog whose preparation in
     * onPrepareDialog starts the background info task.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    static final int METADATA_DIALOG = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound assignment once that screen returns.
     */
    private static final int REQUEST_CODE_EDIT = 50;
    /**
     * Codes 1 to 3 serve both as the requestPermissions code and as the selector in
     * checkPermissionThenSet and onRequestPermissionsResult, each mapping to a ringtone,
     * notification or alarm sound type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Context menu group ids. onTrackContextMenu adds items with the track position as the item
     * id, so onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int GRP_RINGTONE = 1;
    private static final int GRP_NOTIFICATION = 2;
    private static final int GRP_ALARM = 3;
    private static final int GRP_SHARING = 4;
    private static final int GRP_OTHERS = 6;
    private static final int GRP_CACHE_DOWNLOAD_NOW = 11;
    private static final int GRP_CACHE_DOWNLOAD_LATER = 12;
    private static final int GRP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GRP_PLAY_NOW = 14;
    private static final int GRP_PLAY_QUEUE_NOW = 15;
    private static final int GRP_PAUSE = 16;
    private static final int GRP_STOP = 17;
    private static final int GRP_RESET = 18;
    private static final int GRP_CACHE_DELETE = 19;
    /**
     * Keys for the saved instance Bundle: onSaveInstanceState writes the track info fields,
     * refresh flags and status text under these, and onCreate reads them back after a
     * configuration change.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PROGRESS_MODE = "StartProgressWhenActionReady";
    private static final String STATE_LAST_BAD7HTML = "LastBad7Html";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Actions of the local broadcasts the playback service sends; AudioServiceReceiver is
     * registered for all five in onStart.
     */
    static final String BROADCAST_AUDIOSERVICE_STATE_CHANGED = "com.ixlerel.dev5820.app682543.broadcast.STATE_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_POSITION_CHANGED = "com.ixlerel.dev5820.app682543.broadcast.POSITION_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev5820.app682543.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_TRACK_CHANGED = "com.ixlerel.dev5820.app682543.broadcast.TRACK_CHANGED";
    static final String BROADCAST_AUDIOSERVICE_ERROR = "com.ixlerel.dev5820.app682543.broadcast.ERROR";
    /**
     * Actions reporting SetRingtoneService results, delivered to SetRingtoneReceiver.
     */
    static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev5820.app682543.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_RINGTONE_ERROR = "com.ixlerel.dev5820.app682543.SetRingtoneService.ERROR";
    /**
     * Actions the playlist manager service broadcasts after LOAD, EXPAND and SAVE requests;
     * PlaylistManagerReceiver handles them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.broadcast.ERROR";
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme matches
     * "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; methods here check it
     * for null because the bind result arrives asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null only while registered, between onStart and onStop; the null
     * checks in onStart stop a repeated onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from the cache service connection until onStop unbinds it or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection. While it is null, callers fall back to starting the cache service
     * with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Reconciliation task started on each cache service connection and cancelled in onStop.
     */
    private Audioplayer_1587390563_83839e2a79.CacheSyncTask cacheTask;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and share texts use it to get the app
     * label.
     */
    int themeId = -1;
    /**
     * Inflated by onCreateDialog for METADATA_DIALOG and reused by onPrepareDialog to fill the
     * rows and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info shown by the metadata dialog. showTrackInfoDialog fills these,
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, non-null while the progress dialog is up. It is saved in
     * the Bundle, and a restored value makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfoDialog.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by differsFromLastHtml before a live stream's status is fetched, and kept in the
     * saved state across recreation.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * selects file loading in onCreate, reloading in onRestart and saving in onStop, and is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready; consumed
     * by onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, set only when onCreateOptionsMenu keeps it; while it is null a refresh
     * animation has to be deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation then, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the metadata dialog is meant to be up; onPrepareDialog skips filling when false,
     * and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the activity displays. It may differ from the one the service holds, which
     * isPlayingThisPlaylist compares, and PlaylistManagerReceiver replaces it when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    /**
     * Sound assignment waiting on a permission answer: request code and track position are stored
     * before any prompt so the asynchronous callbacks can finish the job; -1 in both means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the transport buttons and colour for the title and time texts; applyThemeColors
     * replaces this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived from accentColor
     * in applyThemeColors.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested is true from any bindService call until onStop, so a bind in progress is not
     * repeated and onStop still unbinds a connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries; each is checked again when its item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the elapsed time text.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created without a looper argument, so it posts to the thread that constructs the activity;
     * dialog changes from task callbacks run through it as posted messages.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 for none; reset to -1
     * once used so a launch plays it at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        // Runs on each bind. It refreshes the controls, then reconciles playlists: a non-empty
        // service playlist that isSameAs the activity's replaces the activity's object so both
        // share one current index and state, while a null or empty service playlist receives the
        // activity's. A non-empty service playlist that differs is left alone. Finally a requested
        // auto-play runs, an explicit track taking precedence over the generic request.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service instance; the null checks below cover
            // a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            //set trackTitleView
            refreshPlayerUi();
            //
            if (audioService != null)
            {
                //check player status
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // A service paused on this playlist leaves the elapsed time steadily shown
                    // instead of blinking.
                    stopTimeBlink();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                //check current playlist
                Playlist sp = audioService.getPlaylist();
                if ((sp != null) && (sp.size() != 0))
                {
                    if (playlist.isSameAs(sp))
                    {
                        //service has the same playlist, use its state
                        playlist = sp;
                        // Resets the service's trackIndex and pending flag alongside the playlist,
                        // as playTrack does before starting playback.
                        audioService.trackIndex = 0;
                        audioService.setPending(false);
                        //bind adapter to the service playlist
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else
                {
                    //service has no playlist, so set it
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPending(false);
                }
                //
                if (autoPlayTrack >= 0)
                {
                    // Both requests are cleared after this branch so the launch auto-plays once,
                    // even if refreshList later sees the service too.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons read the saved or playlist modes, which may now come from the adopted
            // service playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache data file, loads this activity's own cache file and then
            // starts CacheSyncTask to reconcile cache entries with the playlist; a new task starts
            // on every connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audioplayer_1587390563_83839e2a79_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1587390563_83839e2a79.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheApi = null;
        }
    };
    /**
     * Runnable handed to BlinkHandler, started by startTimeBlink and halted by stopTimeBlink; each
     * call applies the stored visibility to the elapsed time and then flips it, so successive
     * calls alternate between shown and hidden.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Polls the service while it reports playing: writes the position to the seek bar and elapsed
     * text, then reposts itself after 1000 ms, so after pause or stop the chain ends by itself. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    //get position and change progress bar and time text
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    //delay for next update if playing
                    if (audioService.isPlaying())
                    {
                        // Reposted through the seek bar view; refreshPlayerUi posts the first run
                        // when playback is under way.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }//end if
                }
            }
        }
    };

    /**
     * Describes track as: title "(artist, album, year)" url
     *
     * @param currentItem
     * @return The "listening to" text for the track
     */
    private String describeTrack(AudioItem currentItem)
    {
        // Builds the share text. Example: title "Song", artist "A", no album and year "1999" plus
        // a url give "Song (A, 1999)", a space and the url, all wrapped in the listening_to
        // string. With no title only the url is used, and with neither the wrapped text is built
        // from an empty string.
        String result = "";
        if (currentItem != null)
        {
            String s;
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // listed in that order with comma separators.
                if (hasArtist || hasAlbum || hasYear)
                {
                    s = title + " (";
                    if (hasArtist)
                    {
                        s += artist;
                        if (hasAlbum)
                        {
                            s += ", " + album;
                        }
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        s += album;
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                    title = s;
                }
                if (currentItem.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += currentItem.url;
                }
                result = title;
            } else
            {
                String url = currentItem.url;
                if ((url != null) && (url.length() > 0))
                {
                    result = currentItem.url;
                }
            }
        }//end if
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of a sound assignment, reached directly or after the write-settings screen.
     * Without storage permission it asks for it, with a rationale dialog first when the platform
     * says one should be shown, and onRequestPermissionsResult finishes using the stored
     * pendingTrackIndex. With permission already granted it calls setTrackAs at once and clears
     * the pending request.
     */
    private void checkPermissionThenSet(int requestCode, int currentIndex)
    {

        // Stored before any prompt: the dialog listeners and onRequestPermissionsResult run later
        // and read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = currentIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                //yes
                                ActivityCompat.requestPermissions(Audioplayer_1587390563_83839e2a79.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //no or cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else
        {
            //
            switch (requestCode)
            {
                // Only the three sound request codes lead to an assignment; any other code just
                // clears the pending state below.
                case REQUEST_CODE_RINGTONE:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    //
                    break;
            }
            //
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }//end if
    }

    private void loadPlaylistFile(long maxAge)
    {
        // Asks the playlist manager service to load the saved playlist file; the outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is sent in
        // milliseconds for the manager to apply; onCreate passes 0 while track info is involved
        // and 86,400,000 otherwise.
        Intent intent = new Intent("com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.LOAD", null, Audioplayer_1587390563_83839e2a79.this, Audioplayer_1587390563_83839e2a79_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", "Audioplayer_1587390563_83839e2a79_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Formats the current info and shows a dialog
     *
     * @param currentTrack
     * @param result
     */
    void showTrackInfoDialog(final AudioItem currentTrack, final PlaybackResult result)
    {
        // Completion path of the info task and of the cases that fetch nothing. The task and
        // pending item are cleared first so a save after this point does not restore the progress
        // dialog; the dialog switch is then posted to the handler, which removes the progress
        // dialog, fills the info fields and shows METADATA_DIALOG.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audioplayer_1587390563_83839e2a79.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    //
                    String lineSeparator = System.getProperty("line.separator");
                    //
                    if ((result != null) && (result != PlaybackResult.empty()))
                    {
                        trackInfoTitle = currentTrack.title;
                        if (result.getServerName().length() > 0)
                        {
                            // The server name follows the title after two line separators.
                            trackInfoTitle += lineSeparator + lineSeparator + result.getServerName();
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                    {
                        trackInfoTitle = currentTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their rows; this
                    // path shows only title, status text and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;
                    // New info starts at the top; only a restored dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the view only while this is set, so it must be true
                    // before showDialog.
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG);
                    //
                    differsFromLastHtml(currentTrack.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint; every other mode
     * also resets the drawable and uses the indicator tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            } //end switch
        }
    }

    /**
     * Applies the mode to the activity playlist, reshuffling it for SHUFFLE, and to the service
     * playlist, then updates the icon, persists the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // Remembers this shuffle mode for playlist in memory
        Playlist sp = null;
        if (audioService != null)
        {
            sp = audioService.getPlaylist();
        }
        if (sp != null)
        {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when the activity has no playlist or the
                // two hold different tracks; when the tracks match, the shuffle of the activity
                // playlist above is the only one.
                boolean playlistChanged = (playlist != null) ? !sp.hasSameTracks(playlist) : true;
                if (playlistChanged)
                {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        //
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name so getSavedShuffleMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                //
                editor.commit();
            }
        }
        //show toast
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
     * and differ in tint, accent for ALL_TRACKS and indicator colour for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(Audioplayer_1587390563_83839e2a79.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            } //end switch
        }
    }

    /**
     * Sets the mode on the service first, then on the activity playlist, updates the icon and
     * persists the name under REPEAT_MODE for getSavedRepeatMode; a toast follows only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        // Update icon
        updateRepeatIcon(mode);
        // Remembers this repeat mode for this playlist
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                //
                editor.commit();
            }
        }
        //show toast
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog
     *
     * @param message
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c)
    {
        // Both buttons share one click listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and outside taps, so callers clear their pending
        // state in both places.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audioplayer_1587390563_83839e2a79.this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.yes, l).
                setNegativeButton(android.R.string.no, l).
                setOnCancelListener(c).
                create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the service both plays and holds this playlist;
        // playback of another playlist leaves the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tests if the new html differs from the last one
     *
     * @param newHtml
     * @return True if different
     */
    private boolean differsFromLastHtml(String newHtml)
    {
        // A null url is never considered different; while lastBad7Html is null any non-null url
        // counts as different.
        return (newHtml != null) && (!newHtml.equals(lastBad7Html));
    }

    /**
     * Tests if the cached file exists
     *
     * @param fileName
     * @return True if the file is in the cache
     */
    private boolean hasCachedFile(String fileName)
    {
        // False without a bound cache service or a non-empty name; otherwise checks that the file
        // exists at the path the cache service resolves for it.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, int currentIndex)
    {
        // First step of a sound assignment when system settings cannot be written: on yes it opens
        // the system write-settings screen for this package under REQUEST_CODE_EDIT, and
        // onActivityResult continues into checkPermissionThenSet if access was given.
        pendingRequestCode = requestCode;
        pendingTrackIndex = currentIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app682543"));
                        startActivityForResult(intent, Audioplayer_1587390563_83839e2a79.REQUEST_CODE_EDIT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        //no or cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Copies the service playlist state into the new playlist and hands it to the service
     *
     * @param newPlaylist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded playlist to the service while keeping its place.
        // Callers assign the playlist field before calling, so the check below compares the
        // service list with the new list itself. When the service holds a list that is neither
        // equal to nor the same as the new one, the method returns and the service keeps its list;
        // otherwise the service's current item is located in the new list and its playback state
        // copied over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist sp = audioService.getPlaylist();
            if (sp != null)
            {
                Playlist.prepare();
                if (!sp.isEqualTo(playlist))
                {
                    if (!sp.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    //same file
                    int index = sp.getCurrentIndex();
                    // The service list's current index is trusted only if it still points at the
                    // service's current item. Example: index 3 now holds another track, the
                    // current track is found at 5 by item or else by url, and 5 becomes the new
                    // current index; with no match the index is -1 and the new list's index is
                    // left unchanged.
                    if ((index == -1) || !AudioItem.isSame(sp.getItem(index), audioService.getCurrentItem()))
                    {
                        //find current item in playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // find by item
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                // find by url
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Resume playing where the service playlist left off
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // One Toast object is created lazily and reused, its text replaced on each call; a null or
        // empty message shows nothing.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * themeColor -1 asks for the toolbar theme's text colour; with no toolbar theme accentColor
     * keeps its current value. indicatorColor is then derived from the toolbar theme and the
     * accent, or equals the accent when there is no toolbar theme.
     */
    private void applyThemeColors(int themeColor)
    {
        //Apply highlight color
        if (themeColor == -1)
        {
            //Use theme
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId));
                accentColor = themeColor;
            }
        } else
        {
            accentColor = themeColor;
        }//end if
        indicatorColor = accentColor;
        //use indicator color
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId), accentColor);
        }
        //apply to play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Accent tint goes to play, pause, previous and next and accent text to the title and both
        // times; only the shuffle and repeat indicators get the indicator colour.
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }//end if
        //apply to pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }//end if
        //apply to track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }//end if
        //apply to elapsed time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }//end if
        //apply to previous button
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }//end if
        //apply to next button
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }//end if
        //apply to shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }//end if
        //apply to repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }//end if
        //apply to total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }//end if
    }

    /**
     * Last step of a sound assignment. Checks in order: external storage mounted, a playlist, an
     * item at the index, not a live stream and, for a ringtone, a phone radio; each failure shows
     * a long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAs(int currentIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(currentIndex))
                {
                    currentItem = playlist.getItem(currentIndex);
                }
                if (currentItem != null)
                {
                    if (currentItem.streamType.isLive())
                    {
                        // A live stream cannot be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type is refused on a device without a phone radio;
                        // notification and alarm sounds pass this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent setRingtoneIntent = new Intent(Audioplayer_1587390563_83839e2a79.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlerel.dev5820.app682543.SetRingtoneService.AUDIO_ITEM", currentItem);
                        setRingtoneIntent.putExtra("com.ixlerel.dev5820.app682543.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ixlerel.dev5820.app682543.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    } //end if
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } //end if
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // end if
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } //end if
    }

    /**
     * Sets the text for the total track time
     *
     * @param text
     */
    private void setTotalTimeText(String text)
    {
        // The view is looked up once and cached; while the layout lacks it the text is dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }//end if
    }

    /**
     * Plays a track (calls the audio service)
     *
     * @param currentIndex
     *            the track index
     */
    private void playTrack(int currentIndex)
    {
        // Reset current index on playlist
        if (playlist != null)
        {
            // After moving the activity playlist's cursor, the item is taken from the adapter.
            // Playback is requested only when both the item and the service exist: the service
            // receives the playlist and a play intent with the index. An unbound service is then
            // bound with the same intent, and a bound one gets an immediate control refresh.
            playlist.setCurrentIndex(currentIndex);
        }
        //get selected item
        AudioItem currentItem = null;
        // Try to play, if we can...
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // A null adapter yields no item, so nothing plays although the playlist cursor has already
        // moved.
        currentItem = (adapter != null) ? (AudioItem) adapter.getItem(currentIndex) : null;
        if ((currentItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setPending(false);
            //
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev5820.app682543.extra.TRACK_INDEX", currentIndex);
            startService(serviceIntent);
            //
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // onServiceConnected then refreshes the controls and finishes any auto-play.
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlayerUi();
            } //end if
        } //end if
    }

    /**
     * Sets the text for the elapsed track time
     *
     * @param text
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }//end if
    }

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int ringtoneType)
    {
        // Label resource for the three RingtoneManager types used here; any other type throws
        // IllegalArgumentException, and the callers in this class pass only those three.
        int labelResource = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResource);
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, because refreshPlayerUi, the receivers
        // and the saved state compare it with the no-track string.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }//end if
    }

    /**
     * Expands the playlist in a background service and starts the refresh animation
     */
    private void expandPlaylist()
    {
        //
        final Context appContext = getApplicationContext();
        // Publishes a playlist built with this key, the current modes and the class name as id as
        // the manager's current playlist, then asks the manager to expand the resource arrays and
        // save after expanding. PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, stops the refresh animation started here.
        final int filesId = R.array.Audioplayer_1587390563_83839e2a79_track_files;
        // Start a background service that will expand the playlist
        final Intent expandIntent = new Intent("com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.EXPAND", null, appContext, Audioplayer_1587390563_83839e2a79_PlaylistManager.class);
        //
        Playlist.PlaylistBuilder psb = new Playlist.PlaylistBuilder(this);
        psb.key = "Audioplayer_1587390563_83839e2a79/playlist_1";
        psb.loadType = Playlist.LoadType.AUTOMATIC;
        psb.shuffleMode = getShuffleMode();
        psb.repeatMode = getRepeatMode();
        psb.id = this.getClass().getName();
        Playlist sp = psb.build();
        //
        Audioplayer_1587390563_83839e2a79_PlaylistManager.setCurrentPlaylist(sp);

        expandIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILES_RES_ID", filesId);
        expandIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", "Audioplayer_1587390563_83839e2a79_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        //
        startService(expandIntent);
        //
        startRefreshAnimation();
    }

    /**
     * Binds the list to the playlist and auto-plays a track if requested
     */
    private void refreshList()
    {
        // Creates the adapter on first use and rebinds it afterwards, restores the saved scroll
        // position, then runs a pending auto-play only when the service isLoaded or is paused on
        // another playlist. Example: the service is paused on this same playlist, so nothing plays
        // and the paused track stays resumable. Without a playlist or service both requests stay
        // pending; otherwise a requested track and the generic request are cleared whether or not
        // anything played.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1587390563_83839e2a79));
        } else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        //
        restoreListPosition();
        //
        if ((playlist == null) || (audioService == null)) return;
        //
        if (autoPlayTrack >= 0)
        {
            boolean otherPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
            if (audioService.isLoaded() || (audioService.isPaused() && otherPlaylist))
            {
                playTrack(autoPlayTrack);
            } //end if
            autoPlayTrack = -1;
        } else if (autoPlayPending)
        {
            boolean otherPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
            if (audioService.isLoaded() || (audioService.isPaused() && otherPlaylist))
            {
                playTrack(0);
            }//end if
        } else
        {
            return;
        }//end if
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs()
    {
        // The keys in this file are not prefixed by playlist, so one stored shuffle mode and one
        // repeat mode apply to every playlist read through it.
        return getSharedPreferences("com.ixlerel.dev5820.app682543.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the activity playlist's, then the service's, then OFF. A missing key
     * already reads as OFF in getSavedRepeatMode, so the later fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        //saved
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null)
        {
            //from current playlist
            if (playlist != null)
            {
                result = playlist.repeatMode;
            } else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            } else
            {
                //or default
                result = Playlist.RepeatMode.OFF;
            } //end if
        } //end if
        return result;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the final default; a missing key reads as
     * SEQUENTIAL, so the fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        //saved
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null)
        {
            //from current playlist
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            } else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            } else
            {
                //or default
                result = Playlist.ShuffleMode.SEQUENTIAL;
            } //end if
        } // end if
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        // A stored name that matches no ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    private void restoreListPosition()
    {
        // Uses this activity's own preferences from getPreferences, separate from the mode file;
        // with nothing saved it scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        } //end if
    }

    private void saveListPosition()
    {
        // Stores the first completely visible row, or 0 when none is, together with the playlist's
        // playback state name and current index; called from onPause and before a refresh so
        // restoreListPosition can return to the same spot.
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        //
        SharedPreferences prefs = Audioplayer_1587390563_83839e2a79.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", index);
                //current playlist
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playbackState.name()).
                            putInt("currentTrack", playlist.getCurrentIndex());
                } //end if
                //
                prefsEditor.commit();
            }
        } //end if
    }

    /**
     * Is the service playing this playlist ?
     *
     * @return True if playing
     */
    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a playlist that isSameAs the activity's, whether
        // playing, paused or stopped; false while either is missing.
        boolean result = false;
        if ((audioService != null) && (playlist != null))
        {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Can we write the system settings ?
     *
     * @return True if the settings can be written
     */
    private boolean canWriteSettings()
    {
        // Before Android M there is no such runtime check and the answer is true; from M on
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }//end if
        return result;
    }

    /**
     * Checks if we have the capability to place calls
     *
     * @return true if the device has a phone radio
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having a phone radio, so the ringtone option stays
        // available.
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else
        {
            //assume on error
            result = true;
        }//end if
        return result;
    }

    /**
     * Is there an external storage mounted ?
     *
     * @return True if the external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only media does not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Start the refresh animation if the action view is ready
     */
    private void startRefreshAnimation()
    {
        // With the menu item present it expands the action view at once; otherwise
        // progressWhenReady defers the start to onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Also clears a deferred start, so a menu built later shows no animation.
        progressWhenReady = false;
    }

    private void refreshPlayerUi()
    {
        // Looked up on every call because onStop drops the reference. Without a service holding
        // this playlist the controls show an idle state; otherwise duration, position and title
        // come from the service, the once-a-second updater starts if playing and the seek listener
        // is attached.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingThisPlaylist())
            {
                //init player view items
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Runs after setCurrentTimeText has cached currentTimeView; startTimeBlink does
                // nothing while that view is null.
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                //init from service state
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the text only when no view is cached, nothing is
                    // stored or it is the no-track text, so a now-playing text from a broadcast is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    } //end if
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows as 0 and 0:00, and a duration of -1
                    // as a total of 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }//end if
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    //
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); //schedule a progress update
                } else
                {
                    seekBar.setProgress(0);
                }//end if
                //listen for progress changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        //tell service where to seek
                        if (fromUser && (audioService != null))
                        {
                            // User drags update the elapsed text whenever the service exists, but
                            // seek only while the service holds this playlist.
                            if (isPlayingThisPlaylist()) // only when current playlist
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }//end if
        } //end if
    }

    /**
     * Saves the current playlist by the background service
     */
    private void savePlaylistFile()
    {
        // The manager saves the playlist it holds in memory, so the activity's playlist is
        // published to it before the SAVE request starts.
        final Intent saveIntent = new Intent("com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager.action.SAVE", null, this, Audioplayer_1587390563_83839e2a79_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.FILENAME", "Audioplayer_1587390563_83839e2a79_playlist.json");
        // Make available in memory to service for saving
        Audioplayer_1587390563_83839e2a79_PlaylistManager.setCurrentPlaylist(playlist);
        //
        startService(saveIntent);
    }

    /**
     * Updates the shuffle and repeat indicators
     */
    private void updateModeIcons()
    {
        // Both icons follow getShuffleMode and getRepeatMode, which prefer the saved preference
        // values.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stop blinking the time text, leaving it shown
     */
    private void stopTimeBlink()
    {
        // Calls stop on the blinker and forces the elapsed time visible, since the last tick may
        // have hidden it.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Start blinking the time text
     */
    private void startTimeBlink()
    {
        // Does nothing until setCurrentTimeText has cached currentTimeView.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }//end if
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored; otherwise the track
        // plays and a Play event is tracked.
        if (position < 0) return;
        playTrack(position);
        //send analytics event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1587390563_83839e2a79");
    }

    //context menu
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a valid position. Each item uses the position as its item
        // id and an action group, so onContextItemSelected recovers both. Track info is offered
        // only when the item exists, the ringtone entry only on devices with a phone radio, and
        // the rest by their switches.
        if ((playlist == null) || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GRP_OTHERS, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(GRP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(GRP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(GRP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(GRP_SHARING, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1587390563_83839e2a79_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only under the "material" theme.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //
        switch (requestCode)
        {
            // Return from the write-settings screen: with access now granted and a request
            // pending, the assignment continues to the storage permission step; without access the
            // request is dropped. Every code still reaches the superclass.
            case REQUEST_CODE_EDIT:
                if (canWriteSettings())
                {
                    //complete op
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    } //end if
                } else
                {
                    //
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } //end if
                break;
            default:
                //nothing
                break;
        } //end switch
        //
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only for managed controls
     */
    @Override
    public void onClick(View view)
    {
        //guard
        if (view == null) return;
        //
        int id = view.getId();
        // Play hands the activity playlist to the service and plays its current index, or 0
        // without a playlist, relying on the bind made in onStart; pause and stop go to the
        // service. Previous and next drive the service only when it holds this playlist; otherwise
        // they just move the activity playlist's cursor and redraw the list without playing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                //
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                //send analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1587390563_83839e2a79");
            } //end if
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            } //end if
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } //end if
        } else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } //end if
            } // end if
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } //end if
            } //end if
        } else if ((id == R.id.indicator_shuffle))
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } //end if
        } else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            } //end switch
        } //end if
    }

    //audio context menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        //get selected item
        int position = item.getItemId();
        // The item id carries the track position set in onTrackContextMenu; an invalid position
        // goes to the superclass. Handled groups return true even when a check inside stops the
        // action.
        if (position == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        //check item
        switch (item.getGroupId())
        {
            // Both play groups start the track at once.
            case GRP_PLAY_NOW:
            case GRP_PLAY_QUEUE_NOW:
            {
                playTrack(position);
                //send analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1587390563_83839e2a79");
            }
            break;
            case GRP_CACHE_DOWNLOAD_NOW:
            case GRP_CACHE_DOWNLOAD_LATER:
            {
                if (playlist == null) break;
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem == null) break;
                // Tracks that cannot be played and live streams are not cached.
                if (!currentItem.isPlayable() || currentItem.streamType.isLive()) break;
                //must auto-play AFTER caching complete
                Intent playIntent = null;
                if (item.getGroupId() == GRP_CACHE_DOWNLOAD_NOW)
                {
                    // Download now builds a PendingIntent that plays the track once its download
                    // completes, carrying index, playlist id, manager key prefix, title and a
                    // nested PendingIntent that loads the saved playlist file. Each PendingIntent
                    // gets a fresh request code from RequestCodes, since extras alone do not keep
                    // two PendingIntents with the same action and target apart.
                    int autoPlayRequestCode = RequestCodes.nextCode();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = currentItem.title;
                    playIntent = new Intent(
                            "com.ixlerel.dev5820.app682543.audio.action.PLAY",
                            null,
                            Audioplayer_1587390563_83839e2a79.this,
                            AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587390563_83839e2a79_PlaylistManager.getKeyPrefix());
                    if ((trackTitle != null) && !trackTitle.isEmpty())
                    {
                        playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.TITLE", trackTitle);
                    }
                    //playlist intent ensures reloading from saved state
                    Intent playlistIntent =
                            Audioplayer_1587390563_83839e2a79_PlaylistManager.createLoadIntent(
                                    Audioplayer_1587390563_83839e2a79.this,
                                    "Audioplayer_1587390563_83839e2a79_playlist.json"
                            );
                    playIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audioplayer_1587390563_83839e2a79.this,
                                    RequestCodes.nextCode(), playlistIntent, 0));
                    //
                    PendingIntent autoPlay = PendingIntent.getService(Audioplayer_1587390563_83839e2a79.this,
                            autoPlayRequestCode, playIntent, 0);
                    if (autoPlay != null)
                    {
                        // A bound cache service starts the download directly; otherwise the cache
                        // service is started with a DOWNLOAD intent carrying the url, the autoplay
                        // flag and the play PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(currentItem.url, false, true, autoPlay);
                        } else
                        {
                            //start service and postpone play intent for when it has started
                            final Intent downloadIntent = new Intent("com.ixlerel.dev5820.app682543.AudioCache.action.DOWNLOAD",
                                    null,
                                    Audioplayer_1587390563_83839e2a79.this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI",
                                    currentItem.url);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY_INTENT",
                                    autoPlay);
                            Audioplayer_1587390563_83839e2a79.this.startService(downloadIntent);
                        } //end if
                        //send analytics event
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audioplayer_1587390563_83839e2a79");
                    } else
                    {
                        Toast.makeText(Audioplayer_1587390563_83839e2a79.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }//end if
                } else
                {
                    // Download later takes the same two routes, without autoplay and without a
                    // play intent.
                    if (audioCacheService == null)
                    {
                        //start service and postpone download until bound
                        Intent downloadIntent =
                                new Intent("com.ixlerel.dev5820.app682543.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audioplayer_1587390563_83839e2a79.this.getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI",
                                currentItem.url);
                        downloadIntent.putExtra("com.ixlerel.dev5820.app682543.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.downloadFile(currentItem.url);
                    } //end if
                } //end if
            }
            break;
            case GRP_CACHE_CANCEL_DOWNLOAD:
            {
                // Cancelling needs both a playlist and a bound cache service; otherwise nothing
                // happens.
                if (playlist == null) break;
                if (audioCacheService == null) break;
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null)
                {
                    audioCacheService.cancelDownload(currentItem.url);
                }
            }
            break;
            case GRP_RINGTONE:
            {
                // Starts at the write-settings check; with settings already writable it goes
                // straight to the storage permission step. The notification and alarm groups below
                // follow the same route with their own request codes.
                if (ringtoneEnabled) //just in case
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(REQUEST_CODE_RINGTONE, position);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    } //end if
                } //end if
            }//end if
            break;
            case GRP_NOTIFICATION:
            {
                if (notificationEnabled) //just in case
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(REQUEST_CODE_NOTIFICATION, position);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    } //end if
                } //end if
            }
            //end if
            break;
            case GRP_ALARM:
            {
                if (alarmEnabled) //just in case
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(REQUEST_CODE_ALARM, position);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                    } //end if
                } //end if
            }
            //end if
            break;
            case GRP_SHARING:
            {
                if (shareEnabled) //just in case
                {
                    int message = 0;
                    // Shares the describeTrack text of this playlist's item, not the service's
                    // track, as a plain-text send intent; a missing item or playlist shows a toast
                    // instead.
                    if (playlist != null) //service might be playing another list
                    {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) //does not always exist
                        {
                            String metaText = describeTrack(itemToShare);
                            if (metaText.length() == 0)
                            {
                                metaText = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));
                            } //end if
                            //
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, metaText);
                        } else
                        {
                            message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } //end if
                    } else
                    {
                        message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } //end if
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    } //end if
                } //end if
            }
            //end if
            break;
            case GRP_OTHERS:
            {
                if (playlist != null) //may be empty
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        // Records the track and shows the progress dialog; onPrepareDialog then
                        // starts the info task for pendingItem.
                        pendingItem = currentItem;
                        showDialog(Audioplayer_1587390563_83839e2a79.GET_TRACK_INFO_DIALOG);
                    }
                }
            }
            //end if
            break;
            case GRP_PAUSE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop act only when the service holds this playlist and the
                    // selected position is playable.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.canPlayIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setPending(false);
                        //
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1587390563_83839e2a79.this, audioService.getClass());
                        startService(pauseIntent);
                    } //end if
                } //end if
            }
            //end if
            break;
            case GRP_STOP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.canPlayIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setPending(false);
                        //
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1587390563_83839e2a79.this, audioService.getClass());
                        startService(stopIntent);
                    } //end if
                } //end if
            }
            //end if
            break;
            case GRP_RESET:
            {
                //back to the start of the track
                if ((audioService != null) && (playlist != null))
                {
                    // On this playlist the service seeks to 0 and, with a bound cache, the item's
                    // cached size is reset; on another playlist only the size is reset, which
                    // needs the cache service. Either reset redraws the list.
                    boolean wasCurrent = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.canPlayIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUrlAt(position), 0);
                        } //end if
                        wasCurrent = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUrlAt(position), 0);
                        wasCurrent = true;
                    } //end if
                    if (wasCurrent)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } //end if
                } //end if
            }
            break;
            case GRP_CACHE_DELETE:
            {
                //removes from cache, but leaves in playlist
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        // Deletion goes to the bound cache service, or through a DELETE intent
                        // that starts the cache service when it is not bound.
                        if (audioCacheService == null)
                        {
                            //start service and postpone delete until bound
                            Intent deleteIntent =
                                    new Intent("com.ixlerel.dev5820.app682543.AudioCache.action.DELETE",
                                            null,
                                            Audioplayer_1587390563_83839e2a79.this.getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI",
                                    currentItem.url);
                            startService(deleteIntent);
                        } else
                        {
                            audioCacheService.deleteCache(currentItem.url);
                        } //end if
                    }//end if
                } //end if
            }
            break;
            default:
            {
                return super.onContextItemSelected(item);
            }
        }//end switch
        return true;
    }

    /**
     * Sets up views, restores saved state, reads the auto-play extra and then obtains the
     * playlist: with the manager idle, an expandable playlist is requested from file and a plain
     * one is built from the resource arrays and shown at once. With the manager already busy, as
     * after a configuration change, its broadcast will deliver the list. Theme colours are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
        //
        setToolbarTitle(R.string.Audioplayer_1587390563_83839e2a79_activity_title);
        //Get layouts
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID the controls keep the ids from their own layout,
            // which the lookups below rely on.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }//end if
        //Get control items
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }//end if
        //
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }//end if
        //
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }//end if
        //
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }//end if
        //
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        //
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // Setup recycler view
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter content changes do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
        {
            themeId = AppInfo.getThemeId(this);
        }
        //(re)store states!
        boolean showingTrackInfoFromSaved = false;
        if (savedInstanceState != null)
        {
            // Restores the fields onSaveInstanceState wrote.
            showingTrackInfoFromSaved = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoFromSaved;
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                // A fetch that was in progress counts as showing track info, so the playlist load
                // below uses a maximum age of 0.
                showingTrackInfoFromSaved = true;
            } //end if
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            } //end if
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_MODE);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } //end if
        //INTENTS
        Intent intentParams = getIntent();
        if (intentParams != null)
        {
            // Only the AutoPlayTrack extra affects behaviour; it is -1 when absent.
            autoPlayTrack = intentParams.getIntExtra("AutoPlayTrack", -1);
            intentParams.getBooleanExtra("fromNotification", false);
        } //end if
        //END INTENT
        autoPlayPending = false;
        boolean loading = Audioplayer_1587390563_83839e2a79_PlaylistManager.isLoading(this);
        // A new load or build starts only when the manager is not already loading for this
        // activity.
        if (loading == false) //not already loading
        {
            //
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1587390563_83839e2a79_track_types,
                    R.array.Audioplayer_1587390563_83839e2a79_track_files);
            if (playlistExpandable)
            {
                //Load from file
                refreshNeeded = true;
                // Maximum age: 0 while track info is showing or was being fetched, otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms; the list appears when PLAYLIST_LOADED arrives.
                loadPlaylistFile(showingTrackInfo || showingTrackInfoFromSaved ? 0 : 24 * 60 * 60 * 1000); //24h
            } else
            {
                //Use default list
                Playlist.PlaylistBuilder psb = new Playlist.PlaylistBuilder(this);
                psb.key = "Audioplayer_1587390563_83839e2a79/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = psb.fromResources(this,
                        R.array.Audioplayer_1587390563_83839e2a79_track_files,
                        R.array.Audioplayer_1587390563_83839e2a79_track_titles,
                        R.array.Audioplayer_1587390563_83839e2a79_track_descriptions,
                        R.array.Audioplayer_1587390563_83839e2a79_track_types);
                resourceBuilder.loadType = Playlist.LoadType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                // Built synchronously from the resources with the saved modes, so refreshList can
                // show it at once.
                playlist = resourceBuilder.build();
                //
                refreshList();
            } //end if
        } else
        {
            // On a fresh launch while the manager is busy, only the expandable flag and the
            // refresh item are decided; a recreated activity keeps its restored values.
            if (savedInstanceState == null)
            {
                //Start with playlist from resources
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1587390563_83839e2a79_track_types,
                        R.array.Audioplayer_1587390563_83839e2a79_track_files);
                refreshNeeded = playlistExpandable;
            }//end if
            //could already be expanding (configuration change)
            if (Audioplayer_1587390563_83839e2a79_PlaylistManager.isExpanding(this))
            {
                // The menu may not exist yet, in which case the animation is deferred until
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }//end if
        }//end if
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //
        AdHelper.attach(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
        // Detect display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme colour; onToolbarSwatchReady may later apply a swatch text
        // colour instead.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            // Managed dialogs are created once per id and reused until removeDialog, while
            // onPrepareDialog runs before each showing; so this only builds the empty view and
            // onPrepareDialog fills it. Closing with OK or cancel clears showingTrackInfo so a
            // recreated activity does not treat it as open.
            case METADATA_DIALOG:
                //Create track info dialog
                trackInfoView = LayoutInflater.from(Audioplayer_1587390563_83839e2a79.this).
                        inflate(R.layout.audio_track_info, null);
                //Build dialog
                result = new AlertDialog.Builder(Audioplayer_1587390563_83839e2a79.this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case GET_TRACK_INFO_DIALOG:
                //Create progress dialog
                ProgressDialog progress;
                result = progress = new ProgressDialog(Audioplayer_1587390563_83839e2a79.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running info task and removes the dialog,
                // so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }//end if
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        } //end switch
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        //
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        } //end if
        //refresh
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            } //end if
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }//end if
        //
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        //
        AdHelper.attach(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy()
    {
        //guard
        if (trackInfoTask != null)
        {
            // Cancels a running info task and drops the pending item and the service reference, so
            // later callbacks on this instance find no service.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }//end if

        //task
        pendingItem = null;
        //process
        audioService = null;
        //
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        // Share text comes from the service's current track when it has one, else from the
        // activity playlist's current item, else the app label. Example: service title "X" and a
        // url give the listening_to text for "X", a space and the url; a title equal to the
        // no-track text is skipped, leaving the url alone.
        if (id == R.id.share)
        {
            String metaText = "";
            if ((audioService != null) && audioService.hasTrack())
            {
                String currentTitle = audioService.getTrackTitle();
                if ((currentTitle != null) && (currentTitle.length() > 0) &&
                        !currentTitle.equals(getString(R.string.no_track)))
                {
                    metaText = getString(R.string.listening_to, currentTitle);
                } //end if
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasUrl())
                {
                    if (metaText.length() > 0) metaText += " ";
                    metaText += currentItem.url;
                } //end if
            } else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    metaText = describeTrack(playlist.getCurrentItem());
                }//end if
            } //end if
            if (metaText.length() == 0)
            {
                metaText = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));
            } //end if
            //
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    metaText);
            startActivity(shareIntent);
            //
            handled = true;
        } else if (id == R.id.shuffle_mode_off)
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on)
        {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                //
                handled = true;
            } //end if
        } else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                //
                handled = true;
            } //end if
        } else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                //
                handled = true;
            } //end if
        } else if (id == R.id.refresh)
        {
            //saves list position first
            saveListPosition();
            //Refresh (by expanding)
            expandPlaylist();
            //send analytics event
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1587390563_83839e2a79");
            //
            handled = true;
        } else if (id == R.id.goto_current_track)
        {
            // Scrolls to the current track when there is one, else shows a toast.
            if ((playlist != null) && (playlist.getCurrentIndex() >= 0) && (layoutManager != null))
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            //
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1587390563_83839e2a79.this, audioService.getClass());
                startService(stopIntent);
            } //end if
            handled = true;
        }//end if
        //
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause lets restoreListPosition return to this spot after a refresh or
        // restart.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // METADATA_DIALOG fills each section from the stored fields; a section's heading, rule and
        // text show together only when its text is non-empty. GET_TRACK_INFO_DIALOG starts the
        // info task for pendingItem, so a progress dialog restored after recreation fetches again.
        super.onPrepareDialog(id, dialog);

        //guard
        if (id == METADATA_DIALOG)
        {
            // Nothing to fill unless the info is meant to be shown and the view exists.
            if ((showingTrackInfo == false) || (trackInfoView == null)) return;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or null title falls back to the track_has_no_title string.
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            //
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View vruleView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                } //end if
            } else
            {
                //hide
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                } //end if
            } //end if
            //
            headerView = trackInfoView.findViewById(R.id.album_heading);
            vruleView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                } //end if
            } else
            {
                //hide
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                } //end if
            } //end if
            //
            headerView = trackInfoView.findViewById(R.id.year_heading);
            vruleView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                } //end if
            } else
            {
                //hide
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                } //end if
            } //end if
            //
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            vruleView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                } //end if
            } else
            {
                //hide
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                } //end if
            } //end if
            //
            headerView = trackInfoView.findViewById(R.id.description_heading);
            vruleView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll applies after the text is laid out;
                        // trackInfoScrollY is 0 for new info and the saved offset after
                        // recreation.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }//end if
                } //end if
            } else
            {
                //hide
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (vruleView != null)
                {
                    vruleView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                } //end if
            } //end if
        } else if (id == GET_TRACK_INFO_DIALOG)
        {
            final AudioItem currentTrack = pendingItem;
            if (currentTrack != null)
            {
                if (currentTrack.streamType.isLive())
                {
                    // Live streams fetch only when the url differs from lastBad7Html; otherwise
                    // the info dialog is shown without status. Other tracks read their info from
                    // an asset descriptor or from the url, both through StreamResultEvaluator.
                    if (differsFromLastHtml(currentTrack.url))
                    {
                        pendingItem = currentTrack;
                        Shoutcast7StatusEvaluator statusHandler = new Shoutcast7StatusEvaluator(this, currentTrack);
                        StreamInfoTask statusTask = new StreamInfoTask(statusHandler);
                        //start task
                        trackInfoTask = statusTask;
                        statusTask.execute(currentTrack.url);
                    } else
                    {
                        //same page => use previous
                        showTrackInfoDialog(currentTrack, PlaybackResult.empty());
                    }//end if
                } else
                {
                    pendingItem = currentTrack;
                    StreamResultEvaluator resultHandler = new StreamResultEvaluator(this, currentTrack);
                    //check assets
                    if (currentTrack.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                        //start task
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = currentTrack.url;
                            // A dialog restored before an expandable playlist has loaded has no
                            // playlist yet.
                            String assetFolderName = (playlist != null) ? playlist.folder : null;
                            if ((assetFolderName != null) && !"".equals(assetFolderName))
                            {
                                // Assets are opened under the playlist's folder when it has one:
                                // folder "music" and url "a.mp3" open "music/a.mp3".
                                assetName = assetFolderName + "/" + assetName;
                            } //end if
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e)
                        {
                            // An asset that cannot be opened ends the fetch and shows the info
                            // dialog with the empty result.
                            e.printStackTrace();
                            // Failed
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfoDialog(currentTrack, PlaybackResult.empty());
                                    }
                                });
                            } //end if
                        }//end if
                    } else
                    {
                        FileInfoTask fileTask = new FileInfoTask(resultHandler);
                        //start task
                        trackInfoTask = fileTask;
                        fileTask.execute(currentTrack.url);
                    } //end if
                } //end if
            } else
            {
                // With no pending item the progress dialog is removed through a posted message,
                // which runs after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }//end if
            }//end if
        } //end if
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the sub-menu entry matching the current mode; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                //
                MenuItem modeItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                } //end if
            } //end if
        } //end if
        //
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                //
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = repeatSubMenu.findItem(menuItemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                } //end if
            } //end if
        } //end if
        //
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Finishes a storage permission request: a grant runs setTrackAs with the stored track
        // index, and an empty result array counts as refused. The pending request is cleared
        // afterwards for every code, including codes passed to the superclass.
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
            {
                //
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } //end if
                break;
            }
            case REQUEST_CODE_NOTIFICATION:
            {
                //
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    //
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } //end if
                break;
            }
            case REQUEST_CODE_ALARM:
            {
                //
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    //
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } //end if
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        //
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // SAVED reloads the file with a 24-hour age limit, and other statuses do nothing.
        super.onRestart();
        //
        if (playlistExpandable)
        {
            //Expand or load expanded playlist
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1587390563_83839e2a79_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                //Load from saved
                loadPlaylistFile(24 * 60 * 60 * 1000); //24h
            } //end if
        } //end if
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        //
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(outState);
        //
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        } //end if
        outState.putString(STATE_LAST_BAD7HTML, lastBad7Html);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while info is showing;
        // otherwise no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            //get scroll
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            } //end if
        } //end if
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_MODE, progressWhenReady);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the playback service once with a START intent and the cache service while unbound,
        // registers the three receivers and shows the idle or current state right away; a
        // completed bind triggers a second refresh in onServiceConnected.
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);
        //
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent bindIntent = new Intent(
                    "com.ixlerel.dev5820.app682543.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev5820.app682543.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } //end if
        if (!cacheBound)
        {
            // Each connection to the cache service starts a new CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            //service messages
            IntentFilter audioFilter = new IntentFilter(Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_STATE_CHANGED);
            audioFilter.addAction(Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_POSITION_CHANGED);
            audioFilter.addAction(Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_TRACK_CHANGED);
            audioFilter.addAction(Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }//end if
        if (ringtoneReceiver == null)
        {
            //service messages
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }//end if
        if (playlistReceiver == null)
        {
            //service messages
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }//end if
        //
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds both services, unregisters the receivers and drops cached views;
        // onStart redoes the binding and registration.
        super.onStop();
        // Update the playlist file
        if (playlistExpandable && !Audioplayer_1587390563_83839e2a79_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        //cache items cleaning
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        } //end if
        //detach from service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // bindRequested covers a bind that has not connected yet; its connection is still
        // registered and must be unbound too.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }//end if
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }//end if
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }//end if
        // Reset views prior to being bound to a service (again)
        trackTitleView = null;
        seekBar = null;
        // Ensure any refresh is halted
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        //Skip on white
        if (toolbarColor != Color.WHITE)
        {
            //Apply
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }//end if
        }//end if
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * SetRingtoneService messages handler
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action))
            {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }//end if
        }
    }

    /**
     * PlaylistManager messages handler
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED and EXPANDED both replace the activity playlist with the manager's current
            // one, keep the user's repeat and shuffle modes, sync it to the service, redraw and
            // update icons. LOADED also saves the file and refreshes the controls; EXPANDED stops
            // the refresh animation even when no playlist came back. NOT_LOADED falls back to
            // expanding, and an ERROR with status ERROR_EXPANDING stops the animation.
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or one that isSameAs the old activity playlist, false without a
                // service. When true, the service is given the new playlist again after syncing.
                boolean isPlaying = (audioService != null) ? (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist) : false;
                // Read before the swap, so a fallback to the playlist's own modes still sees the
                // old playlist.
                Playlist.RepeatMode userRepeatMode = getRepeatMode();
                Playlist.ShuffleMode userShuffleMode = getShuffleMode();
                //
                Playlist loadedPlaylist = Audioplayer_1587390563_83839e2a79_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    //Keep user modes!
                    playlist.repeatMode = userRepeatMode;
                    playlist.shuffleMode = userShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // save file after updating from resources
                    savePlaylistFile();
                    //
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    //
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        //check player status
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            stopTimeBlink();
                        }
                    }

                }//end if
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // Must expand playlist first!
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean isPlaying = (audioService != null) ? (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist.RepeatMode userRepeatMode = getRepeatMode();
                Playlist.ShuffleMode userShuffleMode = getShuffleMode();
                //
                Playlist expandedPlaylist = Audioplayer_1587390563_83839e2a79_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    //Keep user modes!
                    playlist.repeatMode = userRepeatMode;
                    playlist.shuffleMode = userShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    //
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                } //end if
                //done
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                //error
                String statusString = intent.getStringExtra("com.ixlerel.dev5820.app682543.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Ignore other errors
                            break;
                    }//end switch
                }//end if
            }//end if
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background, reading activity fields
     * directly, and returns true when any entry changed so onPostExecute redraws the list. Each
     * loop checks isCancelled per track, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audioplayer_1587390563_83839e2a79 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean result = false;
            //
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // A file counts as present only when canStream is true and the file exists, so
                // with canStream false every pinned entry of the playlist is unpinned and every
                // unpinned DOWNLOADED one is reset to NONE.
                boolean canStream = ConnectivityChecker.canStream();
                boolean canDownload = ConnectivityChecker.canDownload();
                //exclusive selection
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() is the comparison
                    // item, and isCurrentPlaylist keeps the current-item step below from running.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    //
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUrl = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            //
                            if (activity.audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemUrl);
                                // Pinned entries whose file is missing are unpinned; an unpinned
                                // DOWNLOADED entry is pinned when its file exists and reset to
                                // NONE otherwise.
                                if (ci.pinned)
                                {
                                    //ensure file still exists
                                    boolean exists = canStream && activity.hasCachedFile(ci.fileName);
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        result = true;
                                    } //end if
                                } else if (ci.state == CacheItem.State.DOWNLOADED)
                                {
                                    //ensure file still exists
                                    boolean exists = canStream && activity.hasCachedFile(ci.fileName);
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.NONE);
                                    } //end if
                                    result = true;
                                } //end if
                                //Sync current state (exclusive)
                                CacheItem.State state = ci.state;
                                // QUEUED entries start downloading when the connection allows it
                                // and the track is playable and not live; PLAYING or STREAMING
                                // entries that are not the service's current item are marked
                                // STOPPED.
                                if (canDownload && (state == CacheItem.State.QUEUED))
                                {
                                    if (item.isPlayable() && !item.streamType.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.url);
                                    } //end if
                                } else if ((state == CacheItem.State.PLAYING) ||
                                        (state == CacheItem.State.STREAMING))
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.STOPPED);
                                        result = true;
                                    } //end if
                                } //end if
                            } //end if
                            //
                            if (isCurrentPlaylist)
                            {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, PAUSED while paused, and is left unchanged in any other
                                // state.
                                if (isCurrentItem)
                                {
                                    //playing or paused
                                    CacheItem.State state;
                                    if (activity.audioService.isPlaying())
                                    {
                                        state = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                    } else if (activity.audioService.isPaused())
                                    {
                                        state = CacheItem.State.PAUSED;
                                    } else
                                    {
                                        continue;
                                    } //end if
                                    activity.audioCacheService.setItemState(itemUrl, state);
                                    result = true;
                                } //end if
                            } //end if
                        } //end if
                    }
                } else
                {
                    //cache items (cleaning only since no service bound yet)
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUrl = item.url;
                            //
                            if (activity.audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemUrl);
                                if (ci.pinned)
                                {
                                    //ensure file still exists
                                    boolean exists = canStream && activity.hasCachedFile(ci.fileName);
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.State.DOWNLOADED)
                                {
                                    //ensure file still exists
                                    boolean exists = canStream && activity.hasCachedFile(ci.fileName);
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.NONE);
                                    } //end if
                                    result = true;
                                } //end if
                            } //end if
                        } //end if
                    }
                } //end if
            } //end if
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (isCancelled() == false)
            {
                // Redraws the list only when the background pass changed an entry.
                if (result)
                {
                    //list changed
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }//end if
                    } //end if
                } //end if
            } //end if
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Acts only while the service holds this activity's playlist; broadcasts about another
            // playlist are dropped. State changes switch the play and pause buttons, blinker and
            // title, then redraw the list; position broadcasts move the seek bar; now-playing text
            // and error messages go into the title.
            if (!isPlayingThisPlaylist()) return;
            if (Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_STATE_CHANGED.equals(action))
            {
                String stateString =
                        intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app682543.extra.PLAYER_TYPE",
                        0);
                // A missing state extra or a name that matches no PlaybackState makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        // Stopped shows 0:00 blinking and blanks a real title, leaving the
                        // no-track text as it is.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        //Remove active title
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        } //end if
                        break;
                    case Playing:
                        // refreshPlayerUi reloads duration and position and restarts the
                        // once-a-second updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Preparing:
                        //update title
                        if (audioService != null)
                        {
                            // Preparing already shows the pause button and a zero position while
                            // the track loads.
                            setTrackTitle(audioService.getTrackTitle());
                        } //end if
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }//end switch
                //Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if (Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_POSITION_CHANGED.equals(action))
            {
                // Ignored while seekBar is dropped, between onStop and the next refresh.
                if (seekBar != null)
                {
                    //
                    int currentPosition =
                            intent.getIntExtra("com.ixlerel.dev5820.app682543.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }//end if
            } else if (Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String metaText = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.NOW_PLAYING_TEXT");
                //
                if ((metaText == null) || (metaText.length() == 0))
                {
                    metaText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    //no change when stopped
                    metaText = "";
                } //end if
                setTrackTitle(metaText);
            } else if (Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_TRACK_CHANGED.equals(action))
            {
            } else if (Audioplayer_1587390563_83839e2a79.BROADCAST_AUDIOSERVICE_ERROR.equals(action))
            {
                //error
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                } //end if
            }//end if
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
