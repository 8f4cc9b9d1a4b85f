package com.sytelor.app.charsoogh.activity;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error handler for loadAds. It shows the activity's retry view bound to the same city and logs
 * the error.
 */
class RetryErrorListener implements Response.ErrorListener {
    private final MyAdsActivity activity;
    private final String city;

    RetryErrorListener(MyAdsActivity activity, String city) {
        this.activity = activity;
        this.city = city;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.showErrorWithRetry(new RetryRunnable(activity, city));
        Log.e("aaaa", error.toString());
    }
}
