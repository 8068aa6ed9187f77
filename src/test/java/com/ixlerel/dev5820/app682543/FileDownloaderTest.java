/*
 * Tests FileDownloader on its own. Downloads run synchronously by calling onHandleIntent on the
 * test thread, cancels go through onStartCommand, and a Broadcasts records the downloader's five
 * broadcasts. Requests come from request, which always lists text/html as unacceptable and adds a
 * caller extra, so the test can see request extras copied into replies. LocalServer supplies
 * normal, HTML, 404 and held responses.
 */
package com.ixlerel.dev5820.app682543;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    static final String P = "com.ixlerel.dev5820.app682543.";
    /**
     * The bytes only need to come back unchanged; their content is never checked as audio.
     */
    final byte[] audio = "ID3 not really audio".getBytes();

    Broadcasts listen()
    {
        return new Broadcasts(RuntimeEnvironment.getApplication(), P + "FileDownloader.broadcast.DOWNLOADING",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADED",
                P + "FileDownloader.broadcast.ERROR", P + "FileDownloader.broadcast.CANCELLED");
    }

    Intent request(String url, File to)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null url or target leaves that extra out, which is how the invalid-parameter case is
        // built.
        if (url != null) intent.putExtra(P + "extra.FROM_URI", url);
        if (to != null) intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        intent.putExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new java.util.ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra("caller", "me");
        return intent;
    }

    File target() throws IOException
    {
        // Each call makes a new temporary folder, so targets from earlier requests never collide.
        return new File(Files.createTempDirectory("dl").toFile(), "track.mp3");
    }

    @Test
    public void downloadWritesFileAndBroadcastsWithRequestExtras() throws Exception
    {
        try (LocalServer server = new LocalServer().serve("/a.mp3", 200, "audio/mpeg", audio))
        {
            Broadcasts broadcasts = listen();
            File to = target();
            FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
            service.onHandleIntent(request(server.url("/a.mp3"), to));

            assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
            // The short body produces exactly one PROGRESS broadcast, whose TOTAL_BYTES equals the
            // body length.
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
            Intent done = broadcasts.last("DOWNLOADED");
            // The caller extra from the request comes back on DOWNLOADED, along with the absolute
            // target path.
            assertEquals("me", done.getStringExtra("caller"));
            assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
            assertEquals(audio.length, broadcasts.last("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));

            // a folder as the target gets the file named after the URL
            service.onHandleIntent(request(server.url("/a.mp3"), to.getParentFile()));
            assertEquals(new File(to.getParentFile(), "a.mp3").getAbsolutePath(), broadcasts.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
            assertArrayEquals(audio, Files.readAllBytes(new File(to.getParentFile(), "a.mp3").toPath()));
        }
    }

    @Test
    public void refusedMimeTypeAndHttpErrorBroadcastErrorWithMessage() throws Exception
    {
        // text/html with a charset parameter is still refused even though the list holds only
        // text/html; a 404 fails the same way, and in both cases no file is left at the target.
        try (LocalServer server = new LocalServer().serve("/page", 200, "text/html; charset=utf-8", audio)
                .serve("/missing", 404, "audio/mpeg", new byte[0]))
        {
            FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
            for (String path : new String[]{"/page", "/missing"})
            {
                // A fresh Broadcasts for each path keeps each iteration's list to its own request.
                Broadcasts broadcasts = listen();
                File to = target();
                service.onHandleIntent(request(server.url(path), to));
                assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.actions());
                assertNotNull(broadcasts.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
                assertFalse(to.exists());
            }
        }
    }

    @Test
    public void requestWithoutPathsBroadcastsInvalidParameters()
    {
        Broadcasts broadcasts = listen();
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Without a target the request fails before any DOWNLOADING, with the invalid-parameters
        // message.
        service.onHandleIntent(request("http://127.0.0.1:1/x", null));
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        assertEquals(service.getString(R.string.error_invalid_parameters),
                broadcasts.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelWithoutExtrasOrForAnotherUrlStartsNoDownload()
    {
        Broadcasts broadcasts = listen();
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // A CANCEL without extras is answered at once with CANCELLED.
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("CANCELLED"), broadcasts.actions());

        // a cancel for a URL that is not running is queued, and then handled as no download
        service.onHandleIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", "http://127.0.0.1:1/x"));
        // Handling that queued cancel adds no second broadcast.
        assertEquals(Arrays.asList("CANCELLED"), broadcasts.actions());
    }

    @Test
    public void cancelOfRunningUrlBroadcastsCancelled() throws Exception
    {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        try (LocalServer server = new LocalServer().hold("/slow", requested, release, "audio/mpeg", audio))
        {
            Broadcasts broadcasts = listen();
            FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
            String url = server.url("/slow");
            File to = target();
            // The download runs on a worker thread while the server holds its answer, so the
            // cancel below reaches onStartCommand mid-download.
            Thread worker = Android.work(service, request(url, to));
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
            cancel.putExtra(P + "extra.FROM_URI", url);
            service.onStartCommand(cancel, 0, 2);
            release.countDown();
            worker.join(10000);

            // The download ends as CANCELLED, never DOWNLOADED, and no file remains at the target.
            assertTrue(broadcasts.actions().contains("CANCELLED"));
            assertFalse(broadcasts.actions().contains("DOWNLOADED"));
            assertFalse(to.exists());
        }
    }
}
