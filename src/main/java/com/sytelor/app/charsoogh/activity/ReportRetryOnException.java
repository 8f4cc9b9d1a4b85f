/*
 * Retry action used when the report response can't be parsed: resends the success listener's
 * stored message through reportPost.
 */
package com.sytelor.app.charsoogh.activity;

class ReportRetryOnException implements Runnable {
    final ReportSuccessListener listener;

    ReportRetryOnException(ReportSuccessListener successListener) {
        this.listener = successListener;
    }

    @Override
    public void run() {
        this.listener.advertise.reportPost(this.listener.message);
    }
}
