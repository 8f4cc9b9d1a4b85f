/*
 * Retry action used when the server's report status isn't "true": resends the same stored message
 * through reportPost.
 */
package com.sytelor.app.charsoogh.activity;

class ReportRetryOnFailure implements Runnable {
    final ReportSuccessListener listener;

    ReportRetryOnFailure(ReportSuccessListener successListener) {
        this.listener = successListener;
    }

    @Override
    public void run() {
        listener.advertise.reportPost(this.listener.message);
    }
}
