/*
 * Shows the page from the intent's "url" extra in a JavaScript-enabled WebView with a light or
 * dark theme, and keeps every link inside this view. Navigating to a URL that starts with the
 * "finishUrl" extra ends the activity with RESULT_OK. When "clearCookie" is set, a finished page
 * has the named cookies, or all of its cookies for "*", expired on both the bare domain and the
 * host, and then the activity closes.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

/**
 * Activity for viewing HTML documents.
 */
public class SimpleBrowserActivity extends Activity {

  protected WebView webView;
  private String finishUrl = null;
  private String clearCookie = null;
  private boolean darkTheme = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView so the layout is inflated
    // with it.
    darkTheme = getIntent().getBooleanExtra("isDarkTheme", false);
    if (darkTheme)
      setTheme(R.style.CustomHoloThemeDark);
    else
      setTheme(R.style.CustomHoloThemeLight);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browser);

    webView = findViewById(R.id.webkit);
    webView.resumeTimers();
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    
    webView.setWebViewClient(new PageClient());
    
    Intent intent = getIntent();
    if (intent != null) {
      String startUrl = intent.getStringExtra("url");
      finishUrl = intent.getStringExtra("finishUrl");
      clearCookie = intent.getStringExtra("clearCookie");
      
      if (startUrl != null) 
        webView.loadUrl(startUrl);
    } 
  }

  @Override
  protected void onPause() {
      super.onPause();
  }

  @Override
  protected void onResume() {
      super.onResume();
  }
  
  public class PageClient extends WebViewClient {
    /**
     * Finishes the activity with RESULT_OK once the finish URL is reached,
     * otherwise keeps loading the URL in this view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // This is a prefix match, so a URL that adds a query or path after finishUrl still finishes;
      // with no finishUrl extra, every URL is loaded in this view.
      if (url != null && finishUrl != null && url.startsWith(finishUrl)) {
        setResult(RESULT_OK);
        finish();
      } else {
        view.loadUrl(url);
      }
      return true;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      if (clearCookie == null)
        return;

      try {
        CookieManager cookieManager = CookieManager.getInstance();
        // "*" means clear every cookie the manager currently holds for this page's URL; a page
        // without cookies leaves none to clear.
        if ("*".equals(clearCookie)) {
          clearCookie = cookieManager.getCookie(url);
        }
        String[] cookies = clearCookie == null ? new String[0] : clearCookie.split(";");
        URI uri = new URI(url);
        String host = uri.getHost();
        String domain = host.startsWith("www.") ? host.substring(4) : host;
        for(String cookie : cookies) {
          // Each entry is cut at its first '=', so "sid=x;lang=en" expires the cookies named "sid"
          // and "lang".
          int ix = cookie.indexOf('=');
          if (ix > -1) {
            cookie = cookie.substring(0, ix);
          }
          
          // An empty value with an expiry date in the past makes the cookie manager drop the
          // cookie.
          cookieManager.setCookie(url, cookie + "=;path=/;domain=" + domain + ";expires=Sat, 01-Jan-2000 00:00:00 GMT");
          // A cookie set without a domain attribute is a separate, host-only entry.
          cookieManager.setCookie(url, cookie + "=;path=/;expires=Sat, 01-Jan-2000 00:00:00 GMT");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          cookieManager.flush();
        else
          CookieSyncManager.createInstance(SimpleBrowserActivity.this).sync();
        
        // An exception anywhere in this block skips finish(), so the activity stays open.
        finish();
      } catch (Exception ex) {
      }
    }
  }
}
