/*
 * Tests AudioService bound through Robolectric. Before each test the media length is set to 3000
 * ms and a Broadcasts records state, now-playing text and error broadcasts. Tests send
 * audio.action commands through command, which calls onStartCommand and idles, and check playback
 * state, titles and positions. The themes list has four tracks, and the tests walk it through
 * play, pause, seek, next and previous, end-of-track handling under the repeat and shuffle modes,
 * files and streams, and lists handed over by load intents or static callbacks.
 */
package com.ixlerel.dev5820.app682543;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    static final String P = "com.ixlerel.dev5820.app682543.";
    final Context app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> controller;
    AudioService service;
    Broadcasts broadcasts;

    @Before
    public void bind()
    {
        // The duration asserted later as 3000 comes from this call.
        Android.mediaLasts(3000);
        broadcasts = new Broadcasts(app, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
        // The START intent is given at build time, but the service is only created and bound, not
        // started; each test sends its commands itself.
        controller = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().bind();
        service = controller.get();
    }

    @After
    public void destroy()
    {
        controller.destroy();
    }

    /**
     * Titles read back in the tests put Morning theme at index 0, Evening theme at 1 and Night
     * theme at 2; index 3 is the last, since under ALL_TRACKS two track ends lead from 2 to 0.
     */
    Playlist themes()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audioplayer_1587390563_83839e2a79/playlist_1";
        builder.id = "themes";
        return builder.fromResources(app, R.array.Audioplayer_1587390563_83839e2a79_track_files,
                R.array.Audioplayer_1587390563_83839e2a79_track_titles,
                R.array.Audioplayer_1587390563_83839e2a79_track_descriptions,
                R.array.Audioplayer_1587390563_83839e2a79_track_types).build();
    }

    void command(String action, int index)
    {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // An index below 0 leaves out the TRACK_INDEX extra, so PLAY then continues the current
        // track rather than choosing one; the idle afterwards lets posted work run before the test
        // asserts.
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        Android.idle();
    }

    @Test
    public void playsPausesStopsAndMovesThroughTheList()
    {
        service.setPlaylist(themes());
        command("PLAY", 1);
        // One PLAY gives Preparing, then the now-playing title, then Playing, in that order.
        assertEquals(Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"), broadcasts.actions());
        assertEquals("Preparing", broadcasts.received.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", broadcasts.received.get(2).getStringExtra(P + "extra.STATE"));
        assertEquals("Evening theme", broadcasts.received.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals("Evening theme", service.getTrackTitle());
        assertEquals(3000, service.getDuration());
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        // Seeking while paused moves the position to exactly 1200, and resuming continues from
        // there rather than from zero.
        service.seekTo(1200);
        Android.idle();
        assertEquals(1200, service.getPosition());
        command("PLAY", -1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 1200);

        command("NEXT", -1);
        assertEquals("Night theme", service.getTrackTitle());
        // Two PREVs from Night theme at index 2 go back through Evening theme to Morning theme at
        // index 0.
        command("PREV", -1);
        command("PREV", -1);
        assertEquals("Morning theme", service.getTrackTitle());
        command("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
    }

    /** The player reaches the end of the track. */
    void finishTrack() throws Exception
    {
        // Reads the private player field by reflection so its shadow can fire the completion
        // listener.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        shadowOf((MediaPlayer) player.get(service)).invokeCompletionListener();
        Android.idle();
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() throws Exception
    {
        Playlist playlist = themes();
        service.setPlaylist(playlist);
        // With the default repeat mode, finishing the last track stops playback instead of
        // wrapping.
        command("PLAY", 3);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays Night theme after it ends; switching to ALL_TRACKS then leads from 2
        // to 3 to 0, ending on Morning theme.
        command("PLAY", 2);
        finishTrack();
        assertEquals("Night theme", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        finishTrack();
        assertEquals("Morning theme", service.getTrackTitle());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, the index chosen when a track ends differs from the one just played.
        playlist.shuffle();
        int played = playlist.getCurrentIndex();
        finishTrack();
        assertTrue(playlist.getCurrentIndex() != played);
    }

    @Test
    public void playsFilesAndUrlsAndReportsWhatCannotBePlayed() throws Exception
    {
        File file = File.createTempFile("song", ".wav");
        Playlist playlist = new Playlist();
        playlist.id = "mixed";
        playlist.add(new AudioItem(file.getPath(), "A file", "", AudioItem.TYPE_FILE));
        playlist.add(new AudioItem("http://127.0.0.1:9/song.mp3", "A URL", "", AudioItem.TYPE_STREAM));
        playlist.add(new AudioItem("http://127.0.0.1:9/broken.mp3", "Broken", "", AudioItem.TYPE_STREAM));
        // Makes the player throw an IOException when given the broken URL. The service reports
        // this as error_unable_to_play filled with the track title, then stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/broken.mp3"), new java.io.IOException("unplayable"));
        service.setPlaylist(playlist);
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        command("PLAY", 1);
        assertTrue(service.isPlaying() && service.isStreaming());
        command("PLAY", 2);
        assertEquals(app.getString(R.string.error_unable_to_play, "Broken"),
                broadcasts.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playOfAnotherListLoadsItFirst() throws Exception
    {
        // Saves themes as themes.json and sends PLAY with that list's id and a PendingIntent for
        // its load. This service has been given no list, so it has to load themes before it can
        // play index 2, Night theme.
        new Playlist.PlaylistLoader(themes()).save(app, "themes.json");
        Intent load = Audioplayer_1587390563_83839e2a79_PlaylistManager.createLoadIntent(app, "themes.json");
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "themes")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        Android.runStartedServices();
        assertEquals("themes", service.getPlaylist().id);
        assertEquals("Night theme", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void runningServiceAdoptsAReloadedCopyOfItsList()
    {
        service.setPlaylist(themes());
        command("PLAY", 1);
        Playlist copy = themes();
        // A loaded list with the same id replaces the running one and keeps its current index, 1;
        // onPlaylistExpanded for a different id leaves the current list in place.
        AudioService.onPlaylistLoaded(copy);
        Android.idle();
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());

        Playlist other = themes();
        other.id = "other";
        AudioService.onPlaylistExpanded(other);
        Android.idle();
        assertSame(copy, service.getPlaylist());
    }
}
