/*
 * Drives the loading indicators and link handling of whichever activity is set as context, picking
 * the action in each WebView callback by testing the context against three activity types. A page
 * start shows loading. A page finish hides it, and for ActivityWebview it also runs a script that
 * hides the site header, footer and sticky footer menu. setContext must be called before any load,
 * because with a null context every callback falls back to plain WebView behaviour.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivityFullWidthMapWeb;
import com.sytelor.app.charsoogh.activity.ActivityMapPickerWeb;
import com.sytelor.app.charsoogh.activity.ActivityWebview;

public class CustomWebViewClient extends WebViewClient {

    public Context context ;
    public void setContext(Context c){
        context=c;
    }
    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);
        if(context instanceof ActivityMapPickerWeb){
            ((ActivityMapPickerWeb) context).hideLoading();
        }
        if(context instanceof ActivityFullWidthMapWeb){
            ((ActivityFullWidthMapWeb) context).hideLoading();
        }
        if(context instanceof ActivityWebview){
            // The script runs inside the loaded page and sets display none on the first header
            // element, the first footer element and the first .footer-sticky-menu element.
            view.loadUrl("javascript:(function f() { var headerr = document.querySelector('header');var footerr = document.querySelector('footer');var footer_stickymenu = document.querySelector('.footer-sticky-menu');headerr.style.display = 'none'; footerr.style.display = 'none'; footer_stickymenu.style.display = 'none'; } )()");
            ((ActivityWebview) context).hideStatusViews() ;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if(context instanceof ActivityMapPickerWeb){
            ((ActivityMapPickerWeb) context).showLoading();
        }
        if(context instanceof ActivityFullWidthMapWeb){
            ((ActivityFullWidthMapWeb) context).showLoading();
        }
        if(context instanceof ActivityWebview){
            ((ActivityWebview) context).showLoading() ;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

    }
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling without calling super stops the load of any page that has a certificate
        // error.
        handler.cancel();
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself. Returning true tells it this
        // method has handled the link.
        if(context!=null) {
            if(context instanceof ActivityMapPickerWeb){
                ((ActivityMapPickerWeb) context).showLoading();
            }
            if(context instanceof ActivityFullWidthMapWeb){
                ((ActivityFullWidthMapWeb) context).showLoading();
            }
            if (context instanceof ActivityWebview) {

                // Both tests are plain substring checks on the whole URL. A link on DOMAIN with
                // "cart" anywhere in it, query included, is refused, and the view steps back to
                // the previous page.
                if (url.contains(context.getString(R.string.DOMAIN)) && url.contains("cart")) {
                    view.goBack();
                    return true;
                }

                // A URL counts as on-site when DOMAIN appears anywhere in it, so an external link
                // that carries the domain in a parameter stays in this view.
                if (!url.contains(context.getString(R.string.DOMAIN))) {
                    Intent toOtherWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Off-site links open in another app and this activity is closed; a link that
                    // no installed app handles is dropped and the page stays.
                    try {
                        context.startActivity(toOtherWebsite);
                    } catch (ActivityNotFoundException ex) {
                        return true;
                    }
                    ((ActivityWebview) context).finish();
                    return true;
                }
                ((ActivityWebview) context).showLoading();
                return false;
            }
        }
        return false;
    }
}
