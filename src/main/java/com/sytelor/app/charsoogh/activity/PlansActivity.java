/*
 * PlansActivity fetches the membership plans and the user's current plan status from the server
 * with a Volley POST. It fills a RecyclerView with the plans and records each plan's store SKU in
 * the static planSkus array at the same position. When the payment method is "bazaar" and the
 * Bazaar package is installed, it sets up IabHelper and queries the inventory. It consumes a
 * still-owned plan purchase whose developer payload matches the domain, or else binds the
 * login-check service. A purchase started by purchasePlan passes through purchaseListener, then
 * consumeListener, then setUserPlan, which reports the plan index to the server. onDestroy
 * disposes the helper and nulls it, and every billing listener returns early once billingHelper is
 * null.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;

import lib.app.common.core.adapter.PlansAdapter;
import lib.app.common.core.billing.IabHelper;
import lib.app.common.core.billing.IabResult;
import lib.app.common.core.billing.Inventory;
import lib.app.common.core.billing.Purchase;
import lib.app.common.core.model.Plan;
import lib.bazaar.login.LoginCheckService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlansActivity extends ToolbarActivity {

    /**
     * Set to true only in onServiceConnected, when the login-check service reports the user as
     * logged in.
     */
    public boolean billingAvailable = false;
    /**
     * Bazaar login check service
     **/
    LoginCheckConnection loginConnection;
    /**
     * Holds the remote interface from onServiceConnected; reset to null when the service
     * disconnects, so it is only usable between those two callbacks.
     */
    LoginCheckService billingService;
    /**
     * Object of billing
     **/
    public IabHelper billingHelper;
    /**
     * The list of sku(s)
     **/
    static String[] planSkus;
    /**
     * The public key passed to the billing helper
     **/
    String publicKey;
    /**
     * Filled from userData "token" in loadPlans and sent with setUserPlan; stays empty if no plans
     * response has supplied it yet.
     */
    String userToken = "";
    /**
     * Set to true in purchasePlan; while true, onResume skips reloading the plan list and
     * resetting the scroll position.
     */
    public boolean purchaseInProgress = false;
    RecyclerView plansRecycler;
    NestedScrollView nestedScroll;
    /**
     * True when the server reports the time as "finish", meaning the user has no active plan.
     */
    boolean planFinished;

    /**
     * Returns if an app installed on this device as a package
     *
     * @param packageName of target package
     * @param packageManager to get packages list
     * @return true, If the package is installed on device
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the next line means the package exists; flag 0 asks for no extra package
        // details.
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Connection to bind login service
     * marks billing as available if the user is logged in to Bazaar,
     * else shows a message; on errors offers a retry
     */
    public class LoginCheckConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the generated AIDL interface so isLoggedIn can be called
            // across processes.
            billingService = LoginCheckService.Stub.asInterface(service);
            try {
                // Removes the loading view that bindLoginService showed while waiting for this
                // connection.
                hideStatusViews();
                // A remote call that may throw; any exception lands in the catch, whose retry
                // binds the service again from scratch.
                if (billingService.isLoggedIn())
                    billingAvailable = true;
                else
                    Toast.makeText(PlansActivity.this, getString(R.string.please_login_to_bazar), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                hideStatusViews();
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        bindLoginService();
                    }
                });
            }
            Log.e("LoginCheck", "onServiceConnected(): Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the old stub can no longer be called, so the reference is
            // dropped.
            billingService = null;
            Log.e("LoginCheck", "onServiceDisconnected(): Disconnected");
        }
    }

    /**
     * Bind The Bazar Login Service For Ensuring if User logged in or not
     * If user doesn't logged in, then show message to user
     */
    private void bindLoginService() {
        // The loading view stays up until onServiceConnected runs or the bind fails below.
        showLoading();
        loginConnection = new LoginCheckConnection();
        // The intent is made explicit with setPackage, because recent Android versions refuse to
        // bind services from implicit intents.
        Intent it = new Intent("com.farsitel.bazaar.service.LoginCheckService.BIND");
        it.setPackage("com.farsitel.bazaar");
        // bindService returns false when no matching service can be found; onServiceConnected will
        // then never run, so the loading view is hidden here instead.
        boolean success = bindService(it, loginConnection, Context.BIND_AUTO_CREATE);
        if (!success) {
            hideStatusViews();
            Toast.makeText(PlansActivity.this, getString(R.string.request_from_bazar_failed), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Unbind the LoginCheckService
     */
    private void unbindLoginService() {
        // The null check turns a second call, or a call made before any bind, into a no-op.
        if (loginConnection != null) {
            PlansActivity.this.unbindService(loginConnection);
            loginConnection = null;
            Log.d("LoginCheck", "releaseService(): unbound.");
        }
    }


    /**
     * Creates the billing helper and queries the inventory once setup has finished
     */
    private void startBillingSetup() {
        showLoading();
        // The store's public key comes from settings and is handed to IabHelper for purchase
        // signature checks.
        publicKey = settings.getPublicKey();

        try {

            billingHelper = new IabHelper(this, publicKey);

            Log.d("charsoogh", "Starting setup.");
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d("charsoogh", "Setup finished.");

                    // A failed setup is only logged; the inventory query still runs, and its own
                    // failure leads to bindLoginService.
                    if (!result.isSuccess()) {
                        Log.d("charsoogh", "Problem setting up In-app Billing: " + result);
                    }
                    billingHelper.queryInventoryAsync(inventoryListener);
                }
            });

        } catch (Exception e) {
        }

    }


    /**
     * Callback for when a purchase is finished
     * If the purchase payload does not match, show failed error
     * If the sku is one defined in planSkus, then mark it as consumed
     */

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks run in order: helper disposed, billing result failed, payload mismatch; only a
        // purchase that passes all three is consumed.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("charsoogh", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null)
                return;

            if (result.isFailure()) {
                Toast.makeText(PlansActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isPurchaseValid(purchase)) {
                Toast.makeText(PlansActivity.this, getString(R.string.error_submitting_buy), Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d("charsoogh", "Purchase successful.");

            // Only a SKU that belongs to the loaded plan list is consumed; consumption then
            // continues in consumeListener.
            for (int i = 0; i < planSkus.length; i++) {
                if (purchase.getSku().equals(planSkus[i])) {
                    showLoading();
                    billingHelper.consumeAsync(purchase, consumeListener);
                }
            }
        }
    };


    /**
     * Recovers plan purchases that were bought but not yet consumed, for example after a crash
     * between purchase and consumption.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d("charsoogh", "Query inventory finished.");
            // Hides the loading view shown by startBillingSetup.
            hideStatusViews();
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null)
                return;
            // When the query fails, the activity falls back to checking the Bazaar login.
            if (result.isFailure()) {
                bindLoginService();
                return;
            } else {
                Log.d("charsoogh", "Query inventory was successful.");

                /*
                 * Check for items we own.
                 * Notice that for each purchase, we check
                 * the developer payload to see if it's correct!
                 */

                if (planSkus != null) {
                    for (int i = 0; i < planSkus.length; i++) {
                        Purchase purchase = inventory.getPurchase(planSkus[i]);
                        if (purchase != null && isPurchaseValid(purchase)) {
                            // At most one owned purchase is consumed per query; its consumption
                            // triggers setUserPlan through consumeListener.
                            billingHelper.consumeAsync(inventory.getPurchase(planSkus[i]), consumeListener);
                            // Returning here skips bindLoginService, because consumeListener takes
                            // over the flow.
                            return;
                        }
                    }
                }

                // No owned plan purchase was found, so the login-check service is bound next.
                hideStatusViews();
                bindLoginService();
            }
            Log.d("charsoogh", "Initial inventory query finished; enabling main UI.");
        }
    };


    /**
     * Verifies the developer payload of a purchase.
     *
     * @param p the purchase to be checked
     * @return true, if the payload matches the expected one
     */
    boolean isPurchaseValid(Purchase p) {
        // The payload must equal the configured domain, ignoring case and surrounding whitespace;
        // for example a payload of " ABC " matches a domain of "abc".
        String payload = p.getDeveloperPayload();
        if (settings.getDomain(this).trim().equalsIgnoreCase(payload.trim()))
            return true;
        else
            return false;
    }

    /**
     * After successfully consumed, we update current user plan in server database
     * and show a dialog to user.
     * <p>
     * If any errors occur, then also show a message to user.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        // Maps the consumed SKU back to its position in planSkus and sends that position to the
        // server as the plan index.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("charsoogh", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            hideStatusViews();
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;


            if (result.isSuccess()) {
                for (int i = 0; i < planSkus.length; i++) {

                    // The match ignores case; for example, a SKU found at planSkus[2] sends "2",
                    // the same id that loadPlans gave that Plan.
                    if (purchase.getSku().equalsIgnoreCase(planSkus[i])) {

                        setUserPlan(i + "");

                        Toast.makeText(PlansActivity.this, getString(R.string.your_payment_successfully_paid), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            } else {
                // handle error
                Toast.makeText(PlansActivity.this, getString(R.string.error_submitting_buy), Toast.LENGTH_SHORT).show();
                // The retry restarts the whole billing setup, which builds a new IabHelper and
                // queries the inventory again, so the purchase can be found and consumed a second
                // time.
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        startBillingSetup();
                    }
                });
            }
            Log.d("charsoogh", "End consumption flow.");
        }


    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("charsoogh", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (billingHelper == null) return;
        // handleActivityResult returns true for the request code used by launchPurchaseFlow (12 in
        // purchasePlan) and then calls purchaseListener.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("charsoogh", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; its only exit is the yes button, which returns
     * RESULT_OK to the caller and finishes the activity.
     */
    final void showSuccessDialog(String msg) {
        final Dialog d = new Dialog(PlansActivity.this);
        d.setContentView(R.layout.dialog_normal);
        final TextView titleTv = d.findViewById(R.id.title_tv);
        titleTv.setText(getString(R.string.successful_paymentt));
        // The stored primary color has no leading '#', so one is added; Color.parseColor throws
        // IllegalArgumentException if the value is not a valid hex color.
        titleTv.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
        final TextView descTv = d.findViewById(R.id.desc_tv);
        descTv.setText(msg);

        d.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        // A transparent window background lets the dialog layout's own background show without the
        // default frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        d.setCancelable(false);
        d.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plans_activity);

        plansRecycler = findViewById(R.id.recyclerView);
        nestedScroll = findViewById(R.id.nested);

        setupToolbar(PlansActivity.this, getString(R.string.membership_plans), "");
        hideSearchIcon();

        settings.getPaymentMethod();
        try {
            setupFooterBack();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d("charsoogh", "Destroying helper.");
        // The helper is disposed and then nulled, so any billing callback that arrives later
        // returns at its null check.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        unbindLoginService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, so the plans are first loaded here rather than in
        // onCreate.
        if (!purchaseInProgress) {
            loadPlans();
            nestedScroll.scrollTo(0, 0);
        }
    }

    public void scrollToTop() {
        nestedScroll.scrollTo(0, 0);
    }

    /**
     * Get all plans information from server into a json object
     */

    public void loadPlans() {

        showLoading();
        StringRequest sr = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String string) {
                        PlansActivity.this.hideStatusViews();
                        try {
                            // An empty body or a body of "false" is treated as a failure; the
                            // outer catch then offers a retry of loadPlans.
                            if (string.equalsIgnoreCase("") || string.equalsIgnoreCase("false")) {
                                throw new Exception();
                            }
                            List<Plan> myPlansList = new ArrayList<>();
                            JSONObject json = new JSONObject(string);
                            try {
                                String plansStr = "";
                                plansStr = json.get("plans").toString();
                                // The "plans" value may arrive as escaped JSON text, so escaped
                                // quotes are turned back into plain quotes before it is parsed as
                                // an array.
                                plansStr = plansStr.replace("\\\"", "\"");

                                JSONArray jsonArray = new JSONArray(plansStr);
                                // The array is replaced on every load, and its positions follow
                                // the plan list, so purchasePlan(i) buys the SKU of the plan at
                                // adapter position i.
                                planSkus = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonInnerObject = jsonArray.getJSONObject(i);
                                        Plan currentPlan = new Plan("" + i,
                                                jsonInnerObject.get("plan_name").toString(),
                                                jsonInnerObject.get("plan_description").toString(),
                                                jsonInnerObject.get("plan_price").toString(),
                                                jsonInnerObject.get("plan_days").toString(),
                                                jsonInnerObject.get("visit_contact_status").toString(),
                                                jsonInnerObject.get("submit_ad_status").toString(),
                                                jsonInnerObject.get("adv_amount").toString(),
                                                jsonInnerObject.get("plan_profile_status").toString());
                                        myPlansList.add(currentPlan);
                                        // The SKU is trimmed because purchaseListener compares it
                                        // to the purchased SKU with an exact equals.
                                        planSkus[i] = jsonInnerObject.get("bazar_sku").toString().trim();
                                    } catch (Exception e) {
                                    }
                                }

                                // The old adapter is detached before the layout manager is
                                // replaced and a new adapter is set.
                                if (plansRecycler.getAdapter() != null)
                                    plansRecycler.setAdapter(null);

                                plansRecycler.setLayoutManager(new LinearLayoutManager(PlansActivity.this, LinearLayoutManager.VERTICAL, false));
                                // The view cache is as large as the list, so every plan item view
                                // is kept instead of being rebound while scrolling.
                                plansRecycler.setItemViewCacheSize(myPlansList.size());

                                plansRecycler.setAdapter(new PlansAdapter(PlansActivity.this, myPlansList));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // User data is parsed in its own try, so a missing or bad
                                // "userData" still leaves the plan list and the billing step
                                // working.
                                JSONObject userData = json.getJSONObject("userData");

                                TextView planStatus = findViewById(R.id.plan_status);
                                String time = userData.get("time").toString();
                                userToken = userData.get("token").toString();

                                String userPlan = userData.get("user_plan").toString();

                                // "finish" means the plan has ended: the purchased-plan card is
                                // hidden and the no-plan text is shown.
                                if (time.equalsIgnoreCase("finish")) {
                                    planFinished = true;
                                    findViewById(R.id.card_if_buy).setVisibility(View.GONE);
                                    planStatus.setText(R.string.no_plan_desc);
                                } else if (!time.equalsIgnoreCase("finish")) {
                                    planFinished = false;
                                    findViewById(R.id.card_if_buy).setVisibility(View.VISIBLE);
                                    String ads = "";
                                    ads = userData.get("amount").toString();

                                    try {
                                        String statusText;
                                        // A time of "0" reads as less than one day; any other
                                        // value replaces the "xx" placeholder, so a time of "5"
                                        // gives five days left.
                                        if (time.equalsIgnoreCase("0"))
                                            statusText = "" + getString(R.string.less_than_one_day);
                                        else
                                            statusText = "" + getString(R.string.days_left_from_plan).replace("xx", time);

                                        // user_plan is itself a JSON string, so it is parsed a
                                        // second time to read submit_ad_status.
                                        JSONObject userPlanObject = new JSONObject(userPlan);
                                        statusText = statusText + "\n";
                                        if (userPlanObject.get("submit_ad_status").toString().equalsIgnoreCase("yes")) {
                                            // The server sends "unlimited" as a word, which is
                                            // swapped for the localized text before it fills the
                                            // "xx" placeholder.
                                            if (ads.equalsIgnoreCase("unlimited"))
                                                ads = getResources().getString(R.string.unlimited);

                                            statusText = statusText + getString(R.string.amount_of_ads_left).replace("xx", ads);

                                        } else {
                                            statusText = statusText + getString(R.string.no_ad_permission);

                                        }
                                        planStatus.setText(statusText);
                                    } catch (Exception e) {
                                    }
                                }

                            } catch (Exception e) {

                            }


                            // Billing only starts for the "bazaar" payment method; for any other
                            // method the flow stops after the plans are shown.
                            if(!settings.getPaymentMethod().equalsIgnoreCase("bazaar"))
                                return;

                            if (isPackageInstalled("com.farsitel.bazaar", PlansActivity.this.getPackageManager())) {
                                startBillingSetup();
                            }
                        } catch (Exception e) {
                            showErrorWithRetry(new Runnable() {

                                @Override
                                public void run() {
                                    PlansActivity.this.loadPlans();
                                }
                            });
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error also offers a retry, which starts loadPlans again from
                // the beginning.
                showErrorWithRetry(new Runnable() {

                    @Override
                    public void run() {
                        PlansActivity.this.loadPlans();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("action", "getPlansData");
                params.put("userId", settings.getUid());
                return params;
            }
        };
        // Caching is off, so each resume fetches the current plans and the current user status.
        sr.setShouldCache(false);
        General.getInstance().addToRequestQueue(sr);

    }

    /**
     * After loading plans json, user should select a plan in the list
     * According to their selection, we launch the purchase flow
     * for the sku of the selected plan
     *
     * @param i index of the selected plan
     */
    public void purchasePlan(int i) {
        // The index is checked against planSkus, so a click that comes before plans have loaded,
        // or falls out of range, does nothing.
        if (planSkus != null && planSkus.length > i) {
            purchaseInProgress = true;
            // The domain is sent as the developer payload, and isPurchaseValid later requires that
            // same value.
            String payload = settings.getDomain(this);

            // Request code 12 is returned through onActivityResult, where
            // billingHelper.handleActivityResult picks it up.
            billingHelper.launchPurchaseFlow(PlansActivity.this, planSkus[i], 12, purchaseListener, payload);

        }
    }

    /**
     * After successful consumption, we set user plan ( that he/she bought it now )
     * It will active for user
     *
     * @param planIndex index of the bought plan
     */
    public void setUserPlan(final String planIndex) {
        showLoading();
        StringRequest sr = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(),
                new SetPlanResponseListener(PlansActivity.this, planIndex),new SetPlanErrorListener(PlansActivity.this, planIndex)) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "setUserPlan");
                // The data field joins the plan index, the EXTRA string resource and the user id,
                // then passes them through General.encryptDeep.
                params.put("data", General.encryptDeep(PlansActivity.this, "" + planIndex + getString(R.string.EXTRA) + settings.getUid()));
                params.put("token", General.obfuscateNumber(PlansActivity.this, userToken));
                return params;

            }
        };

        sr.setShouldCache(false);
        // A zero timeout and a retry count of -1 mean Volley never resends this request by itself;
        // it is only repeated through the retry runnables.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(sr);
    }

}
