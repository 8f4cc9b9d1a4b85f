/*
 * Handles the report request's response: clears the loading views, then reads the top-level
 * "status" field. A value of "true", in any letter case, shows a success toast and finishes the
 * activity. Any other value, or a response that isn't a JSON object with that field, offers a
 * retry that resends the same message.
 */
package com.sytelor.app.charsoogh.activity;

import android.widget.Toast;

import com.android.volley.Response;
import com.sytelor.app.android.R;

import org.json.JSONObject;

class ReportSuccessListener implements Response.Listener<String> {
    final ActivitySingleAdvertise advertise;
    final String message;

    ReportSuccessListener(ActivitySingleAdvertise activity, String msg) {
        this.advertise = activity;
        this.message = msg;
    }

    @Override
    public void onResponse(String response) {
        this.advertise.hideStatusViews();

        try {
            if (new JSONObject(response).get("status").toString().equalsIgnoreCase("true")) {
                Toast.makeText(this.advertise, this.advertise.getString(R.string.your_report_added_successfully), Toast.LENGTH_LONG).show();
                this.advertise.finish();
            } else {
                this.advertise.showErrorWithRetry(new ReportRetryOnFailure(this));
            }
        } catch (Exception e) {
            this.advertise.showErrorWithRetry(new ReportRetryOnException(this));
        }

    }
}
