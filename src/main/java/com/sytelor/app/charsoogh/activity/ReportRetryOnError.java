/*
 * Retry action for a report request that failed on the network: calls reportPost again with the
 * error listener's stored message.
 */
package com.sytelor.app.charsoogh.activity;

class ReportRetryOnError implements Runnable {
    final ReportErrorListener listener;

    ReportRetryOnError(ReportErrorListener errorListener) {
        this.listener = errorListener;
    }

    @Override
    public void run() {
        this.listener.advertise.reportPost(this.listener.message);
    }
}
