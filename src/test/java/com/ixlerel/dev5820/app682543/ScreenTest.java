package com.ixlerel.dev5820.app682543;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audioIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        return new Object[]{audio, cache};
    }

    @Before
    public void services()
    {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        Object[] services = provideServices();
        audio = (AudioService) services[0];
        cache = (AudioCacheService) services[1];
    }

    void open()
    {
        controller = Robolectric.buildActivity(Audioplayer_1587390563_83839e2a79.class).setup();
        screen = controller.get();
        Android.idle();
    }

    View row(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String text(int id)
    {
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
        while ((intent = Android.nextStarted()) != null)
        {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
            {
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
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning theme", text(row(0), R.id.row_title));
        assertEquals("Example radio", text(row(3), R.id.row_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals("No track", text(R.id.track_title));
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
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Android.idle();
        assertEquals(1000, audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 1000);
        assertEquals(audio.getPosition(), seekBar.getProgress());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Night theme", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening theme", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // the service plays another list: next only moves the screen's marked row
        Playlist other = new Playlist();
        other.id = "other";
        audio.setPlaylist(other);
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
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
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

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", ""));
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));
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
        assertEquals("Listening to Audio Player", share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning theme track1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
