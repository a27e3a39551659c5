/*
 * Shows a web page or supplied HTML in a WebView and acts on navigation: it can end the screen,
 * hand links to other apps, log analytics events or expire cookies. onCreate reads the intent
 * extras into the fields and loads the content. BrowserWebViewClient reads those fields on each
 * navigation and page load. PopupWebChromeClient nests windows that pages open as child WebViews,
 * and these use the same URL rules. onDestroy destroys those child WebViews first and then the
 * main one.
 */
package com.weldabex.utillib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.lifecycle.ActivityHooks;
import app.state.StateManager;
import app.taskutil.AppContext;
import app.taskutil.AppLog;
import app.taskutil.IdRes;
import app.taskutil.LayoutRes;
import app.taskutil.LocaleHelper;
import app.taskutil.StyleManager;

public class SimpleBrowserActivity extends Activity {
    protected WebView webView;
    /**
     * URL prefix that ends the screen with RESULT_OK once a navigation starts with it; null turns
     * the check off.
     */
    private String finishUrl = null;
    /**
     * Semicolon-separated cookie list, or "*" for every cookie of the loaded page, to expire once
     * a page finishes; null means nothing is cleared.
     */
    private String clearCookie = null;
    /**
     * When true, navigations that no branch above has handled go to an external viewer instead of
     * this WebView. An avar link ending in avld=0 also sets it, and shown code never resets it
     * afterwards.
     */
    private boolean openInBrowser = false;
    /**
     * Text of the supplied HTML's title element, sent as the AdId analytics parameter; stays null
     * when a url extra is loaded instead.
     */
    private String pageTitle = null;

    public class PopupWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Creates a child WebView inside the requesting view, so a page's popup window stays
            // within this screen.
            WebView newWebView = new WebView(SimpleBrowserActivity.this);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setSupportZoom(true);
            newWebView.getSettings().setBuiltInZoomControls(true);
            newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            newWebView.getSettings().setSupportMultipleWindows(true);
            newWebView.getSettings().setDomStorageEnabled(true);
            newWebView.setWebChromeClient(new PopupWebChromeClient());
            view.addView(newWebView);
            // The child is handed back through the transport message; sending it lets the WebView
            // load the new window's content into the child.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            // Each popup gets its own BrowserWebViewClient, so its navigations pass through the
            // same URL rules as the main view.
            newWebView.setWebViewClient(new BrowserWebViewClient());
            // true tells the WebView that a window was created.
            return true;
        }
    }

    public class BrowserWebViewClient extends WebViewClient {
        private void openInMarket(WebView view, String url) {
            try {
                int ind = url.indexOf('=');
                if (ind > 0) {
                    String appPkg = url.substring(ind + 1);
                    final String s = "market://details?id=";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s + appPkg));
                    int fl = intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK;
                    intent.setFlags(fl);
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
            } catch (Exception ex) {
                view.loadUrl(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs only when clearCookie is set. Each listed name is expired twice, with and
            // without a domain attribute. The screen finishes after the flush. Any exception is
            // logged, and the screen then stays open.
            if (clearCookie != null) {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // "*" is replaced by the page's cookie string, e.g. "a=1; b=2", whose names
                    // are used below; this replacement happens once. A page without cookies
                    // leaves none to clear.
                    if ("*".equals(clearCookie))
                        clearCookie = cookieManager.getCookie(url);
                    String[] cookies = clearCookie == null ? new String[0] : clearCookie.split(";");
                    String thisDomain = new URI(url).getHost();
                    if (thisDomain.startsWith("www."))
                        thisDomain = thisDomain.substring(4);
                    for(String cnm : cookies) {
                        // Only the name is kept: " b=2" becomes " b". The leading space from the
                        // split is kept.
                        int equal = cnm.indexOf('=');
                        if (equal > -1)
                            cnm = cnm.substring(0,equal);
                        // An empty value with an expiry date already past makes the cookie manager
                        // drop the cookie.
                        String s = cnm + "=" // name of cookie
                                + ";path=/" // when the cookie is active
                                + ";domain=" + thisDomain // domain of this cookie
                                + ";expires=Sat, 01-Jan-2000 00:00:00 GMT"; // date it is valid until
                        cookieManager.setCookie(url, s);
                        // A cookie set without a domain attribute is a separate, host-only entry.
                        cookieManager.setCookie(url, cnm + "=;path=/;expires=Sat, 01-Jan-2000 00:00:00 GMT");
                    }
                    // flush writes the expired cookies to storage before the screen closes.
                    cookieManager.flush();
                    SimpleBrowserActivity.this.finish();
                } catch (Exception ex) {
                    AppLog.error("Exception in SimpleBrowserActivity.onPageFinished(): ", ex);
                    ex.printStackTrace();
                }
            }
            super.onPageFinished(view, url);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !detail.didCrash()) {
                // Renderer was killed because the system ran out of memory.
                AppLog.error(new Exception("SimpleBrowserActivity: System killed the WebView rendering process " +
                        "to reclaim memory."));
            } else {
                // Renderer crashed because of an internal error.
                AppLog.error(new Exception("SimpleBrowserActivity: The WebView rendering process crashed."));
            }

            // The dead view must not be used again, so it is detached and destroyed when it has a
            // ViewGroup parent. The screen finishes in either case.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(view);
                view.destroy();
            }

            SimpleBrowserActivity.this.finish();
            return true; // handled, so the app is not killed
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Rules are tried in order: finishUrl prefix, direct store link, the nxad link,
            // avar/avars links, then store links hidden inside encoded URLs. Returning true keeps
            // the WebView from loading the URL; false lets it load.
            if (url == null)
                return false;

            if (SimpleBrowserActivity.this.finishUrl != null && url.startsWith(SimpleBrowserActivity.this.finishUrl)) {
                SimpleBrowserActivity.this.setResult(Activity.RESULT_OK);
                SimpleBrowserActivity.this.finish();
                return false;
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
                openInMarket(view, url);
                // Install clicks for one specific package are also logged, tagged with pageTitle.
                if (url.contains("id=io.meduza.meduza")) {
                    Bundle params = new Bundle();
                    params.putString("Version", AppContext.getVersionName());
                    params.putString("AdId", pageTitle);
                    FirebaseAnalytics.getInstance(AppContext.getAppContext2()).logEvent("HypAd_InstApp", params);
                }
                return true;
            } else if ("avar://nxad".equals(url)) {
                // The nxad flag is put on the launching intent, which is returned as result data
                // for the caller to read.
                SimpleBrowserActivity.this.getIntent().putExtra("nxad", true);
                SimpleBrowserActivity.this.setResult(Activity.RESULT_OK, SimpleBrowserActivity.this.getIntent());
                SimpleBrowserActivity.this.finish();
                return true;
            } else if (url.startsWith("avar://") ||url.startsWith("avars://")) {
                String snd = "http" + url.substring(4);
                Bundle params = new Bundle();
                params.putString("Version", AppContext.getVersionName());
                params.putString("AdId", pageTitle);
                FirebaseAnalytics.getInstance(AppContext.getAppContext2()).logEvent("HypAd_ReadMore", params);
                // Without avld=0, the link opens in a fixed activity of another package and this
                // screen closes.
                if (!snd.endsWith("avld=0")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(snd));
                    intent.setClassName("com.weldabex.avar", "com.weldabex.avar.SpeakReferenceActivity");

                    SimpleBrowserActivity.this.startActivity(intent);
                    SimpleBrowserActivity.this.finish();
                    return true;
                }
                url = snd.substring(0, snd.indexOf("avld=0") - 1);
                SimpleBrowserActivity.this.openInBrowser = true;
                // will open url below...
            } else {
                // Other URLs are decoded so that a store link carried as a percent-encoded
                // parameter can be found. For example, an encoded link ending in
                // details?id=pkg&x=1 is cut at the first '&' to ...details?id=pkg. If decoding
                // fails, the URL is used as is.
                String url2 = url;
                try {
                    url2 = URLDecoder.decode(url, "UTF-8");
                } catch (Exception ignored) {
                }
                int ind = url2.indexOf("https://play.google.com/store/apps/details?id=");
                if (ind > -1) {
                    String s = url2.substring(ind);
                    ind = s.indexOf('&');
                    if (ind > -1)
                        s = s.substring(0, ind);
                    openInMarket(view, s);
                    return true;
                }
            }

            // The URL goes to whatever app handles ACTION_VIEW for it, and an analytics event is
            // chosen from the URL.
            if (SimpleBrowserActivity.this.openInBrowser) {
                try {
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    SimpleBrowserActivity.this.startActivity(intent);

                    Bundle params = new Bundle();
                    params.putString("Version", AppContext.getVersionName());
                    if (url.startsWith("https://getkit.news/")) {
                        params.putString("AdId", pageTitle);
                        FirebaseAnalytics.getInstance(AppContext.getAppContext2()).logEvent("HypAd_KitLink", params);
                    } else {
                        // An AvEv parameter names the event. In ?a=1&AvEv=Click&b=2 the lazy match
                        // stops before the next '&', giving &AvEv=Click and the event HypAd_Click.
                        // Without a match, nothing is logged.
                        Pattern p = Pattern.compile("[?&]AvEv=.+?(?=(&|$))");
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            String matchb = m.group(0);
                            if (matchb != null) {
                                String avev = matchb.substring(matchb.indexOf('=') + 1);
                                String sEv = "HypAd_" + avev;
                                FirebaseAnalytics.getInstance(AppContext.getAppContext2()).logEvent(sEv, params);
                            }
                        }
                    }
                    return true;
                } catch (Exception e) {
                    // If starting the viewer or logging throws, false lets the WebView load the
                    // URL itself.
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-adjusted context is attached so that this screen's resources resolve in that
        // locale.
        super.attachBaseContext(LocaleHelper.applyLocale(base));
        ActivityHooks.attach(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflates with it.
        StyleManager.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        // When the app runs as one particular package and StateManager has no instance, this
        // screen instead starts that package's SpeakReferenceActivity and closes.
        if (StateManager.getInstance() == null && "com.weldabex.avar".equals(this.getApplicationContext().getPackageName())) {
            startActivity(Intent.makeMainActivity(new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakReferenceActivity")));
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("fullScrn", false)) {
            // Immersive sticky mode hides the status and navigation bars. The LAYOUT flags lay out
            // the content as if the bars were hidden, so it does not shift when the bars reappear.
            final int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

         }

        setContentView(LayoutRes.browser);
        webView = findViewById(IdRes.webView);
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = webView.getSettings();
        // A fixed mobile browser user agent is sent in place of the WebView's default.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Mobile Safari/537.36");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Multiple-window support plus automatic window opening lets page popups reach
        // PopupWebChromeClient.onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new PopupWebChromeClient());

        // load any passed URL from intent:
        if (intent != null) {
            String url = intent.getStringExtra("url");
            finishUrl = intent.getStringExtra("finishUrl");
            openInBrowser = intent.getBooleanExtra("openInBrowser", false);
            clearCookie = intent.getStringExtra("clearCookie");

            // A url extra takes priority, and html is read only when url is absent. With neither
            // extra, nothing is loaded.
            if (url != null) {
                webView.loadUrl(url);
            } else {
                String html = intent.getStringExtra("html");
                if (html != null) {
                    int intTitleStart = html.indexOf("<title>");
                    int intTitleEnd = html.indexOf("</title>");
                    // Example: "<html><title>Ad1</title>" gives a start of 6, moved past the
                    // seven-character tag to 13, and an end of 16, so pageTitle is "Ad1". The show
                    // event is logged only when a title is found this way.
                    if (intTitleStart > 0 && intTitleEnd > intTitleStart) {
                        intTitleStart += 7;
                        pageTitle = html.substring(intTitleStart, intTitleEnd);
                        final Bundle params = new Bundle();
                        params.putString("Version", AppContext.getVersionName());
                        params.putString("AdId", pageTitle);
                        FirebaseAnalytics.getInstance(AppContext.getAppContext2()).logEvent("HypAd_Show", params);
                    }
                    // With a null baseUrl, relative requests from the loaded page will fail.
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Windows that pages opened live inside the main view and go with it.
            for (int i = 0; i < webView.getChildCount(); i++)
                if (webView.getChildAt(i) instanceof WebView) ((WebView) webView.getChildAt(i)).destroy();
            // The view is detached from its parent before being destroyed.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        // Cleared so that later code sees null rather than a destroyed view.
        webView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
