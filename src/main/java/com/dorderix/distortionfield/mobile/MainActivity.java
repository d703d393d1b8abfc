/*
 * Hosts the app's bundled web interface in a full-screen WebView, wires in AndroidBridge as the
 * JavaScript object Android, and sends outside links to other apps. onCreate builds the view and
 * falls back to a plain text message if that fails. onResume asks the page to refresh its app
 * list, and onDestroy tears the view down. Both lifecycle methods check webView for null, which it
 * stays when the WebView could not be created.
 */
package com.dorderix.distortionfield.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Null if creation in launchWebInterface threw before assignment, and again after onDestroy.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            launchWebInterface();
        } catch (Throwable error) {
            showStartupFallback(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Runs each time the activity returns to the foreground, such as after the user leaves
            // the usage-access settings screen; the && guard makes it a no-op when the page
            // defines no refreshPersonalApps.
            webView.evaluateJavascript("window.refreshPersonalApps&&window.refreshPersonalApps();", null);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Released before super.onDestroy, and the field is cleared so no later call touches
            // the destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void launchWebInterface() {
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // The bridge's @JavascriptInterface methods become callable from the page as
        // window.Android.
        webView.addJavascriptInterface(new AndroidBridge(this, webView), "Android");
        webView.setWebViewClient(new ExternalLinksClient(this));
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    private void showStartupFallback(Throwable error) {
        TextView fallback = new TextView(this);
        fallback.setText(
            "EXAMPLEUSER PROFILE\n\n" +
            "The app is installed, but Android could not start the phone's web-rendering component.\n\n" +
            "Enable or update Android System WebView or Google Chrome, then reopen this app."
        );
        fallback.setTextSize(18);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(48, 48, 48, 48);
        setContentView(fallback);
    }

    private static final class ExternalLinksClient extends WebViewClient {
        private final Activity activity;

        ExternalLinksClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null and bundled asset URLs stay inside the WebView; any other URL goes to whatever
            // app handles ACTION_VIEW, and if none can, returning false lets the WebView load it
            // itself.
            if (url == null || url.startsWith("file:///android_asset/")) {
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Throwable ignored) {
                return false;
            }
            return true;
        }
    }
}
