/*
 * Tests the launcher activity under Robolectric, where MainActivity shows a list whose row 0 opens
 * the audio player screen and row 1 opens a store link. Each test starts from a new activity and
 * list. Store apps are faked by registering, in the shadow package manager, an activity with a
 * VIEW filter for one link scheme. The tests then check which link gets chosen: with and without a
 * matching store, on an Amazon device, and when another installer package is recorded.
 * openGooglePlay clicks row 1 and takes the next started intent, so each call uses up one started
 * activity.
 */
package com.ixlerel.dev5820.app682543;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    /**
     * Query part shared by the Play links; the tests put the market scheme or the Play web address
     * in front of it.
     */
    static final String LINK = "details?id=com.ixlerel.dev5820.app682543";

    /**
     * Field initializers run for each test instance, and JUnit makes a new instance for each test,
     * so no activity state carries over between tests.
     */
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    ListView list = (ListView) main.findViewById(R.id.list);

    /** An app of that package takes links of that scheme. */
    void installStore(String packageName, String scheme)
    {
        // The activity name is derived from the package, e.g. com.android.vending.Store, so each
        // package registers one store activity.
        ComponentName store = new ComponentName(packageName, packageName + ".Store");
        PackageManager pm = main.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(store, filter);
    }

    Intent openGooglePlay()
    {
        // Row 1 is the Google Play entry, as the first test asserts.
        list.performItemClick(null, 1, 1);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void audioPlayerEntryOpensTheScreenAndUpComesBack()
    {
        assertEquals("Audio Player", main.getSupportActionBar().getTitle().toString());
        assertEquals("Audio Player", list.getAdapter().getItem(0));
        assertEquals("Google Play", list.getAdapter().getItem(1));
        // Row 0 must start the audio player screen, checked by the component's class name.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Audioplayer_1587390563_83839e2a79.class.getName(), started.getComponent().getClassName());

        // The screen binds its audio and cache services during setup, so those bindings must be
        // registered before it is built.
        ScreenTest.provideServices();
        Audioplayer_1587390563_83839e2a79 screen = Robolectric.buildActivity(Audioplayer_1587390563_83839e2a79.class, started).setup().get();
        // Pressing Up (android.R.id.home) must start MainActivity again.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googlePlayOpensTheMarketLinkOrItsWebAddress()
    {
        // With no app taking market links the web address is expected; once one is installed, the
        // same click gives the market link.
        assertEquals("http://play.google.com/store/apps/" + LINK, openGooglePlay().getDataString());
        installStore("com.android.vending", "market");
        assertEquals("market://" + LINK, openGooglePlay().getDataString());
    }

    @Test
    public void amazonDeviceOpensAmazonsLink()
    {
        // On an Amazon device the Amazon links are expected instead, the web one first and then
        // the amzn link once that store is installed; neither case may show a toast.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/com.ixlerel.dev5820.app682543", openGooglePlay().getDataString());
        installStore("com.amazon.venezia", "amzn");
        assertEquals("amzn://apps/com.ixlerel.dev5820.app682543", openGooglePlay().getDataString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void appFromAnotherStoreOpensThatStoresLink()
    {
        installStore("com.android.vending", "market");
        installStore("org.other.store", "market");
        // Both apps accept market links; recording org.other.store as this app's installer must
        // make the intent target that package explicitly.
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "org.other.store");
        Intent opened = openGooglePlay();
        assertEquals("market://details?id=com.ixlerel.dev5820.app682543", opened.getDataString());
        assertEquals("org.other.store", opened.getPackage());
    }
}
