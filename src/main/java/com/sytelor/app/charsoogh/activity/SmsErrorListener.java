/*
 * Handles a failed verify request by showing the activity's retry view with a RetryVerifyRunnable
 * built from this listener, whose fields hold the phone, the code and the activity.
 */
package com.sytelor.app.charsoogh.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class SmsErrorListener implements Response.ErrorListener {
    final String phone;
    final String code;
    final ActivityVerifySms activity;

    SmsErrorListener(ActivityVerifySms activity, String phone, String code) {
        this.activity = activity;
        this.phone = phone;
        this.code = code;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        activity.showErrorWithRetry(
                new RetryVerifyRunnable(this));
    }
}
