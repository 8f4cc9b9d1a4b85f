/*
 * Volley error handler for the payment request made by UpgradeActivity.requestPayment. It keeps
 * that call's five arguments, and on failure it hides the loading views and offers a retry that
 * repeats the same request.
 */
package com.sytelor.app.charsoogh.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PaymentErrorListener implements Response.ErrorListener {
    /**
     * The fields are package-visible because PaymentRetryRunnable reads them directly to rebuild
     * the call.
     */
    final UpgradeActivity activity;

    final String postId;

    final String selectedCat;

    final String isLadder;

    final String isFeatured;

    final String coupon;

    PaymentErrorListener(UpgradeActivity activity, String postId, String selectedCat, String isLadder, String isFeatured, String coupon) {
        this.activity = activity;
        this.postId = postId;
        this.selectedCat = selectedCat;
        this.isLadder = isLadder;
        this.isFeatured = isFeatured;
        this.coupon = coupon;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        activity.hideStatusViews();
        activity.showErrorWithRetry(new PaymentRetryRunnable(this));
    }
}
