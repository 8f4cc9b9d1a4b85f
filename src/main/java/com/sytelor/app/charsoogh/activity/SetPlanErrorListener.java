/*
 * Volley error listener for the setUserPlan request. It keeps the activity and the plan index so
 * the retry view can send the same plan again.
 */
package com.sytelor.app.charsoogh.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class SetPlanErrorListener implements Response.ErrorListener {
    
    final PlansActivity activity;
    final String planIndex;

    SetPlanErrorListener(PlansActivity activity, String planIndex) {
        this.activity = activity;
        this.planIndex = planIndex;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The retry calls setUserPlan again with this listener's planIndex, and the new request
        // gets fresh listeners.
        activity.showErrorWithRetry(new RetrySetPlanErrorTask(this));
    }
}
