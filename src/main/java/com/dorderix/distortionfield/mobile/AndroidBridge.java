/*
 * Exposes a small native API to the page's JavaScript: checking and requesting the usage-stats
 * permission, listing the most-used launchable apps of the past week as a JSON string, and
 * starting an app by package name. getTopApps calls hasUsageAccess first and returns an empty list
 * when access is missing, so the page can call requestUsageAccess and ask again later. Each public
 * method catches every throwable and answers with false, nothing, or a fixed error JSON, so a
 * failure never reaches the page as an exception.
 */
package com.dorderix.distortionfield.mobile;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidBridge {
    /**
     * Seven days in milliseconds, 7*24*60*60*1000 = 604,800,000; getTopApps queries from now minus
     * this up to now.
     */
    private static final long USAGE_RANGE_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Upper bound on entries in the apps array; fewer are returned when not enough packages pass
     * the filters.
     */
    private static final int MAX_APPS = 12;

    private final Activity activity;
    private final WebView webView;

    public AndroidBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Reads the app-op mode for this app's own uid and package; only MODE_ALLOWED counts, so any
     * other mode, or any exception, gives false.
     */
    @JavascriptInterface
    public boolean hasUsageAccess() {
        try {
            AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                activity.getPackageName()
            );
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The settings screen reports nothing back; the page learns of a grant only by calling
     * hasUsageAccess or getTopApps again.
     */
    @JavascriptInterface
    public void requestUsageAccess() {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            activity.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public String getTopApps() {
        try {
            JSONObject result = new JSONObject();
            JSONArray apps = new JSONArray();

            boolean granted = hasUsageAccess();
            result.put("granted", granted);
            // Hard-coded to match USAGE_RANGE_MS.
            result.put("rangeDays", 7);

            // Without access the reply is {"granted":false,"rangeDays":7,"apps":[]}.
            if (!granted) {
                result.put("apps", apps);
                return result.toString();
            }

            UsageStatsManager usageStatsManager =
                (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            Map<String, UsageStats> statsByPackage =
                usageStatsManager.queryAndAggregateUsageStats(now - USAGE_RANGE_MS, now);

            PackageManager packageManager = activity.getPackageManager();
            Set<String> alreadyReported = new HashSet<String>();

            // Selection by repeated scan: each pass picks the unreported package with the largest
            // foreground time, so the passes yield a list sorted from most to least used, and the
            // loop stops early once no eligible package is left.
            for (int rank = 0; rank < MAX_APPS; rank++) {
                String bestPackage = null;
                UsageStats bestStats = null;

                for (Map.Entry<String, UsageStats> entry : statsByPackage.entrySet()) {
                    String packageName = entry.getKey();
                    if (alreadyReported.contains(packageName)) {
                        continue;
                    }
                    if (packageName.equals(activity.getPackageName())) {
                        continue;
                    }
                    // Skips any package whose name contains the substring launcher, so home-screen
                    // apps do not crowd the list.
                    if (packageName.contains("launcher")) {
                        continue;
                    }
                    // Packages without a launch intent could not be opened by launchApp, so they
                    // are left out.
                    if (packageManager.getLaunchIntentForPackage(packageName) == null) {
                        continue;
                    }

                    UsageStats candidate = entry.getValue();
                    // Strict comparison, so on equal foreground time the entry met first in the
                    // map's iteration keeps its place.
                    if (isMoreUsed(candidate, bestStats)) {
                        bestPackage = packageName;
                        bestStats = candidate;
                    }
                }

                if (bestPackage == null) {
                    break;
                }

                alreadyReported.add(bestPackage);

                JSONObject app = new JSONObject();
                app.put("packageName", bestPackage);
                // If this throws, for example for a package removed since the query, the outer
                // catch turns the whole reply into the error JSON.
                ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(bestPackage, 0);
                app.put("name", packageManager.getApplicationLabel(applicationInfo).toString());
                app.put("usageMs", bestStats.getTotalTimeInForeground());
                apps.put(app);
            }

            result.put("apps", apps);
            return result.toString();
        } catch (Throwable error) {
            // Reports granted as false even when access was granted, so the page handles any
            // failure like missing access.
            return "{\"granted\":false,\"apps\":[],\"error\":\"Usage history could not be read\"}";
        }
    }

    /**
     * Returns true once the start request is handed to the system; null, unknown or unlaunchable
     * packages and any exception give false.
     */
    @JavascriptInterface
    public boolean launchApp(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                return false;
            }
            // Starts the target in its own task rather than on top of this activity's task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launchIntent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null current best loses to any candidate, which seeds each selection pass.
     */
    private static boolean isMoreUsed(UsageStats candidate, UsageStats currentBest) {
        if (currentBest == null) {
            return true;
        }
        return candidate.getTotalTimeInForeground() > currentBest.getTotalTimeInForeground();
    }
}
