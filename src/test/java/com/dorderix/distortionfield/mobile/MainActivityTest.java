/*
 * Starts MainActivity under Robolectric and checks what it shows: a WebView loading the bundled
 * index.html with the bridge attached, or a text view when WebView creation throws. It also checks
 * the script run on resume and how the WebViewClient splits local page loads from outside links.
 * contentOf is shared with AndroidBridgeTest to reach the view the activity placed as its content.
 */
package com.dorderix.distortionfield.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app in Robolectric, its Android host here. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /** Stands for a phone whose web-rendering component is missing. */
    @Implements(WebView.class)
    public static final class ShadowMissingWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new IllegalStateException("no WebView");
        }
    }

    static View contentOf(MainActivity activity) {
        // The first child of android.R.id.content is the view the activity set as its content,
        // either the WebView or the fallback text.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startsWithProfilePageAndBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) contentOf(activity);

        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof AndroidBridge);
        try (InputStream page = activity.getAssets().open("index.html")) {
            // read() returns -1 only on an empty stream, so this proves the asset holds at least
            // one byte.
            assertTrue(page.read() != -1);
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void showsTextWhenWebViewCannotBeCreated() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView fallback = (TextView) contentOf(activity);
        assertTrue(fallback.getText().toString().startsWith("EXAMPLEUSER PROFILE"));
    }

    @Test
    public void refreshesAppsOnReturn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // setup() ends in onResume, so this is the last script evaluated; the && guard keeps the
        // call from throwing if the page lacks the function.
        assertEquals("window.refreshPersonalApps&&window.refreshPersonalApps();",
            shadowOf((WebView) contentOf(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void opensOnlyOutsideLinksInTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) contentOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity started = shadowOf(activity);

        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html"));
        // A false return leaves the load to the WebView, and no activity may be started for the
        // local page or a null URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, (String) null));
        assertNull(started.getNextStartedActivity());

        // An outside https link returns true and is handed to the system as an ACTION_VIEW intent
        // carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        Intent intent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
    }
}
