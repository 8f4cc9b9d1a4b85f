/*
 * Handles a failed archive request while keeping the arguments of that one loadPage call. For page
 * 1 it shows the retry view, whose action repeats the same request; failures on later pages are
 * only logged.
 */
package com.sytelor.app.charsoogh.activity;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RetryErrorListener implements Response.ErrorListener {

    /**
     * Read by RetryRunnable to repeat the call.
     */
    final ActivityCatArchive archive;
    final int page;
    final boolean featured;
    final String districtId;
    final String hasThumb;
    final String fieldsData;

    RetryErrorListener(ActivityCatArchive activity, int page, boolean featured, String districtId, String hasThumb, String fieldsData) {
        archive = activity;
        this.page = page;
        this.featured = featured;
        this.districtId = districtId;
        this.hasThumb = hasThumb;
        this.fieldsData = fieldsData;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (page == 1 )
            archive.showErrorWithRetry(new RetryRunnable(this));
        Log.e("aaaa", error.toString());
    }
}
