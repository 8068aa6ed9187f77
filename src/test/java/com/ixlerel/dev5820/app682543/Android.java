package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays Android's part for the tests: runs the intent services the app started, delivers what is queued. */
final class Android
{
    private Android()
    {
    }

    /** Every media source the players open is found and lasts this long. */
    static void mediaLasts(final int millis)
    {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(millis, 0);
            }
        });
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as background work finishes. */
    static void idleUntil(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The next service intent the app started, or null. */
    static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs an intent service on the intent, as Android's worker thread would, and delivers its broadcasts. */
    static void handle(Intent intent) throws Exception
    {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        onHandleIntent(Robolectric.buildIntentService(type, intent).create().get(), intent);
        idle();
    }

    static void onHandleIntent(IntentService service, Intent intent) throws ReflectiveOperationException
    {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the service on the intent on a thread of its own, as Android's worker thread would. */
    static Thread work(final IntentService service, final Intent intent)
    {
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onHandleIntent(service, intent);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
        return worker;
    }

    /** Runs every intent service started so far, and those they start in turn. */
    static void runStartedServices() throws Exception
    {
        idle();
        Intent intent;
        while ((intent = nextStarted()) != null)
        {
            handle(intent);
        }
    }
}
