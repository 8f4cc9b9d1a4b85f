/*
 * Runnable handed to a retry action after a failed SMS verification; it repeats verifyAndLogin on
 * the activity held by the SmsErrorListener.
 */
package com.sytelor.app.charsoogh.activity;

class RetryVerifyRunnable implements Runnable {
    private final SmsErrorListener smsErrorListener;

    RetryVerifyRunnable(SmsErrorListener smsErrorListener) {
        this.smsErrorListener = smsErrorListener;
    }

    @Override
    public void run() {
        // Retries with the phone and code of the failed attempt, not with the current input.
        smsErrorListener.activity.verifyAndLogin(smsErrorListener.phone, smsErrorListener.code);
    }
}
