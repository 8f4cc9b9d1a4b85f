/*
 * Runnable that resends setUserPlan for the same plan index after SetPlanResponseListener could
 * not parse a response.
 */
package com.sytelor.app.charsoogh.activity;

class RetrySetPlanTask implements Runnable {

    final SetPlanResponseListener listener;

    RetrySetPlanTask(SetPlanResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.setUserPlan(listener.planIndex);
    }
}
