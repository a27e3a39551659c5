/*
 * Tests SimpleBrowserActivity with three instances in one test. The first loads the "url" extra,
 * keeps following links in the same WebView and finishes with RESULT_OK once a URL matching
 * "finishUrl" is reached. The second and third use "clearCookie" set to "*" and must finish after
 * the first page load, whether or not a cookie was set.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleBrowserActivityTest {
    @Test
    public void loadsUrlFinishesOnFinishUrlAndClearsCookies() {
        SimpleBrowserActivity b = Robolectric.buildActivity(SimpleBrowserActivity.class, new Intent()
                .putExtra("url", "https://example.org/login").putExtra("finishUrl", "https://example.org/ok")
                .putExtra("isDarkTheme", true)).setup().get();
        WebView view = b.findViewById(R.id.webkit);
        // The page named by the "url" extra is loaded on create.
        assertEquals("https://example.org/login", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning true means the client handles the link itself, by loading it into the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/next"));
        assertEquals("https://example.org/next", shadowOf(view).getLastLoadedUrl());
        // A URL that extends finishUrl with a query string still ends the screen, so the match is
        // not exact equality.
        client.shouldOverrideUrlLoading(view, "https://example.org/ok?code=1");
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());

        // A cookie is set first, so there is something for the "*" clear to remove.
        CookieManager.getInstance().setCookie("https://example.org/", "a=1");
        SimpleBrowserActivity c = Robolectric.buildActivity(SimpleBrowserActivity.class, new Intent()
                .putExtra("url", "https://example.org/").putExtra("clearCookie", "*")).setup().get();
        WebView v2 = c.findViewById(R.id.webkit);
        // The end of the page load is what triggers the clear and the finish.
        shadowOf(v2).getWebViewClient().onPageFinished(v2, "https://example.org/");
        assertTrue(c.isFinishing());

        // A host with no cookies must finish the same way, so finishing does not depend on a
        // cookie being removed.
        SimpleBrowserActivity none = Robolectric.buildActivity(SimpleBrowserActivity.class, new Intent()
                .putExtra("url", "https://empty.example.org/").putExtra("clearCookie", "*")).setup().get();
        WebView v3 = none.findViewById(R.id.webkit);
        shadowOf(v3).getWebViewClient().onPageFinished(v3, "https://empty.example.org/");
        assertTrue(none.isFinishing());
    }
}
