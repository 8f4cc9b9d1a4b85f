/*
 * Checks the app's license with a remote endpoint as soon as the service is created, and closes
 * the app when the server answers with status false. checkLicense posts the host part of
 * HOST_ADDRESS to LICENSE_CHECKER through the shared Volley queue in General. Its callbacks call
 * checkLicense again after an unclear answer, a parse failure or a network error, and the shared
 * retryCount field caps that loop at three requests in total.
 */
package com.sytelor.app.charsoogh.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.FinishAllApp;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerService extends Service {
    /**
     * Counts the requests sent. It goes up at the start of each checkLicense call, so after the
     * third request it equals 3 and every retry check below stops.
     */
    int retryCount=0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        checkLicense();
    }

    private void checkLicense(){
        AppPreferences.getInstance(this);
        retryCount++;
        String host_address = getResources().getString(R.string.HOST_ADDRESS);
        // Keeps the text before the first slash, so "host/path" gives "host". A HOST_ADDRESS with
        // no slash makes indexOf return -1, and substring then throws.
        final String host = host_address.substring(0, host_address.indexOf("/")) ;
        // Method 1 is Volley's POST, so the getParams override below supplies the form body.
        StringRequest traking = new StringRequest(1, getResources().getString(R.string.LICENSE_CHECKER) ,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jobj = new JSONObject(response);

                            // A response without a status key makes get throw JSONException, which
                            // lands in the catch below and retries like an unclear answer.
                            if (jobj.get("status").toString().equalsIgnoreCase("true")) {
                                // license is valid, nothing to do
                            } else if(jobj.get("status").toString().equalsIgnoreCase("false")){
                                Intent backtomain = new Intent(ServerService.this,FinishAllApp.class);
                                // Starting an activity from a service context needs
                                // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                                backtomain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(backtomain);
                            }else{
                                if(retryCount!=3) {
                                    checkLicense();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(retryCount!=3) {
                                checkLicense();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(retryCount!=3) {
                    checkLicense();
                }
            }
        }) {

            /**
             * POST parameters of the license check
             * */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("domain", host) ;
                params.put("theme","app_charsoogh");
                params.put("app","yes");
                return params;
            }
        };

        traking.setShouldCache(false);
        // With -1 as the retry count, Volley makes no retries of its own, so the retryCount loop
        // is the only retry path. Caching is off, so every check reaches the server.
        traking.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(traking);
    }
}
