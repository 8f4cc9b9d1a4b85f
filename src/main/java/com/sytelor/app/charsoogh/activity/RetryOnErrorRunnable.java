/*
 * Resends the comment and rating held by a SubmitResponseListener, used when the submit reply
 * cannot be parsed.
 */
package com.sytelor.app.charsoogh.activity;

class RetryOnErrorRunnable implements Runnable {
    final SubmitResponseListener listener;

    RetryOnErrorRunnable(SubmitResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.submitComment(listener.comment, listener.rating);
    }
}
