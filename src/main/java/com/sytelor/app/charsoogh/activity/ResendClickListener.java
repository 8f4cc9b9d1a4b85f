/*
 * Handles a tap on the resend label once the countdown has finished. It resets the shared counter,
 * greys and disables the label, asks the activity for a new code, and restarts the countdown one
 * second later. It reaches the activity and the handler through the ResendCountdown it was built
 * with.
 */
package com.sytelor.app.charsoogh.activity;

import android.graphics.Color;
import android.view.View;

import com.sytelor.app.android.R;

class ResendClickListener implements View.OnClickListener {
    private final ResendCountdown countdown;
    private final Runnable countdownRunnable;

    ResendClickListener(ResendCountdown countdown, Runnable countdownRunnable) {
        this.countdown = countdown;
        this.countdownRunnable = countdownRunnable;
    }

    @Override
    public void onClick(View v) {
        // The reset comes first so that the label shows 60, and the runnable, which decrements
        // first, then shows 59.
        countdown.activity.resendCountdown = 60;
        countdown.activity.sendAgainView.setText(countdown.activity.getString(R.string.resend_code_template)
                .replace("xx", countdown.activity.resendCountdown + ""));

        countdown.activity.sendAgainView.setTextColor(Color.DKGRAY);
        countdown.activity.sendAgainView.setClickable(false);
        countdown.activity.sendAgainView.setEnabled(false);

        // resendCode runs at once, and the countdown restarts whatever the reply turns out to be.
        countdown.activity.resendCode();

        countdown.handler.postDelayed(countdownRunnable, 1000);
    }
}
