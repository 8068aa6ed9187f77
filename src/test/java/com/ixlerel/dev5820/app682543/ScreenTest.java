/*
 * Drives the Audioplayer_1587390563_83839e2a79 screen under Robolectric, with real AudioService
 * and AudioCacheService instances handed to its bind calls. Before each test, media length is set
 * to 3000 ms and the services are provided; open then builds the activity and idles. Clicks and
 * menu picks are followed by deliver, which passes started intents to the audio service or the
 * intent services, so the screen has the results before the asserts run. Helpers lay out the
 * RecyclerView at a fixed size to get row views, read texts and menus, and wait for dialogs.
 * LocalServer serves the pages that give a stream's status.
 */
package com.ixlerel.dev5820.app682543;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    static final String P = "com.ixlerel.dev5820.app682543.";
    final Application app = RuntimeEnvironment.getApplication();
    AudioService audio;
    AudioCacheService cache;
    ActivityController<Audioplayer_1587390563_83839e2a79> controller;
    Audioplayer_1587390563_83839e2a79 screen;

    /** Android hands the screen the services it binds; returns them. */
    static Object[] provideServices()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The services are created but not started; the registrations below hand these instances
        // to the screen's bind calls.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The intent must match the one the screen binds with, START action included, for the
        // shadow to hand over this audio service.
        Intent audioIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        // Returned as an array so that LauncherTest can call this static method too; services()
        // casts the two back by position.
        return new Object[]{audio, cache};
    }

    @Before
    public void services()
    {
        // Set before the services exist, so media they prepare reports 3000 ms, shown as 0:03.
        Android.mediaLasts(3000);
        Object[] services = provideServices();
        audio = (AudioService) services[0];
        cache = (AudioCacheService) services[1];
    }

    void open()
    {
        controller = Robolectric.buildActivity(Audioplayer_1587390563_83839e2a79.class).setup();
        screen = controller.get();
        // Runs main-looper work posted during setup before the test looks at any view.
        Android.idle();
    }

    View row(int position)
    {
        // 1600 px is tall enough to lay out all four rows, so positions 0 to 3 have views; a
        // shorter list returns null for rows it can't fit.
        return list(1600).getLayoutManager().findViewByPosition(position);
    }

    RecyclerView list(int height)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows exist only after measure and layout, so each call lays the list out exactly 480
        // wide and height tall.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String text(int id)
    {
        // Searches the whole decor view, so views in the toolbar and controls are found as well as
        // those in the content.
        return text(screen.getWindow().getDecorView(), id);
    }

    int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    /** Android starts the services the screen asked for: the bound audio service, and intent services. */
    void deliver() throws Exception
    {
        Android.idle();
        Intent intent;
        // nextStarted is called again on each pass, so an intent started while another is handled
        // is picked up by the same loop.
        while ((intent = Android.nextStarted()) != null)
        {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
            {
                // The audio service is driven through onStartCommand, then idled so its state
                // changes reach the screen.
                audio.onStartCommand(intent, 0, 1);
                Android.idle();
            }
            else if (IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName())))
            {
                Android.handle(intent);
            }
        }
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        deliver();
    }

    Menu optionsMenu()
    {
        // A fresh menu is filled on each call, so onPrepareOptionsMenu sets its checked items from
        // the screen's current state.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void screenOpensWithItsTracksAndIdleControls()
    {
        open();
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle().toString());
        // Four rows: the screen's bundled playlist, with the live radio last.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning theme", text(row(0), R.id.row_title));
        assertEquals("Example radio", text(row(3), R.id.row_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals("No track", text(R.id.track_title));
        // While idle the current time view keeps changing its visibility, so after 500 ms of
        // looper time it must differ.
        int before = visibility(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, visibility(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() throws Exception
    {
        open();
        row(1).performClick();
        deliver();
        assertEquals("Evening theme", text(R.id.track_title));
        // The 3000 ms media is shown as 0:03 and becomes the seek bar's maximum.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        // Waits until the time view is hidden, so the check after pausing shows that pausing made
        // it visible again.
        while (visibility(R.id.time_current) == View.VISIBLE)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // The user drags to 1000 ms; fromUser true makes the screen seek the service, and the
        // clock shows 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Android.idle();
        assertEquals(1000, audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // frames drawn after the progress tick would move the clock on past it
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After a second of playing, the progress has passed 1000 and equals the service position
        // exactly.
        assertTrue(seekBar.getProgress() > 1000);
        assertEquals(audio.getPosition(), seekBar.getProgress());
        ShadowChoreographer.setPaused(false);
        // Runs one frame delay, so frames held back while paused are drawn before going on.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        // Next and prev move between rows 1 and 2, Evening and Night theme.
        click(R.id.next);
        assertEquals("Night theme", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening theme", text(R.id.track_title));

        // Stop is an options item; it leaves the service Stopped, resets the clock to 0:00 and
        // shows play.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // the service plays another list: next only moves the screen's marked row
        Playlist other = new Playlist();
        other.id = "other";
        audio.setPlaylist(other);
        // Row 1 is still marked, since that was the last track the screen played.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        click(R.id.next);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        assertTrue(audio.getPlaylist() == other && !audio.hasTrack());
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKept() throws Exception
    {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The off filter is kept to check that turning shuffle off restores the same filter.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // Each tap on repeat moves off to single, single to all, and all back to off, giving these
        // toasts, icons and checked items in turn; all and off share one icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertTrue(optionsMenu().findItem(checked[i]).isChecked());
        }

        // Picking modes from the menu stores them in the AudioActivity preferences, and a new
        // screen must read them back.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Read with an empty default, so a missing key fails the assert.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", ""));
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        // The old activity goes through pause, stop and destroy before a new one is opened.
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheTrackOrTheAppsName() throws Exception
    {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With no current track, the share text uses the app's name.
        assertEquals("Listening to Audio Player", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        row(2).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With row 2 playing, the text is the track title followed by its file name.
        assertEquals("Listening to Night theme track3.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // the list shows rows 0 and 1 only; going to the current track brings row 2 into view
        int rowHeight = row(0).getHeight();
        // Two rows tall, so row 2 has no view until goto_current_track scrolls to it, and no toast
        // appears.
        assertNull(list(2 * rowHeight).getLayoutManager().findViewByPosition(2));
        // Clears the earlier no-current-track toast, so the null check below concerns this pick
        // only.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNotNull(list(2 * rowHeight).getLayoutManager().findViewByPosition(2));
        assertNull(ShadowToast.getLatestToast());
    }

    ContextMenuBuilder contextMenu(int position)
    {
        // Builds the menu a long press would show, through the row's own createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    static MenuItem item(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            // Matches the shown title and returns the first match, or null when the entry is
            // absent, which tests use to show an entry is missing.
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        return null;
    }

    void select(int position, String title) throws Exception
    {
        // The pick is followed by deliver, so any service work it starts is finished before the
        // asserts.
        screen.onContextItemSelected(item(contextMenu(position), title));
        deliver();
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    Dialog infoDialog() throws Exception
    {
        // Idles until the progress dialog has been replaced by a showing dialog with a title_text
        // view.
        Android.idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                        && dialog.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The user closes the info dialog. Robolectric's showDialog prepares a managed dialog only when
     * it creates it, where Android prepares it on every show, so the test removes it as well.
     */
    void close(Dialog dialog)
    {
        dialog.dismiss();
        screen.removeDialog(Audioplayer_1587390563_83839e2a79.METADATA_DIALOG);
    }

    static String shown(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as null, so asserts can check that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackInfoShowsItsMetadataAndSurvivesTurning() throws Exception
    {
        // Asset descriptors become keys of the form asset@offset, so metadata can be attached to
        // one asset by its start offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
        {
            @Override
            public String toString(FileDescriptor fd, long offset)
            {
                return "asset@" + offset;
            }
        });
        // Opened only to learn track1's start offset, then closed.
        android.content.res.AssetFileDescriptor fd = app.getAssets().openFd("Audioplayer_1587390563_83839e2a79/playlist_1/track1.wav");
        long offset = fd.getStartOffset();
        fd.close();
        DataSource track1 = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Themes");
        open();
        row(0).performClick();
        deliver();

        ContextMenuBuilder menu = contextMenu(0);
        assertEquals("Morning theme", menu.getHeaderTitle().toString());
        screen.onContextItemSelected(item(menu, "Track info"));
        // Track info first shows a progress dialog; the info dialog follows it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = infoDialog();
        assertEquals("Morning theme", shown(dialog, R.id.title_text));
        assertEquals("Ann", shown(dialog, R.id.artist_text));
        assertEquals("Themes", shown(dialog, R.id.album_text));
        // A bundled file has no year or shoutcast data, so those fields stay hidden.
        assertNull(shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("A short spoken morning theme.", shown(dialog, R.id.description_text));

        // Recreating the activity must restore the info dialog, leave pendingItem null and keep
        // the playing track's title.
        controller.recreate();
        screen = controller.get();
        Android.idle();
        assertNull(screen.pendingItem);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Ann", shown(restored, R.id.artist_text));
        assertEquals("Morning theme", text(R.id.track_title));

        // turned while the info is fetched, as an expandable list is still being expanded
        close(restored);
        screen.onContextItemSelected(item(contextMenu(0), "Track info"));
        // The status is written straight into the preferences the screen's manager uses.
        app.getSharedPreferences(P + "Audioplayer_1587390563_83839e2a79.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        screen = controller.get();
        // Android prepares the restored progress dialog again, here before the list has loaded
        screen.onPrepareDialog(Audioplayer_1587390563_83839e2a79.GET_TRACK_INFO_DIALOG, ShadowDialog.getLatestDialog());
        assertEquals("Morning theme", shown(infoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPageOrFallsBackOnce() throws Exception
    {
        // Counts requests to the bad server: across two openings its page must be fetched only
        // once.
        final AtomicInteger badRequests = new AtomicInteger();
        try (LocalServer server = new LocalServer().handle("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // The icy-name header gives the station name, shown below the title after two line
                // separators.
                exchange.getResponseHeaders().set("icy-name", "Local Radio");
                // The asserts read 5 as listeners, 4 as unique, 9 as peak, 100 as maximum and 128
                // as bitrate in kbps.
                LocalServer.send(exchange, 200, "text/html", "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes());
            }
        }))
        {
            // Not in the try-with-resources, so it is closed by hand at the end.
            LocalServer bad = new LocalServer().handle("/7.html", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    badRequests.incrementAndGet();
                    LocalServer.send(exchange, 200, "text/html", "not a status line".getBytes());
                }
            });
            // the service already holds this screen's list, with streams on this machine; the screen adopts it
            Playlist playlist = new Playlist();
            // The id equals the screen's class name, which is how this list is matched as the
            // screen's own.
            playlist.id = Audioplayer_1587390563_83839e2a79.class.getName();
            playlist.add(new AudioItem(server.url("/stream"), "Good radio", "Plays well", AudioItem.TYPE_LIVE));
            playlist.add(new AudioItem(bad.url("/stream"), "Bad radio", "Says nothing", AudioItem.TYPE_LIVE));
            audio.setPlaylist(playlist);
            open();

            select(0, "Track info");
            Dialog dialog = infoDialog();
            assertEquals("Good radio" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Local Radio",
                    shown(dialog, R.id.title_text));
            String status = shown(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 5 (4 unique)")
                    && status.contains("Peak listeners: 9") && status.contains("Maximum listeners: 100") && status.contains("Bitrate: 128 kbps"));
            close(dialog);

            // Twice: the fallback must look the same both times while the server is asked only
            // once.
            for (int i = 0; i < 2; i++)
            {
                select(1, "Track info");
                dialog = infoDialog();
                assertEquals("Bad radio", shown(dialog, R.id.title_text));
                assertEquals("Says nothing", shown(dialog, R.id.description_text));
                assertNull(shown(dialog, R.id.shoutcast_text));
                assertNull(shown(dialog, R.id.artist_text));
                close(dialog);
            }
            assertEquals(1, badRequests.get());
            bad.close();
        }
    }

    /**
     * Reads to the end in 8 KB chunks and then closes the stream.
     */
    static byte[] readAll(java.io.InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
        in.close();
        return bytes.toByteArray();
    }

    void allowWriteSettings(boolean allowed)
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies writing system settings, so the screen has to ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackBecomesTheDefaultSoundWithPermission() throws Exception
    {
        allowWriteSettings(true);
        // Storage permission is granted to both the application and the activity, with storage
        // mounted, so the track can be written where the new default URI points.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        // Rows 0 to 2 become ringtone, notification and alarm sound, and each default URI must
        // read back the same bytes as track1 to track3.wav.
        for (int i = 0; i < 3; i++)
        {
            select(i, entries[i]);
            android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            byte[] expected = readAll(app.getAssets().open("Audioplayer_1587390563_83839e2a79/playlist_1/track" + (i + 1) + ".wav"));
            assertArrayEquals(expected, readAll(app.getContentResolver().openInputStream(uri)));
        }

        // Row 3 is the live stream, which is refused with a toast.
        select(3, "Set as notification sound");
        assertEquals("A live stream can't be used as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheConfirmLeadsToSystemSettings() throws Exception
    {
        allowWriteSettings(false);
        open();

        select(0, "Set as alarm sound");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without WRITE_SETTINGS a confirm dialog appears; its positive button opens the system
        // page for this package.
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Android.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixlerel.dev5820.app682543", settings.getDataString());
    }

    @Test
    public void ringtoneIsNotOfferedWithoutTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE removes the ringtone entry while the other entries stay.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        ContextMenu menu = contextMenu(0);
        assertNull(item(menu, "Set as ringtone"));
        assertTrue(item(menu, "Set as notification sound") != null && item(menu, "Share") != null);
    }

    @Test
    public void contextMenuSharesTheTrack() throws Exception
    {
        open();
        select(2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night theme track3.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheServiceIsBoundWhileStartedAndStatesAreSynced() throws Exception
    {
        // Track1 marked DOWNLOADED and track2 READY and flagged; once the screen has synced,
        // track1 must read NONE and track2 must not count as cached.
        AudioCacheMap map = new AudioCacheMap();
        map.setState("track1.wav", CacheItem.State.DOWNLOADED);
        map.setState("track2.wav", CacheItem.State.READY);
        map.setFlag("track2.wav", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        try
        {
            open();
            // Two bound connections, one to the audio service and one to the cache service.
            assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
            Android.idleUntil(new Callable<Boolean>()
            {
                @Override
                public Boolean call()
                {
                    return cache.getCacheItem("track1.wav").state == CacheItem.State.NONE && !cache.isFileCached("track2.wav");
                }
            });
            controller.pause().stop();
            // Pausing and stopping the screen unbinds both.
            assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        }
        finally
        {
            // Unregisters the map so no later test sees it, even if an assert failed.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }
}
