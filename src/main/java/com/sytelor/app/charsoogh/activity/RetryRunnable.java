/*
 * Retry action that calls loadPage again with the page and filters saved in its
 * RetryErrorListener.
 */
package com.sytelor.app.charsoogh.activity;

class RetryRunnable implements Runnable {

    final RetryErrorListener retryListener;

    RetryRunnable(RetryErrorListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void run() {
        retryListener.archive.loadPage(retryListener.page, retryListener.featured, retryListener.districtId,
                retryListener.hasThumb, retryListener.fieldsData);
    }
}
