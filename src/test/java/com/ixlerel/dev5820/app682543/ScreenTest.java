package com.ixlerel.dev5820.app682543;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Android hands the screen the services it binds. */
    static void provideServices()
    {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audioIntent = new Intent("com.ixlerel.dev5820.app682543.audio.action.START", null, app, AudioService.class);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new android.content.ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new android.content.ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
    }

    @Test
    public void screenOpensWithItsTracksAndIdleControls()
    {
        provideServices();
        Audioplayer_1587390563_83839e2a79 screen = Robolectric.setupActivity(Audioplayer_1587390563_83839e2a79.class);
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning theme", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Example radio", text(list.getChildAt(3), R.id.row_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

}
