/*
 * Volley error listener for submitComment. It keeps the activity, comment and rating, so the retry
 * view it shows resends exactly the same submission through RetrySubmitRunnable.
 */
package com.sytelor.app.charsoogh.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class SubmitErrorListener implements Response.ErrorListener {
    final CommentsActivity activity;
    final String comment;
    final int rating;

    SubmitErrorListener(CommentsActivity activity, String comment, int rating) {
        this.activity = activity;
        this.comment = comment;
        this.rating = rating;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.showErrorWithRetry(new RetrySubmitRunnable(this));
    }
}
