/*
 * Runnable that resends setUserPlan for the same plan index after SetPlanErrorListener has
 * reported a request error.
 */
package com.sytelor.app.charsoogh.activity;

class RetrySetPlanErrorTask implements Runnable {

    final SetPlanErrorListener listener;

    RetrySetPlanErrorTask(SetPlanErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.setUserPlan(listener.planIndex);
    }
}
