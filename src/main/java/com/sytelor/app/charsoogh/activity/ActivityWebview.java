/*
 * Loads the url extra in a WebView with JavaScript, DOM storage, databases and geolocation enabled
 * and caching off, under a secure-payment toolbar title. The back key steps back through the page
 * history before it leaves the screen.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.CustomWebViewClient;

public class ActivityWebview extends ToolbarActivity {
    WebView webView;
    String url = "";

    void setupWebView() {

        showLoading();

        CustomWebViewClient cwv = new CustomWebViewClient();
        cwv.setContext(this);

        webView.setWebViewClient(cwv);
        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Every load goes to the network and ignores cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Geolocation data is kept in the app's private files directory.
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

        webView.loadUrl(url);
    }

    //handling back button event
    @Override
    public void onBackPressed() {
        if (this.webView != null) {
            if (this.webView.canGoBack()) { //if webView can go back
                //then it reverse one webpage
                this.webView.goBack();
            } else { //else use normal onBackPressed
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);

        // When the extra is missing, the exception is caught and url keeps its initial value.
        try {
            url = getIntent().getExtras().get("url").toString();
        } catch (Exception ex) {

        }

        setupToolbar(this, getString(R.string.secure_payment), "");
        hideSearchIcon();

        setupWebView();

    }
}
