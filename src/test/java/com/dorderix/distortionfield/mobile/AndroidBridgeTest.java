/*
 * Drives the bridge object that MainActivity registers on its WebView under "Android", so each
 * test calls the same instance the page script would. Robolectric shadows stand in for the system
 * services the bridge reads: the app-op mode gates usage access, seeded usage stats supply
 * foreground times, and shadow package entries decide which packages count as launchable. Helpers
 * seed that state first, then the test reads the bridge's JSON or boolean results and any activity
 * it started.
 */
package com.dorderix.distortionfield.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** Runs the bridge as MainActivity hands it to the page, as its "Android" interface. */
@RunWith(RobolectricTestRunner.class)
public final class AndroidBridgeTest {
    private MainActivity activity;
    private AndroidBridge bridge;

    @Before
    public void startApp() {
        // setup() runs the activity through create, start and resume, so the WebView and its
        // registered interface already exist when the bridge is fetched.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) MainActivityTest.contentOf(activity);
        bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * The mode is keyed by this process's uid and the app's own package, matching the check
     * hasUsageAccess is expected to make for the running app.
     */
    private void setUsageAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * The bucket spans from one day ago to one minute ago, so it lies wholly inside the 7-day
     * window the bridge reports as rangeDays.
     */
    private void addUsage(String packageName, long foregroundMs) {
        long now = System.currentTimeMillis();
        shadowOf(activity.getSystemService(UsageStatsManager.class)).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 86_400_000L)
                .setLastTimeStamp(now - 60_000L).setTotalTimeInForeground(foregroundMs).build());
    }

    /**
     * Every installed package gets a label "Label of <package>", which the ranking test reads back
     * as "name"; only launchable ones also get an activity answering MAIN with the LAUNCHER
     * category.
     */
    private void install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void checksAndRequestsUsageAccess() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(bridge.hasUsageAccess());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(bridge.hasUsageAccess());

        bridge.requestUsageAccess();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Apps 1 to 13 get 1000 to 13000 ms; the top twelve must be app13 down to app2, so app1 at
     * 1000 ms is dropped by the cap.
     */
    @Test
    public void listsTopTwelveLaunchableAppsByForegroundTime() throws Exception {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        for (int i = 1; i <= 13; i++) {
            install("com.example.app" + i, true);
            addUsage("com.example.app" + i, i * 1000L);
        }
        // Each of these is used most, yet none may be listed.
        addUsage(activity.getPackageName(), 99_000L);
        // This package is launchable like the others, so its absence in the result rests on the
        // bridge, not on how it is installed here.
        install("com.example.launcher", true);
        addUsage("com.example.launcher", 99_000L);
        install("com.example.service", false);
        addUsage("com.example.service", 99_000L);

        JSONObject result = new JSONObject(bridge.getTopApps());
        assertTrue(result.getBoolean("granted"));
        assertEquals(7, result.getInt("rangeDays"));
        JSONArray apps = result.getJSONArray("apps");
        assertEquals(12, apps.length());
        // Rank 0 expects app13 with 13000 ms and rank 11 expects app2 with 2000 ms; any of the
        // three 99000 ms packages appearing would take rank 0 and fail the first check.
        for (int rank = 0; rank < 12; rank++) {
            JSONObject app = apps.getJSONObject(rank);
            String packageName = "com.example.app" + (13 - rank);
            assertEquals(packageName, app.getString("packageName"));
            assertEquals("Label of " + packageName, app.getString("name"));
            assertEquals((13 - rank) * 1000L, app.getLong("usageMs"));
        }
    }

    @Test
    public void listsNothingWithoutAccessAndFailsWhole() throws Exception {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        JSONObject denied = new JSONObject(bridge.getTopApps());
        assertFalse(denied.getBoolean("granted"));
        assertEquals(0, denied.getJSONArray("apps").length());

        // A launch intent for a package that is not installed: its application info can't be read,
        // and the error replaces the list even though a readable app already ranked first.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        install("com.example.app", true);
        addUsage("com.example.app", 3000L);
        // The resolve entry makes the ghost look launchable, yet no PackageInfo is installed for
        // it, so its label lookup fails.
        ResolveInfo ghost = new ResolveInfo();
        ghost.activityInfo = new ActivityInfo();
        ghost.activityInfo.packageName = "com.example.ghost";
        ghost.activityInfo.name = "com.example.ghost.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.ghost"), ghost);
        addUsage("com.example.ghost", 2000L);
        // The exact string also shows that granted is reported false on this failure even though
        // the access mode is allowed.
        assertEquals("{\"granted\":false,\"apps\":[],\"error\":\"Usage history could not be read\"}",
            bridge.getTopApps());
    }

    @Test
    public void launchesOnlyLaunchableApps() {
        // Both null and an unknown package return false.
        assertFalse(bridge.launchApp(null));
        assertFalse(bridge.launchApp("com.example.unknown"));

        install("com.example.app", true);
        assertTrue(bridge.launchApp("com.example.app"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.app", started.getComponent().getPackageName());
        // The new-task flag is expected on the started intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
