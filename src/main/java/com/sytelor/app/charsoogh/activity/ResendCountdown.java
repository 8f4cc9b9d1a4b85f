/*
 * Ticks the resend countdown once a second on the activity's handler. Each run decrements
 * resendCountdown and shows it, reposting itself, until the count reaches zero. Then the label
 * becomes clickable and gets a ResendClickListener. Starting from 60, the first run shows 59, and
 * the sixtieth run enables resend and stops reposting.
 */
package com.sytelor.app.charsoogh.activity;

import android.graphics.Color;
import android.os.Handler;

import com.sytelor.app.android.R;

class ResendCountdown implements Runnable {
    final ActivityVerifySms activity;
    final Handler handler;

    ResendCountdown(ActivityVerifySms activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        activity.resendCountdown--;

        if (activity.resendCountdown == 0) {

            activity.sendAgainView.setText(activity.getString(R.string.click_here_for_resend));
            activity.sendAgainView.setTextColor(Color.BLACK);
            activity.sendAgainView.setClickable(true);
            activity.sendAgainView.setEnabled(true);

            // The same instance is passed as both the countdown and the runnable, so a tap
            // restarts this countdown.
            activity.sendAgainView.setOnClickListener(new ResendClickListener(this, this));

        } else {
            activity.sendAgainView.setText(activity.getString(R.string.resend_code_template)
                    .replace("xx", activity.resendCountdown + ""));
            handler.postDelayed(this, 1000);

        }
    }
}
