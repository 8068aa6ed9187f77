/*
 * Checks the playlist manager intent services. One shared scenario runs against three manager
 * classes, each wrapped in a Manager that holds its service class, the action and broadcast prefix
 * built from its name, and its static accessors for the current playlist. The scenario records the
 * manager's five broadcasts and compares them in order. Intents are run through Android.handle,
 * and an AudioService is created alongside to check that it takes the expanded list. Further tests
 * cover failed loads, cancelling, and expanding remote M3U and PLS entries served by LocalServer.
 */
package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    static final String P = "com.ixlerel.dev5820.app682543.";
    /**
     * Extras use one prefix for all three managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    static final String X = P + "PlaylistManager.extra.";
    final Context app = RuntimeEnvironment.getApplication();

    /** One manager: its class, its action and broadcast prefix, and how its current playlist is set and read. */
    abstract static class Manager
    {
        final Class<? extends IntentService> type;
        final String prefix;

        Manager(Class<? extends IntentService> type, String prefix)
        {
            this.type = type;
            // E.g. Audioplayer_1587390563_83839e2a79 gives
            // com.ixlerel.dev5820.app682543.Audioplayer_1587390563_83839e2a79.PlaylistManager., to
            // which action. or broadcast. is appended.
            this.prefix = P + prefix + ".PlaylistManager.";
        }

        abstract void setCurrent(Playlist playlist);

        abstract Playlist current();

        abstract PlaylistStatus status(Context context);
    }

    static final Manager SCREEN = new Manager(Audioplayer_1587390563_83839e2a79_PlaylistManager.class, "Audioplayer_1587390563_83839e2a79")
    {
        void setCurrent(Playlist playlist) { Audioplayer_1587390563_83839e2a79_PlaylistManager.setCurrentPlaylist(playlist); }
        Playlist current() { return Audioplayer_1587390563_83839e2a79_PlaylistManager.getCurrentPlaylist(); }
        // readStatus takes a ContextWrapper, hence the cast; the Application passed in by the
        // tests is one.
        PlaylistStatus status(Context context) { return Audioplayer_1587390563_83839e2a79_PlaylistManager.readStatus((android.content.ContextWrapper) context); }
    };
    static final Manager OTHER = new Manager(PlaylistManager.class, "Audioplayer_1587388122_1cb81d7be1")
    {
        void setCurrent(Playlist playlist) { PlaylistManager.setCurrentPlaylist(playlist); }
        Playlist current() { return PlaylistManager.getCurrentPlaylist(); }
        PlaylistStatus status(Context context) { return PlaylistManager.readStatus((android.content.ContextWrapper) context); }
    };
    static final Manager THIRD = new Manager(Audioplayer_1587308969_7518cf48bc_PlaylistManager.class, "Audioplayer_1587308969_7518cf48bc")
    {
        void setCurrent(Playlist playlist) { Audioplayer_1587308969_7518cf48bc_PlaylistManager.setCurrentPlaylist(playlist); }
        Playlist current() { return Audioplayer_1587308969_7518cf48bc_PlaylistManager.getCurrentPlaylist(); }
        // This manager reads its status through getStatus rather than readStatus.
        PlaylistStatus status(Context context) { return Audioplayer_1587308969_7518cf48bc_PlaylistManager.getStatus((android.content.ContextWrapper) context); }
    };

    Broadcasts listen(Manager manager)
    {
        // The full broadcast names are registered, while the assertions compare the short names
        // such as PLAYLIST_SAVED as actions() returns them.
        return new Broadcasts(app, manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED", manager.prefix + "broadcast.ERROR");
    }

    Intent intent(Manager manager, String action)
    {
        // An explicit intent carrying the prefixed action, no data, and the manager class as
        // target.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    Intent expand(Manager manager, String filename)
    {
        // All four resource arrays come from the screen's own playlist whichever manager runs the
        // expand, and SAVE_AFTER_EXPANDING makes it write the result to filename.
        return intent(manager, "EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1587390563_83839e2a79_track_types)
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    Playlist base(String id)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The key names the asset folder of the bundled tracks; after loading, the test checks
        // that folder is kept.
        builder.key = "Audioplayer_1587390563_83839e2a79/playlist_1";
        builder.id = id;
        Playlist playlist = builder.build();
        // The title is set after build, and the expanded list must keep it.
        playlist.title = "Themes";
        return playlist;
    }

    void expandSaveAndLoad(Manager manager) throws Exception
    {
        Broadcasts broadcasts = listen(manager);
        // Created and bound, so it exists as the running audio service whose playlist the expand
        // has to replace.
        AudioService audio = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().bind().get();
        manager.setCurrent(base("themes"));
        audio.setPlaylist(manager.current());
        Android.handle(expand(manager, "themes.json"));
        // An expand with saving gives exactly these two broadcasts in this order and leaves the
        // status SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(PlaylistStatus.SAVED, manager.status(app));
        Playlist expanded = manager.current();
        // Four tracks come from the resource arrays; index 2 is the third, Night theme.
        assertEquals(4, expanded.size());
        assertEquals("Themes", expanded.title);
        assertEquals("Night theme", expanded.getItem(2).title);
        // the running audio service takes the expanded tracks
        assertSame(expanded, audio.getPlaylist());

        // The current playlist is cleared first, so the checks below show that LOAD itself rebuilt
        // it from the file.
        manager.setCurrent(null);
        Android.handle(intent(manager, "LOAD").putExtra(X + "FILENAME", "themes.json"));
        // Index 2, since the two earlier broadcasts are still in the record.
        assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(2));
        assertEquals("themes", broadcasts.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(manager.current().isEqualTo(expanded));
        // A successful load moves the status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, manager.status(app));

        // the bundled tracks are still found under the base playlist's asset folder
        assertEquals("Audioplayer_1587390563_83839e2a79/playlist_1", manager.current().folder);
        // Media now reports a length of 3000 ms, so the play command below can leave the service
        // playing.
        Android.mediaLasts(3000);
        audio.setPlaylist(manager.current());
        // PLAY with track index 0 is sent straight to onStartCommand, and idle then runs the
        // queued work before isPlaying is checked.
        audio.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        Android.idle();
        assertTrue(audio.isPlaying());
        audio.onDestroy();
    }

    @Test
    public void screenManagerExpandsSavesAndLoads() throws Exception
    {
        expandSaveAndLoad(SCREEN);
    }

    @Test
    public void otherManagersDoTheSameUnderTheirOwnNames() throws Exception
    {
        // Both managers run the whole scenario in one test and reuse the same file name,
        // themes.json.
        expandSaveAndLoad(OTHER);
        expandSaveAndLoad(THIRD);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception
    {
        Broadcasts broadcasts = listen(SCREEN);
        // The file is written directly through PlaylistLoader, without the service.
        new Playlist.PlaylistLoader(base("themes")).save(app, "old.json");
        // Sleeping 20 ms makes the file older than the 5 ms MAX_AGE_MILLISECS below, so that load
        // reports STALE.
        Thread.sleep(20);
        Android.handle(intent(SCREEN, "LOAD").putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 5L));
        Android.handle(intent(SCREEN, "LOAD").putExtra(X + "FILENAME", "missing.json"));
        // An empty file name gives ERROR with status ERROR_LOADING, while a missing file gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        Android.handle(intent(SCREEN, "LOAD").putExtra(X + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts.actions());
        assertEquals("STALE", broadcasts.received.get(0).getStringExtra(X + "STATUS"));
        assertEquals("NOT_FOUND", broadcasts.received.get(1).getStringExtra(X + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.received.get(2).getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception
    {
        Broadcasts broadcasts = listen(SCREEN);
        new Playlist.PlaylistLoader(base("themes")).save(app, "themes.json");
        SCREEN.setCurrent(base("themes"));
        Audioplayer_1587390563_83839e2a79_PlaylistManager service =
                Robolectric.buildIntentService(Audioplayer_1587390563_83839e2a79_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand before the two requests run directly through
        // onHandleIntent, so both see the cancel and end in ERROR broadcasts.
        service.onStartCommand(intent(SCREEN, "CANCEL"), 0, 1);
        service.onHandleIntent(intent(SCREEN, "LOAD").putExtra(X + "FILENAME", "themes.json"));
        service.onHandleIntent(expand(SCREEN, "themes.json"));
        // Only the first two broadcasts are checked; their statuses tell which operation was
        // cancelled.
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions().subList(0, 2));
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(0).getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(1).getStringExtra(X + "STATUS"));
    }

    @Test
    public void playlistEntriesExpandIntoTheirTracks() throws Exception
    {
        // EXTINF length -1 marks a live entry and 120 a track of fixed length, as the checks on
        // items 0 and 1 expect.
        String m3u = "#EXTM3U\n#EXTINF:-1,Radio one\nhttp://127.0.0.1:9/one\n#EXTINF:120,Song\nhttp://127.0.0.1:9/song.mp3\n";
        // The single PLS entry has Length1=-1, which the test expects to come out live.
        String pls = "[playlist]\nFile1=http://127.0.0.1:9/two\nTitle1=Radio two\nLength1=-1\nNumberOfEntries=1\n";
        try (LocalServer server = new LocalServer().serve("/list.m3u", 200, "audio/x-mpegurl", m3u.getBytes())
                .serve("/list.pls", 200, "audio/x-scpls", pls.getBytes()))
        {
            // The arrays are parallel: urls, titles, descriptions, types. The M3U gives two items,
            // the asset one, the PLS one, and /gone.pls, unserved so the server answers 404, none:
            // 4 in total.
            Playlist playlist = new Playlist.PlaylistExpander("radio", "Radio")
                    .expand(new String[]{server.url("/list.m3u"), "track1.wav", server.url("/list.pls"), server.url("/gone.pls")},
                            new String[]{"M3U", "Asset", "PLS", "Gone"}, new String[]{"", "", "", ""},
                            new String[]{"playlist", "asset", "playlist", "playlist"})
                    .build();
            assertEquals(4, playlist.size());
            assertEquals("Radio one", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).streamType.isLive());
            assertEquals("http://127.0.0.1:9/song.mp3", playlist.getItem(1).url);
            assertTrue(!playlist.getItem(1).streamType.isLive());
            assertTrue(playlist.getItem(2).isAsset());
            assertEquals("Radio two", playlist.getItem(3).title);
            assertTrue(playlist.getItem(3).streamType.isLive());
        }
    }
}
