/*
 * Handles the server's reply to setUserPlan. A status of "true" shows the success dialog, whose
 * button finishes the activity with RESULT_OK. Any other status shows the server's "msg" in a
 * toast. A body that cannot be read as JSON, or that has no "status" key, offers a retry through
 * RetrySetPlanTask.
 */
package com.sytelor.app.charsoogh.activity;

import android.widget.Toast;

import com.android.volley.Response;
import com.sytelor.app.android.R;

import org.json.JSONObject;

class SetPlanResponseListener implements Response.Listener<String> {
    
    final PlansActivity activity;
    final String planIndex;

    SetPlanResponseListener(PlansActivity activity, String planIndex) {
        this.activity = activity;
        this.planIndex = planIndex;
    }


    @Override
    public void onResponse(final String string) {
        // Hides the loading view that setUserPlan showed before sending the request.
        activity.hideStatusViews();
        try {

            JSONObject json = new JSONObject(string);
            if (json.get("status").toString().equalsIgnoreCase("true")) {
                //setting is done successfully.
                activity.showSuccessDialog(activity.getString(R.string.your_plan_successfully_done));
            } else {
                String msg = "";
                // isNull is true both for a missing key and for a JSON null, so the message stays
                // empty in either case.
                if (!json.isNull("msg"))
                    msg = json.get("msg").toString();

                Toast.makeText(activity, "" + msg, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Reached when the body is not valid JSON or has no "status" key; the retry sends the
            // same plan index again.
            activity.showErrorWithRetry(new RetrySetPlanTask(this));
        }

    }
}
