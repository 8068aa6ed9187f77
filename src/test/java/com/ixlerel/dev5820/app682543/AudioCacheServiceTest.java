/*
 * Exercises AudioCacheService under Robolectric. Each test builds the service with start, then
 * either delivers a command intent made by action or calls the service's methods directly. It lets
 * queued work run through the Android helper and checks item states, files on disk, foreground
 * status and the local broadcasts that Broadcasts records. Audio comes from a LocalServer, so a
 * test's URLs are only usable inside its try block. Later tests cover saving, loading and merging
 * cache maps, dropping items past the cache size, and the AudioCacheUpdater service, including
 * cancelling it mid-read and mid-write through a named pipe.
 */
package com.ixlerel.dev5820.app682543;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix shared by every action, extra and broadcast name; for example P +
     * "extra.FROM_URI" gives com.ixlerel.dev5820.app682543.extra.FROM_URI.
     */
    static final String P = "com.ixlerel.dev5820.app682543.";
    final Context app = RuntimeEnvironment.getApplication();
    final byte[] audio = "an audio file".getBytes();
    /**
     * Every controller that start creates is kept here so destroyServices tears it down after the
     * test; a test that destroys one early removes it from this list first, so it is not destroyed
     * twice.
     */
    final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    @After
    public void destroyServices()
    {
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
    }

    AudioCacheService start(Intent intent)
    {
        // create runs onCreate only; with a null intent no command is delivered, and the test then
        // drives the service through its public methods.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        // A non-null intent is delivered as a start command with flags 0 and start id 1, which is
        // why tests that later send a command by hand use start id 2.
        if (intent != null) controller.startCommand(0, 1);
        return controller.get();
    }

    Intent action(String action, String url)
    {
        // Builds an explicit intent for AudioCacheService, so "DOWNLOAD" becomes the action P +
        // "AudioCache.action.DOWNLOAD", with the URL in the FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    Broadcasts listen()
    {
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"};
        // Expands each suffix to its full broadcast name; Broadcasts.actions cuts names back to
        // the part after the last dot, so assertions compare plain words such as DOWNLOADED.
        for (int i = 0; i < actions.length; i++) actions[i] = P + "AudioCache.broadcast." + actions[i];
        return new Broadcasts(app, actions);
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws Exception
    {
        try (LocalServer server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", audio))
        {
            Broadcasts broadcasts = listen();
            String url = server.url("/song.mp3");
            // An immutable broadcast PendingIntent passed as the autoplay intent; the last
            // assertion checks that the service sent it, as the application's first broadcast,
            // once the download had finished.
            PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
            AudioCacheService service = start(action("DOWNLOAD", url)
                    .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
            // Right after the start command the item is only QUEUED and a foreground notification
            // is already shown, so the download itself happens during runStartedServices.
            assertEquals(CacheItem.State.QUEUED, service.getCacheItem(url).state);
            assertNotNull(shadowOf(service).getLastForegroundNotification());

            Android.runStartedServices();

            assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
            assertTrue(service.isFileCached(url));
            assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
            assertTrue(service.getCachePath(url).startsWith(app.getCacheDir().getPath()));
            List<String> actions = broadcasts.actions();
            assertTrue(actions.contains("DOWNLOADED"));
            List<String> states = new ArrayList<>();
            // Collects the STATUS extra of each STATUS_CHANGE in arrival order, so the assertion
            // below fixes the whole state sequence rather than just the final state.
            for (Intent intent : broadcasts.received)
                if (intent.getAction().endsWith("STATUS_CHANGE")) states.add(intent.getStringExtra(P + "extra.STATUS"));
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
            assertTrue(shadowOf(service).isForegroundStopped());
            assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        }
    }

    @Test
    public void cachedItemAnswersAlreadyInCacheAndOfflineDownloadIsRefused() throws Exception
    {
        try (LocalServer server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", audio)
                .serve("/next.mp3", 200, "audio/mpeg", audio))
        {
            String url = server.url("/song.mp3");
            AudioCacheService service = start(null);
            // Selects songs.dat and runs the queued work before the first download, so that
            // download is recorded in this cache.
            service.selectCache("songs.dat");
            Android.runStartedServices();
            assertTrue(service.startDownload(url, false, false, null));
            Android.runStartedServices();
            // Listening starts only after the first download has finished, so the broadcasts
            // checked below belong to the repeated request alone.
            Broadcasts broadcasts = listen();

            // Asking again for a cached URL still returns true but starts nothing: no start is
            // queued, only STATUS_CHANGE and ALREADY_IN_CACHE are broadcast, the item is left
            // READY and the foreground state is ended.
            assertTrue(service.startDownload(url, false, false, null));
            assertNull(Android.nextStarted());
            assertEquals("[STATUS_CHANGE, ALREADY_IN_CACHE]", broadcasts.actions().toString());
            assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
            assertTrue(shadowOf(service).isForegroundStopped());
            // the answer started no download, so the next download's end still saves the cache
            assertTrue(service.startDownload(server.url("/next.mp3"), false, false, null));
            Android.runStartedServices();
            assertTrue(broadcasts.actions().contains("SAVED"));
            assertTrue(shadowOf(service).isForegroundStopped());

            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, startDownload returns false, queues no start and does not
            // even add the URL as an item.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertFalse(service.startDownload(server.url("/other.mp3"), false, false, null));
            assertNull(Android.nextStarted());
            assertFalse(service.containsItem(server.url("/other.mp3")));
        }
    }

    @Test
    public void cancelEndsARunningDownloadAndLeavesOtherStates() throws Exception
    {
        // The test waits on requested before cancelling and counts release down only afterwards,
        // so the cancel lands while the /slow.mp3 download is still under way.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        try (LocalServer server = new LocalServer().serve("/done.mp3", 200, "audio/mpeg", audio).hold("/slow.mp3", requested, release, "audio/mpeg", audio))
        {
            AudioCacheService service = start(action("DOWNLOAD", server.url("/done.mp3")));
            Android.runStartedServices();
            // Cancelling a URL whose download already finished starts no further work.
            service.cancelDownload(server.url("/done.mp3"));
            assertNull(Android.nextStarted());

            String url = server.url("/slow.mp3");
            // downloadFile queues a start intent for FileDownloader; the test takes that intent,
            // builds the downloader itself and runs the intent on a worker thread so it can cancel
            // from this thread.
            service.downloadFile(url);
            Intent download = Android.nextStarted();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            Thread worker = Android.work(downloader, download);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            service.cancelDownload(url);
            // The cancel that cancelDownload queued is handed to the same running downloader as
            // start id 2; the server is released only after this, so the download cannot finish
            // before the cancel is seen.
            downloader.onStartCommand(Android.nextStarted(), 0, 2);
            release.countDown();
            worker.join(10000);
            // Idles so the downloader's broadcasts are delivered to the cache service before its
            // state is checked.
            Android.idle();

            assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(url).state);
            assertFalse(service.isFileCached(url));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        try (LocalServer server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", audio))
        {
            final String url = server.url("/song.mp3");
            final AudioCacheService service = start(action("DOWNLOAD", url));
            Android.runStartedServices();
            File file = new File(service.getCachePath(url));
            assertTrue(file.exists());
            final Broadcasts broadcasts = listen();

            // DELETE is sent as start id 2 because start already used 1; the delete completes
            // later, so the test idles until the DELETED broadcast arrives instead of checking at
            // once.
            service.onStartCommand(action("DELETE", url), 0, 2);
            Android.idleUntil(new Callable<Boolean>()
            {
                @Override
                public Boolean call()
                {
                    return broadcasts.actions().contains("DELETED");
                }
            });
            assertFalse(file.exists());
            // The item survives deletion of its file: it goes back to READY and no longer counts
            // as cached.
            assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
            assertFalse(service.isFileCached(url));
        }
    }

    @Test
    public void saveAndLoadRoundTripMergeAndRememberMissingFiles() throws Exception
    {
        AudioCacheService first = start(null);
        // an item set before any cache is selected is kept in the first one selected
        first.setItemState("http://127.0.0.1/early.mp3", CacheItem.State.READY);
        first.selectCache("round.dat");
        Android.runStartedServices();
        // Size 42 and the pinned flag are set in memory only; SAVE_CACHE writes them to round.dat
        // in the app's files folder, where getFileStreamPath looks.
        first.setItemSizeAndState("http://127.0.0.1/a.mp3", 42, CacheItem.State.DOWNLOADED);
        first.setItemFlag("http://127.0.0.1/a.mp3", true);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Android.runStartedServices();
        assertTrue(app.getFileStreamPath("round.dat").exists());

        controllers.remove(0).destroy();
        // With the first service destroyed and null registered under round.dat, the values checked
        // below have to come back through the saved file.
        AudioCacheService.registerCacheMap("round.dat", null);
        AudioCacheService second = start(null);
        second.selectCache("round.dat");
        Android.runStartedServices();
        CacheItem item = second.getCacheItem("http://127.0.0.1/a.mp3");
        assertEquals(42, item.size);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // The flag set with setItemFlag(true) is read back as pinned.
        assertTrue(item.pinned);
        assertTrue(second.containsItem("http://127.0.0.1/early.mp3"));

        // a file's items are merged into the current map, and the file goes
        AudioCacheMap other = new AudioCacheMap();
        other.setState("http://127.0.0.1/b.mp3", CacheItem.State.READY);
        // A separate map written straight to other.dat, with a fresh CancelSignal that this test
        // never cancels.
        other.save(app, "other.dat", new CancelSignal());
        second.loadCache("other.dat");
        Android.runStartedServices();
        assertTrue(second.containsItem("http://127.0.0.1/a.mp3"));
        assertTrue(second.containsItem("http://127.0.0.1/b.mp3"));
        // The merged file is removed after the merge itself, so the test idles until other.dat is
        // gone.
        Android.idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !app.getFileStreamPath("other.dat").exists();
            }
        });

        // a missing file is tried once
        second.loadCache("missing.dat");
        Android.runStartedServices();
        second.loadCache("missing.dat");
        assertNull(Android.nextStarted());
    }

    @Test
    public void pastCapacityTheOldestItemsFileIsDeleted() throws Exception
    {
        Broadcasts broadcasts = listen();
        AudioCacheService service = start(null);
        // old.mp3 is written into the cache folder and made the path of a DOWNLOADED item through
        // the map registered as evict.dat.
        File file = new File(app.getCacheDir(), "old.mp3");
        Files.write(file.toPath(), audio);
        service.selectCache("evict.dat");
        service.setItemState("http://127.0.0.1/old.mp3", CacheItem.State.DOWNLOADED);
        AudioCacheService.findCacheMap("evict.dat").setPath("http://127.0.0.1/old.mp3", file.getPath());
        // Adding getCacheSize READY items after old.mp3 pushes the map past its size. The oldest
        // entry is dropped and its file deleted, and the DELETED broadcast carries that file's
        // path in TO_PATH, while 0.mp3, the first item added after it, stays.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++)
            service.setItemState("http://127.0.0.1/" + i + ".mp3", CacheItem.State.READY);

        assertFalse(file.exists());
        assertFalse(service.containsItem("http://127.0.0.1/old.mp3"));
        assertTrue(service.containsItem("http://127.0.0.1/0.mp3"));
        assertEquals(file.getPath(), broadcasts.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void updaterRecordsDownloadsOfAnotherCache() throws Exception
    {
        // Listens only for the updater's SAVED and ERROR broadcasts; the ERROR caused first stays
        // in the list, which is why the later SAVED is read at index 1.
        Broadcasts updates = new Broadcasts(app, P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.ERROR");
        Intent missing = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "x.dat").putExtra(P + "extra.KEY", "http://127.0.0.1/x.mp3");
        // SET_DOWNLOADED for x.dat, a cache file that was never written, answers with ERROR alone.
        Android.handle(missing);
        assertEquals("[ERROR]", updates.actions().toString());

        try (LocalServer server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", audio)
                .serve("/gone.mp3", 404, "audio/mpeg", new byte[0]))
        {
            String url = server.url("/song.mp3");
            AudioCacheService service = start(null);
            service.selectCache("first.dat");
            Android.runStartedServices();
            // Two downloads are queued for first.dat, one of them answered with 404, and
            // second.dat is selected before they run, so their results have to reach first.dat
            // through the updater rather than the current map.
            service.downloadFile(url);
            service.downloadFile(server.url("/gone.mp3"));
            service.selectCache("second.dat");
            Broadcasts broadcasts = listen();
            Android.runStartedServices();

            assertEquals(P + "AudioCacheUpdater.broadcast.SAVED", updates.received.get(1).getAction());
            assertEquals("first.dat", updates.received.get(1).getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
            AudioCacheMap saved = new AudioCacheMap();
            // Reads first.dat back into a new map to show that the download was saved there.
            saved.load(app, "first.dat", new CancelSignal());
            assertEquals(CacheItem.State.DOWNLOADED, saved.getState(url));
            assertTrue(saved.isCached(url));
            assertTrue(broadcasts.actions().contains("DOWNLOADED"));
            // the failed download of the first cache is released too, so it may be asked for again
            assertTrue(shadowOf(service).isForegroundStopped());
            service.downloadFile(server.url("/gone.mp3"));
            assertNotNull(Android.nextStarted());
        }
    }

    @Test
    public void updaterCancelledWhileLoadingOrSavingReportsCancelled() throws Exception
    {
        // The cache file is a pipe, so the test decides when the updater's load and save go on.
        File file = app.getFileStreamPath("piped.dat");
        file.getParentFile().mkdirs();
        // mkfifo creates a named pipe. Opening it blocks until both a reader and a writer have it
        // open, and a write blocks once the pipe's buffer is full, which lets the test decide when
        // the updater goes on.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "piped.dat").putExtra(P + "extra.KEY", "http://127.0.0.1/x.mp3")
                .putExtra(P + "extra.PATH", "/x.mp3");
        Intent cancel = new Intent(P + "AudioCacheUpdater.action.CANCEL", null, app, AudioCacheUpdater.class);
        Broadcasts updates = new Broadcasts(app, P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.CANCELLED");
        // Builds about 300000 bytes of JSON, far more than a pipe holds, so neither the updater's
        // read nor its write of the file can finish until the test's side keeps pace.
        StringBuilder longPath = new StringBuilder();
        while (longPath.length() < 300000) longPath.append("/folder");
        byte[] content = ("{\"items\":[{\"key\":\"http://127.0.0.1/y.mp3\",\"path\":\"" + longPath + "\"}]}").getBytes();

        // cancelled while loading: nothing is written back
        ServiceController<AudioCacheUpdater> loading = Robolectric.buildService(AudioCacheUpdater.class).create();
        Thread worker = Android.work(loading.get(), set);
        // Opening for writing pairs with the updater's read; the cancel and destroy come before
        // any content is written, so the load is still waiting when it is cancelled.
        FileOutputStream out = new FileOutputStream(file);
        loading.get().onStartCommand(cancel, 0, 1);
        loading.destroy();
        out.write(content);
        out.close();
        worker.join(5000);
        assertEquals("[CANCELLED]", updates.actions().toString());

        // cancelled while saving: the save's end is still reported as cancelled
        ServiceController<AudioCacheUpdater> saving = Robolectric.buildService(AudioCacheUpdater.class).create();
        worker = Android.work(saving.get(), set);
        // This time the content is written in full, so the load completes. The save then cannot
        // get past opening and filling the pipe until the test reads it below, and the cancel
        // arrives while that write is stuck.
        out = new FileOutputStream(file);
        out.write(content);
        out.close();
        FileInputStream in = new FileInputStream(file);
        saving.get().onStartCommand(cancel, 0, 1);
        saving.destroy();
        // Draining the pipe lets the blocked save return so the worker can report.
        while (in.read(new byte[8192]) != -1) { }
        in.close();
        worker.join(5000);
        // A second CANCELLED, and no SAVED in either run.
        assertEquals("[CANCELLED, CANCELLED]", updates.actions().toString());
    }
}
