/*
 * Retry action handed to the activity's error view; running it resends the payment request with
 * the arguments held by the failed call's PaymentErrorListener.
 */
package com.sytelor.app.charsoogh.activity;

class PaymentRetryRunnable implements Runnable {
    private final PaymentErrorListener listener;

    PaymentRetryRunnable(PaymentErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.requestPayment(listener.postId, listener.selectedCat, listener.isLadder, listener.isFeatured, listener.coupon);
    }
}
