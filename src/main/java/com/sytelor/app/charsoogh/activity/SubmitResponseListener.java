/*
 * Handles the server's reply to an insertComment request. A JSON object whose status is "false"
 * shows the retry view. Any other status shows a confirmation toast and closes CommentsActivity. A
 * reply that cannot be parsed, or that has no status key, also shows the retry view. Both retry
 * paths resend the stored comment and rating.
 */
package com.sytelor.app.charsoogh.activity;

import android.widget.Toast;

import com.android.volley.Response;
import com.sytelor.app.android.R;

import org.json.JSONObject;

class SubmitResponseListener implements Response.Listener<String> {
    final CommentsActivity activity;
    final String comment;
    final int rating;

    SubmitResponseListener(CommentsActivity activity, String comment, int rating) {
        this.activity = activity;
        this.comment = comment;
        this.rating = rating;
    }

    @Override
    public void onResponse(String response) {
        activity.hideStatusViews();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Status is compared as text, ignoring case, so a boolean false or "FALSE" means
            // failure, while "true" or any other value such as "0" counts as success.
            if (jsonObject.get("status").toString().equalsIgnoreCase("false"))
                activity.showErrorWithRetry(new RetryOnFailRunnable(this));
            else {
                Toast.makeText(activity, activity.getString(R.string.submit_comment_notice), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        } catch (Exception e) {
            activity.showErrorWithRetry(new RetryOnErrorRunnable(this));
        }
    }
}
