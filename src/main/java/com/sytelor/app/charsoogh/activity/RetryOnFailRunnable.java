/*
 * Resends the comment and rating held by a SubmitResponseListener, used when the server answers
 * with status false.
 */
package com.sytelor.app.charsoogh.activity;

class RetryOnFailRunnable implements Runnable {
    final SubmitResponseListener listener;

    RetryOnFailRunnable(SubmitResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.submitComment(listener.comment, listener.rating);
    }
}
