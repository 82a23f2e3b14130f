/*
 * Drives DialApplicationDescription.startService through three stages against a shadowed package
 * manager. First the target package is not installed. Then it has a launcher activity. Last, it is
 * launched with a custom action while the platform settings name a details broadcast. Each stage
 * builds a fresh description through the app helper, then reads the shadow's started-activity
 * queue and broadcast list to check the launch intent, its DIAL parameter extra and the history
 * broadcast. The platform must be started before the first call, and tearDown stops it after the
 * test.
 */
package com.amazon.whisperlink.core.android.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.DialApplicationDescriptionParameters;
import com.amazon.whisperlink.services.WPServerTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialApplicationDescriptionTest {
    /**
     * Used both as the description's target package and as the package of the launcher component,
     * so the launcher lookup and the launched intent's package line up.
     */
    private static final String TARGET = "com.example.target";

    @After
    public void tearDown() {
        // Stops the platform started inside the test, so the next Robolectric test starts its own.
        PlatformCoreManager.stop();
    }

    /**
     * Builds a description for TARGET on the given context. With a null action the test shows it
     * resolves the package's launcher activity, and with a non-null one it launches that action on
     * the package.
     */
    private static DialApplicationDescription app(Application context, String action) {
        DialApplicationDescriptionParameters parameters = new DialApplicationDescriptionParameters();
        parameters.baseContext = context;
        parameters.targetPackage = TARGET;
        parameters.action = action;
        return new DialApplicationDescription(parameters);
    }

    @Test
    public void startServiceLaunchesTheTargetAndBroadcastsHistory() {
        Application context = RuntimeEnvironment.getApplication();
        // The feature flag is set before startPlatform, so the platform starts with Wi-Fi Direct
        // reported absent.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        WPServerTest.startPlatform();
        // not installed yet: nothing to launch
        app(context, null).startService("p1");
        // getNextStartedActivity returns null when nothing was launched, so an uninstalled target
        // is skipped without an exception.
        assertNull(shadowOf(context).getNextStartedActivity());

        ComponentName launcher = new ComponentName(TARGET, TARGET + ".Main");
        // A MAIN/LAUNCHER activity registered for TARGET is what makes the package launchable for
        // the next call.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The one-argument startService forwards its argument as the DIAL_PARAM extra, and with no
        // details settings yet no broadcast is sent.
        app(context, null).startService("p1");
        Intent launched = shadowOf(context).getNextStartedActivity();
        assertEquals(launcher, launched.getComponent());
        assertEquals("p1", launched.getStringExtra("com.amazon.extra.DIAL_PARAM"));
        assertEquals(0, shadowOf(context).getBroadcastIntents().size());

        // Setting the details action and category in the platform settings is what switches on the
        // history broadcast checked below.
        PlatformCoreManager.getPlatform().getSettings().edit()
                .putString(PlatformCoreManager.SETTING_DIAL_DETAILS_ACTION, "details")
                .putString(PlatformCoreManager.SETTING_DIAL_DETAILS_CATEGORY, "history").commit();
        // With an explicit action, the intent carries that action and TARGET as its package
        // instead of a launcher component, and the no-argument startService adds no DIAL_PARAM
        // extra.
        app(context, "custom").startService();
        launched = shadowOf(context).getNextStartedActivity();
        assertEquals("custom", launched.getAction());
        assertEquals(TARGET, launched.getPackage());
        assertNull(launched.getStringExtra("com.amazon.extra.DIAL_PARAM"));
        // Exactly one broadcast is sent. It is built from the two settings and names the launched
        // package in its DIAL_PACKAGE extra.
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("details", broadcasts.get(0).getAction());
        assertEquals(true, broadcasts.get(0).hasCategory("history"));
        assertEquals(TARGET, broadcasts.get(0).getStringExtra("com.amazon.extra.DIAL_PACKAGE"));
    }
}
