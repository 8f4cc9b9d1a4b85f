/*
 * On a failed report request, clears the activity's status views and shows its retry prompt; the
 * retry, ReportRetryOnError, resends the message stored here.
 */
package com.sytelor.app.charsoogh.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ReportErrorListener implements Response.ErrorListener {
    final ActivitySingleAdvertise advertise;
    final String message;

    ReportErrorListener(ActivitySingleAdvertise activity, String msg) {
        this.advertise = activity;
        this.message = msg;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.advertise.hideStatusViews();
        this.advertise.showErrorWithRetry(new ReportRetryOnError(this));
    }
}
