/*
 * Robolectric tests of two small screens. EmptyTranslucentActivity is expected to be finishing
 * right after setup. SimpleBrowserActivity is driven by intent extras: url or html, finishUrl,
 * fullScrn, openInBrowser and clearCookie. Browser tests build it with browser, take the
 * WebViewClient it installed through client, and call its callbacks by hand, then check what was
 * started, the result set and whether the screen finishes.
 */
package com.weldabex.utillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.taskutil.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SimpleBrowserActivity browser(Intent intent) {
        return Robolectric.buildActivity(SimpleBrowserActivity.class, intent).setup().get();
    }

    /**
     * The client comes from the WebView's shadow; Robolectric loads no pages, so tests call its
     * callbacks directly.
     */
    private static WebViewClient client(Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id)).getWebViewClient();
    }

    @Test
    public void emptyTranslucentActivityClosesOnResume() {
        assertTrue(Robolectric.buildActivity(EmptyTranslucentActivity.class).setup().get().isFinishing());
    }

    @Test
    public void browserLoadsUrlAndFinishesOnFinishUrl() {
        SimpleBrowserActivity b = browser(new Intent().putExtra("url", "https://example.org/start")
                .putExtra("finishUrl", "https://example.org/done").putExtra("fullScrn", true));
        WebView view = b.findViewById(IdRes.webView);
        assertEquals("https://example.org/start", shadowOf(view).getLastLoadedUrl());
        // fullScrn is expected to set the immersive-sticky system UI flag on the decor view.
        assertTrue((b.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // finishUrl followed by a query string still counts as reaching it, ending the screen with
        // RESULT_OK.
        client(b, IdRes.webView).shouldOverrideUrlLoading(view, "https://example.org/done?x=1");
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }

    @Test
    public void browserShowsHtmlAndRoutesLinks() {
        SimpleBrowserActivity b = browser(new Intent().putExtra("html", "<html><title>Ad</title><body>x</body></html>"));
        WebView view = b.findViewById(IdRes.webView);
        // HTML content goes through loadDataWithBaseURL rather than loadUrl.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(data.data.contains("<title>Ad</title>"));
        WebViewClient c = client(b, IdRes.webView);

        assertTrue(c.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.x.y"));
        assertEquals("market://details?id=com.x.y", shadowOf(b).getNextStartedActivity().getDataString());

        // An avars: link is reopened as https in the reader app's SpeakReferenceActivity.
        assertTrue(c.shouldOverrideUrlLoading(view, "avars://example.org/read"));
        Intent read = shadowOf(b).getNextStartedActivity();
        assertEquals("https://example.org/read", read.getDataString());
        assertEquals("com.weldabex.avar.SpeakReferenceActivity", read.getComponent().getClassName());
    }

    @Test
    public void browserOpensLinksOutsideWhenAsked() {
        SimpleBrowserActivity b = browser(new Intent().putExtra("url", "https://example.org/").putExtra("openInBrowser", true));
        WebView view = b.findViewById(IdRes.webView);
        // With openInBrowser, a link leaves through an ACTION_VIEW intent with the URL unchanged,
        // query included.
        assertTrue(client(b, IdRes.webView).shouldOverrideUrlLoading(view, "https://example.org/page?AvEv=Click"));
        Intent out = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page?AvEv=Click", out.getDataString());
    }

    @Test
    public void clearCookieExpiresNamedCookiesAndCloses() {
        CookieManager cookies = CookieManager.getInstance();
        // The cookie is set before the screen opens. After onPageFinished, the sid=1 value must be
        // gone and the screen must finish.
        cookies.setCookie("https://www.example.org/", "sid=1");
        SimpleBrowserActivity b = browser(new Intent().putExtra("url", "https://www.example.org/").putExtra("clearCookie", "sid"));
        WebView view = b.findViewById(IdRes.webView);
        client(b, IdRes.webView).onPageFinished(view, "https://www.example.org/");
        assertTrue(b.isFinishing());
        String left = cookies.getCookie("https://www.example.org/");
        // The message shows what cookies remain if the assert fails; null is accepted since
        // expiring the only cookie can leave none.
        assertTrue(left, left == null || !left.contains("sid=1"));

        // With "*" on a host that has no cookies, the screen is still expected to finish once the
        // page ends.
        SimpleBrowserActivity none = browser(new Intent().putExtra("url", "https://empty.example.org/").putExtra("clearCookie", "*"));
        client(none, IdRes.webView).onPageFinished(none.findViewById(IdRes.webView), "https://empty.example.org/");
        assertTrue(none.isFinishing());
    }
}
