/*
 * A started and bound service whose callbacks all run on the main thread. onStartCommand maps each
 * action to a transport step. PLAY can defer itself: it fires the playlist's load PendingIntent
 * and remembers the list id and track. A playlist manager later calls onPlaylistLoaded or
 * onPlaylistExpanded, which reaches the live instance through the static running field. play()
 * makes a fresh MediaPlayer for each track and prepares it asynchronously, and the prepared,
 * completion and error callbacks drive the state from there. Each state change is copied into the
 * playlist and broadcast locally.
 */
package com.ixlerel.dev5820.app682543;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets under the playlist's folder,
 * files and http URLs. Started with the PLAY, PAUSE, STOP, PREV and NEXT actions, bound by the
 * player screen, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped goes to Preparing in play() and then to Playing in onPrepared. Playing and Paused
     * switch back and forth, and stop and fail return to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix for every action, extra and broadcast name. For example, PLAY is P +
     * "audio.action.PLAY".
     */
    private static final String P = "com.ixlerel.dev5820.app682543.";
    /**
     * Set in onCreate and read by adopt, which lets static callers reach the live service.
     */
    private static AudioService running;

    /** The track a deferred PLAY plays once its playlist has been loaded. */
    public int trackIndex;
    /**
     * Together with pendingPlaylistId, marks a PLAY waiting for its list to load. It is cleared
     * when the list arrives or the load intent is cancelled.
     */
    private boolean pending;
    private String pendingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * One player per track. It is released before a new one is made, and callbacks from a replaced
     * player are ignored.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Clears the field only if no newer instance has taken it over.
        if (running == this)
        {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction()
    {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return P + "audio.action.STOP";
    }

    public String getPrevAction()
    {
        return P + "audio.action.PREV";
    }

    public String getNextAction()
    {
        return P + "audio.action.NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is treated as having no action, and the service just returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            // -1 means no track was asked for. play() then uses the current index, or 0.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            // The PLAY is deferred only when both an id and a load intent are given and the id
            // differs from the list already held. Otherwise it works on the current list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Load that list first; onPlaylistLoaded plays the track once it is there.
                pending = true;
                pendingPlaylistId = playlistId;
                trackIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // The load can no longer be sent, so the deferred play is dropped and nothing
                    // starts.
                    pending = false;
                }
            }
            else if (state == PlaybackState.Paused && (index == -1 || playlist.getCurrentIndex() == index))
            {
                resume();
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action))
        {
            // The next track plays only when advance reports one. Otherwise the player is left as
            // it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
        }
        else if (getPrevAction().equals(action))
        {
            // Previous always restarts playback, even on the same track, as long as the list is
            // not empty.
            if (playlist != null && playlist.size() > 0)
            {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service by itself after killing the process.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** A pending PLAY waits for its playlist to be loaded; false drops it. */
    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** True while nothing is loaded into the player. */
    public boolean isLoaded()
    {
        return player == null;
    }

    public boolean hasTrack()
    {
        return player != null && currentItem != null;
    }

    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset() && currentItem.url.startsWith("http");
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getTrackTitle()
    {
        return currentItem != null ? currentItem.title : "";
    }

    /** The position in milliseconds, -1 when unknown. */
    public int getPosition()
    {
        // The player is asked only once prepared. In the Preparing and Stopped states it returns
        // -1 without calling MediaPlayer.
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration()
    {
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
                ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
        {
            player.seekTo(position);
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A playlist manager loaded a list: a running service adopts it when it is its own. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        adopt(playlist);
    }

    /** A playlist manager expanded a list: a running service adopts it when it is its own. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        adopt(playlist);
    }

    private static void adopt(final Playlist loaded)
    {
        // Posting to the main looper runs the check on the service's own thread, whatever thread
        // the caller is on.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = running;
                // Empty lists are never adopted.
                if (service == null || loaded == null || loaded.size() == 0)
                {
                    return;
                }
                // This is the list a deferred PLAY was waiting for, so the service takes it and
                // plays the saved track.
                if (service.pending && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pending = false;
                    service.playlist = loaded;
                    service.play(service.trackIndex);
                }
                else if (loaded.isSameAs(service.playlist))
                {
                    int index = service.currentItem != null ? loaded.indexOf(service.currentItem) : -1;
                    if (index == -1 && service.currentItem != null)
                    {
                        index = loaded.indexOf(service.currentItem.url);
                    }
                    loaded.setCurrentIndex(index);
                    loaded.playbackState = service.state;
                    service.playlist = loaded;
                }
            }
        });
    }

    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index == -1)
        {
            // For example, a current index of -1 starts the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Entries with no URL and playlist entries are skipped, and the state stays unchanged.
        if (item == null || !item.isPlayable())
        {
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing first means a late callback from the old player no longer equals player and is
        // ignored.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // A folder of "music" and a url of "a.mp3" open the asset "music/a.mp3". An empty
                // folder uses the url as it is.
                String name = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so this one is closed at once.
                fd.close();
            }
            else
            {
                player.setDataSource(item.url);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A data source that cannot be set stops playback and broadcasts ERROR with the track
            // title.
            fail(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // Listeners get TRACK_CHANGED, then STATE_CHANGED Preparing, then the now-playing text.
        // Playback itself starts later, in onPrepared.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(P + "extra.TRACK_INDEX", index));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", item.title));
        player.prepareAsync();
    }

    private void resume()
    {
        if (player != null && state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause()
    {
        if (player != null && state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void fail(String message)
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Keeps the playlist's copy of the state in step, so adopt can pass it on to a
            // reloaded list.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Ignores a player that play() or stop() has already replaced or released.
        if (mediaPlayer == player)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (mediaPlayer != player)
        {
            return;
        }
        // An automatic advance that reports no next track ends in Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (mediaPlayer == player)
        {
            fail(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
