/*
 * Resends the comment and rating held by a SubmitErrorListener, used after a Volley error on
 * submit.
 */
package com.sytelor.app.charsoogh.activity;

class RetrySubmitRunnable implements Runnable {
    final SubmitErrorListener listener;

    RetrySubmitRunnable(SubmitErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.submitComment(listener.comment, listener.rating);
    }
}
