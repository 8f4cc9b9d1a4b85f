/*
 * Lets the user buy an upgrade for one post: a premium category fee, featured, ladder, or plus,
 * which is featured and ladder together. On every resume loadPostPremiumData fetches prices and
 * post state, chooses which option cards show and pre-selects one; option clicks set
 * selectedOption, which gates the pay card. Paying follows one of two paths. With the bazaar
 * method, its app installed and logged in, IabHelper purchases, then consumes, then upgradePost
 * reports to the server. Otherwise a coupon dialog leads to requestPayment, whose url opens in a
 * browser. Billing needs settedCat and upgradePost needs token, both set by loadPostPremiumData.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.HistoryStore;

import lib.app.common.core.billing.IabHelper;
import lib.app.common.core.billing.IabResult;
import lib.app.common.core.billing.Inventory;
import lib.app.common.core.billing.Purchase;
import lib.bazaar.login.LoginCheckService;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends ToolbarActivity {

    /**
     * Each option has an outside card that takes clicks and whose visibility decides whether the
     * option is offered, and an inside card that only receives the highlight colour.
     */
    CardView payCard, outsideFeaturedCard, outsideLadderCard, outsidePlusCard;
    CardView insidePremiumCard, insideFeaturedCard, insideLadderCard, insidePlusCard;
    CardView outsidePremiumCard, newCard, upgradeTextCard, exitCard;


    TextView ladderPriceView, plusPriceView, premiumPriceView, featuredPriceView;
    IabHelper billingHelper;
    /**
     * Parsed in loadPostPremiumData and left at 0 when the matching price is empty or 0; they feed
     * the plus total and the history entries written by upgradePost.
     */
    int ladderPrice, featuredPrice;

    String postId, publicKey;
    /**
     * catPrice is the category price as text; postCat and settedCat start empty and are filled
     * only when catPrice is neither empty nor 0. settedCat selects the premium product id in
     * setupBilling, and postCat is sent by the premium server payment.
     */
    String catPrice, postCat = "", settedCat = "", isPaid, postStatus;

    String featuredValue;
    /**
     * Current choice: -1 nothing chosen, 1 premium, 2 featured, 3 ladder, 4 plus. updatePayButton
     * enables paying only for values above 0.
     */
    int selectedOption = -1;
    /**
     * Stays null unless the launching intent carried an is_new extra.
     */
    String isNew = null;
    /**
     * The value bazaar sends the pay button to in-app billing when the store app is installed and
     * logged in.
     */
    String market;
    BazaarServiceConnection serviceConnection;
    LoginCheckService billingService;
    /**
     * Product ids are static, so they are shared by all instances of this activity and keep their
     * last values between launches; skuPremium depends on the current post's settedCat.
     */
    static String skuPremium = "";
    static String skuLadder = "";
    static String skuFeatured = "";
    /**
     * Set only by BazaarServiceConnection when the login check reports a logged-in user; the
     * in-app purchase path requires it.
     */
    boolean bazaarLoggedIn = false;
    /**
     * Read from the post data response and sent with upgradePost.
     */
    String token;
    /**
     * HTML-unescaped post title, used as the label of purchase history entries.
     */
    String title = "";

    /**
     * Runs after setupBilling's inventory query. A still-owned product with a matching payload is
     * consumed first (premium, then ladder, then featured, one per query), and consumption leads
     * to upgradePost. Only when nothing is pending, or the query failed, does it go on to bind the
     * login check service.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d("charsoogh", "Query inventory finished.");
            hideStatusViews();
            // onDestroy nulls the helper, so results arriving after that are ignored; the purchase
            // and consume listeners use the same guard.
            if (billingHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query does not stop the flow; binding the login service still lets the
                // user reach the purchase path.
                bindBazaarService();
                return;
            }
            Log.d("charsoogh", "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase(skuPremium);
            if (premiumPurchase != null && isValidPurchase(premiumPurchase)) {

                billingHelper.consumeAsync(inventory.getPurchase(skuPremium), UpgradeActivity.this.consumeListener);
                return;
            }

            Purchase ladderPurchase = inventory.getPurchase(skuLadder);
            if (ladderPurchase != null && isValidPurchase(ladderPurchase)) {
                billingHelper.consumeAsync(inventory.getPurchase(skuLadder), consumeListener);
                return;
            }

            Purchase featuredPurchase = inventory.getPurchase(skuFeatured);
            if (featuredPurchase != null && isValidPurchase(featuredPurchase)) {
                billingHelper.consumeAsync(inventory.getPurchase(skuFeatured), UpgradeActivity.this.consumeListener);
                return;
            }

            // hideStatusViews already ran at the top; binding shows the loading view again until
            // the service answers.
            hideStatusViews();
            bindBazaarService();
            Log.d("charsoogh", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Result of launchPurchaseFlow started by the pay button. A successful purchase with a
     * matching payload is consumed at once; consumption, not the purchase itself, triggers the
     * server upgrade.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("charsoogh", "Purchase finished: " + result + ", purchase: " + purchase);
            if (billingHelper == null) {
                return;
            }
            if (result.isFailure()) {

                // A failed purchase flow only shows a toast; the selection stays, so the user can
                // press pay again.
                Toast.makeText(UpgradeActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                return;
            }

            // Purchases whose developer payload differs from the domain sent with
            // launchPurchaseFlow are rejected and left unconsumed.
            if (!isValidPurchase(purchase)) {
                Toast.makeText(UpgradeActivity.this, getString(R.string.error_submitting_buy), Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("charsoogh", "Purchase successful.");

            // A SKU matching none of the three ids falls through every branch and nothing further
            // happens.
            if (purchase.getSku().equals(skuPremium)) {
                showLoading();
                billingHelper.consumeAsync(purchase, UpgradeActivity.this.consumeListener);
            } else if (purchase.getSku().equals(skuFeatured)) {
                showLoading();
                billingHelper.consumeAsync(purchase, UpgradeActivity.this.consumeListener);
            } else if (purchase.getSku().equals(skuLadder)) {
                showLoading();
                billingHelper.consumeAsync(purchase, UpgradeActivity.this.consumeListener);
            }

        }
    };

    /**
     * Last step of both the pending-purchase and the new-purchase paths. On success the SKU is
     * mapped back to its upgrade kind and upgradePost gets yes in the matching slot; on failure
     * the retry repeats the whole billing setup, whose inventory query then finds the purchase
     * again.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("charsoogh", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            hideStatusViews();
            if (billingHelper == null) {
                return;
            }

            if (result.isSuccess()) {
                if (purchase.getSku().equalsIgnoreCase(skuPremium)) {
                    upgradePost("yes", null, null);
                } else if (purchase.getSku().equalsIgnoreCase(skuFeatured)) {
                    upgradePost(null, "yes", null);
                } else if (purchase.getSku().equalsIgnoreCase(skuLadder)) {
                    upgradePost(null, null, "yes");
                }

                // The success toast is shown at once, before upgradePost's server reply, which
                // later shows its own dialog or retry.
                Toast.makeText(UpgradeActivity.this, getString(R.string.your_payment_successfully_paid), Toast.LENGTH_SHORT).show();


            } else {
                Toast.makeText(UpgradeActivity.this, getString(R.string.error_submitting_buy), Toast.LENGTH_SHORT).show();
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        setupBilling();
                    }
                });
            }
            Log.d("charsoogh", "End consumption flow.");
        }
    };


    /**
     * Called once in onCreate, while selectedOption is still -1, so the card starts disabled at
     * 30% opacity, and again after every selection.
     */
    public void updatePayButton() {

        if (selectedOption > 0) {
            payCard.setAlpha(1.0f);
            payCard.setClickable(true);
            payCard.setEnabled(true);
        } else {
            payCard.setClickable(false);
            payCard.setEnabled(false);
            payCard.setAlpha(0.3f);
        }
    }

    /**
     * Valid when the developer payload, trimmed and compared ignoring case, equals the settings
     * domain, which is the payload the pay button sends. For example a payload of "Abc " matches a
     * domain of "abc".
     */
    boolean isValidPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        if (settings.getDomain(this).trim().equalsIgnoreCase(payload.trim())) {
            // The payload is valid, proceed with processing the purchase.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the result to IabHelper; results it does not claim go to the superclass. With no
     * helper (never set up, or disposed) the result is dropped without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("charsoogh", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("charsoogh", "onActivityResult handled by IABUtil.");
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);

        payCard = findViewById(R.id.card_pay);
        insidePremiumCard = findViewById(R.id.inside_premium_card);
        insideFeaturedCard = findViewById(R.id.inside_featured_card);
        insideLadderCard = findViewById(R.id.inside_ladder_card);
        insidePlusCard = findViewById(R.id.inside_plus_card);

        outsidePremiumCard = findViewById(R.id.outside_premium_card);
        outsideFeaturedCard = findViewById(R.id.outside_featured_card);
        outsideLadderCard = findViewById(R.id.outside_ladder_card);
        outsidePlusCard = findViewById(R.id.outside_plus_card);

        newCard = findViewById(R.id.card_isnew);

        ladderPriceView = findViewById(R.id.ladder_price);
        featuredPriceView = findViewById(R.id.featured_price);
        plusPriceView = findViewById(R.id.plus_price);
        premiumPriceView = findViewById(R.id.premium_price);

        upgradeTextCard = findViewById(R.id.upgrade_text_card);
        exitCard = findViewById(R.id.exit_card);

        // Read once here; loadPostPremiumData reads the payment method from settings again when
        // deciding whether to set up billing.
        market = settings.getPaymentMethod();

        setupToolbar(this, getString(R.string.upgrade_ads), getString(R.string.upgrade_ad_subtitle));
        hideSearchIcon();

        // The primary colour setting is stored without the leading #, so it is prefixed before
        // parsing; the exit card does the same.
        payCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));

        updatePayButton();


        // Without extras postId stays null and the requests below send that value.
        if (getIntent().getExtras() != null) {
            // When extras are present they must contain postId, because its value is converted
            // with toString before any check.
            postId = getIntent().getExtras().get("postId").toString();

            try {
                // is_new is optional; a missing extra throws inside the try and leaves isNew null.
                isNew = getIntent().getExtras().get("is_new").toString();

            } catch (Exception e) {
            }

        }

        // For a new post only the premium option and the new-post notice stay visible;
        // loadPostPremiumData may still change visibility when its response arrives.
        if (isNew != null) {
            outsideFeaturedCard.setVisibility(View.GONE);
            outsideLadderCard.setVisibility(View.GONE);
            outsidePlusCard.setVisibility(View.GONE);
            upgradeTextCard.setVisibility(View.GONE);
            newCard.setVisibility(View.VISIBLE);

        }

        // The four option listeners share one pattern: record the option number, paint the chosen
        // pair green (light inside, dark outside), reset the other six cards to white, then
        // refresh the pay card. selectVisibleCard and loadPostPremiumData trigger them through
        // callOnClick.
        outsidePremiumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOption = 1;

                insidePremiumCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_light));
                insideFeaturedCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insideLadderCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insidePlusCard.setCardBackgroundColor(Color.parseColor("#ffffff"));

                outsidePremiumCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_dark));
                outsideFeaturedCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsideLadderCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsidePlusCard.setCardBackgroundColor(Color.parseColor("#ffffff"));

                updatePayButton();
            }
        });


        outsideFeaturedCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOption = 2;

                insidePremiumCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insideFeaturedCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_light));
                insideLadderCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insidePlusCard.setCardBackgroundColor(Color.parseColor("#ffffff"));

                outsidePremiumCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsideFeaturedCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_dark));
                outsideLadderCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsidePlusCard.setCardBackgroundColor(Color.parseColor("#ffffff"));

                updatePayButton();

            }
        });


        outsideLadderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOption = 3;

                insidePremiumCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insideFeaturedCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insideLadderCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_light));
                insidePlusCard.setCardBackgroundColor(Color.parseColor("#ffffff"));

                outsidePremiumCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsideFeaturedCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsideLadderCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_dark));
                outsidePlusCard.setCardBackgroundColor(Color.parseColor("#ffffff"));

                updatePayButton();

            }
        });

        outsidePlusCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOption = 4;

                insidePremiumCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insideFeaturedCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insideLadderCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                insidePlusCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_light));

                outsidePremiumCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsideFeaturedCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsideLadderCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
                outsidePlusCard.setCardBackgroundColor(getResources().getColor(R.color.selected_green_dark));

                updatePayButton();
            }
        });

        exitCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        exitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        payCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the store app is missing, control falls through to the server payment dialog
                // below; if it is installed but the user is not logged in, a hint is shown, the
                // store's login screen is opened and the dialog is skipped.
                if (market.equalsIgnoreCase("bazaar")) {
                    if (isPackageInstalled("com.farsitel.bazaar", getPackageManager())) {
                        if (bazaarLoggedIn) {
                            String payload = settings.getDomain(UpgradeActivity.this);

                            // Request code 12 marks the purchase flow for handleActivityResult.
                            // Option 4 has no case, so nothing is launched for plus on this path.
                            switch (selectedOption) {
                                case 1:
                                    billingHelper.launchPurchaseFlow(UpgradeActivity.this, skuPremium, 12, purchaseListener, payload);
                                    break;
                                case 2:
                                    billingHelper.launchPurchaseFlow(UpgradeActivity.this, skuFeatured, 12, purchaseListener, payload);
                                    break;
                                case 3:
                                    billingHelper.launchPurchaseFlow(UpgradeActivity.this, skuLadder, 12, purchaseListener, payload);
                                    break;
                            }
                            return;
                        } else {
                            Toast.makeText(UpgradeActivity.this, getString(R.string.please_register_to_bazar), Toast.LENGTH_SHORT).show();
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("bazaar://login"));
                                intent.setPackage("com.farsitel.bazaar");
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            return;
                        }
                    }
                }

                // Server payment path: a dialog asks for an optional coupon, and its confirm
                // button calls requestPayment with arguments chosen by selectedOption.
                final Dialog dialog = new Dialog(UpgradeActivity.this);
                dialog.setContentView(R.layout.dialog_upgrade_pay);

                final EditText couponField = dialog.findViewById(R.id.coupon_et);
                final ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);
                dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String coupon = couponField.getText().toString();

                        // Premium sends the post's category in selectedCat, featured sets
                        // isFeatured, ladder sets isLadder and plus sets both; the coupon text,
                        // possibly empty, is always passed.
                        switch (selectedOption) {
                            case 1:
                                requestPayment(postId, postCat, null, null, coupon);
                                break;
                            case 2:
                                requestPayment(postId, null, null, "true", coupon);
                                break;
                            case 3:
                                requestPayment(postId, null, "true", null, coupon);
                                break;
                            case 4:
                                requestPayment(postId, null, "true", "true", coupon);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.card_apply).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A coupon is checked only when text was entered; the soft keyboard is
                        // then hidden.
                        if (couponField.getText().toString().length() > 0) {
                            UpgradeActivity.this.applyCoupon(couponField.getText().toString(), progressBar, couponField, dialog);
                            InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                    }
                });
                dialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            }
        });
    }

    /**
     * Reports a consumed in-app purchase to the server. Exactly one argument is yes and the others
     * null; only non-null ones are sent, and the same one picks the success message and the
     * history entry. An error response, an unparsable body or a status other than true all offer a
     * retry with the same arguments.
     */
    final void upgradePost(final String premium, final String featured, final String ladder) {
        showLoading();
        Request<String> request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                hideStatusViews();
                try {
                    HistoryStore historyStore = new HistoryStore(UpgradeActivity.this);
                    JSONObject response = new JSONObject(result);

                    // This endpoint answers with status, while requestPayment reads state.
                    if (response.get("status").toString().equals("true")) {

                        String msg = "";

                        // The checks are independent, so with several flags set each would add a
                        // history entry and the last message would be shown; consumeListener only
                        // ever passes one.
                        if (premium != null) {
                            msg = getString(R.string.your_payment_successfully_done);
                            // Premium records the catPrice text, while featured and ladder record
                            // their integer prices turned into text.
                            historyStore.addItem(title, catPrice, getString(R.string.payment_for_premium_category));
                        }
                        if (featured != null) {
                            msg = getString(R.string.payment_for_premium_done);
                            historyStore.addItem(title, featuredPrice + "", getString(R.string.payment_for_premium));
                        }
                        if (ladder != null) {
                            msg = getString(R.string.ladder_done);
                            historyStore.addItem(title, ladderPrice + "", getString(R.string.payment_for_ladder));
                        }
                        showSuccessDialog(msg);
                    } else {
                        showErrorWithRetry(new Runnable() {
                            @Override
                            public void run() {
                                upgradePost(premium, featured, ladder);
                            }
                        });
                    }
                } catch (Exception e) {
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            upgradePost(premium, featured, ladder);
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        upgradePost(premium, featured, ladder);
                    }
                });
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> m = new HashMap<>();
                m.put("action", "upgradePost");
                m.put("postId", postId + "");
                // data is built from postId, a string resource and the user id, passed through
                // General.encryptHex and then General.encryptDeep.
                m.put("data", General.encryptDeep(UpgradeActivity.this, General.encryptHex(UpgradeActivity.this, postId + getString(R.string.EXTRA) + settings.getUid())));
                if (premium != null) m.put("premium", premium);
                if (featured != null) m.put("featured", featured);
                if (ladder != null) m.put("ladder", ladder);
                m.put("token", General.obfuscateNumber(UpgradeActivity.this, token));

                return m;
            }
        };
        request.setShouldCache(false);
        // Timeout 0 and a retry count of -1 mean Volley makes no automatic retry, so a failed
        // upgrade repeats only through the user's retry action; the other payment requests use the
        // same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }


    /**
     * Shows the result message in a dialog that cannot be cancelled; its only button dismisses it
     * and finishes the activity with RESULT_OK, so the caller learns the payment succeeded.
     */
    final void showSuccessDialog(String msg) {
        final Dialog dialog = new Dialog(UpgradeActivity.this);
        dialog.setContentView(R.layout.dialog_normal);
        TextView title = dialog.findViewById(R.id.title_tv);
        title.setText(getString(R.string.successful_paymentt));
        title.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));

        ((TextView) dialog.findViewById(R.id.desc_tv)).setText(msg);
        dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UpgradeActivity.this.setResult(RESULT_OK);
                UpgradeActivity.this.finish();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Asks the server to start a paid upgrade. A true state with a url containing my-account is
     * treated as already settled and shows the success dialog; any other url goes to a browser. A
     * false state with a non-empty coupon is reported as a coupon problem, anything else as a
     * connection problem.
     */
    final void requestPayment(final String postId, final String selectedCat, final String isLadder, final String isFeatured, final String coupon) {
        showLoading();
        Request<String> request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                UpgradeActivity.this.hideStatusViews();
                try {
                    JSONObject response = new JSONObject(result);

                    if (response.get("state").toString().equalsIgnoreCase("true")) {
                        String url = response.get("url").toString();
                        if (url.contains("my-account")) {
                            UpgradeActivity.this.showSuccessDialog(UpgradeActivity.this.getString(R.string.success_payment));
                        } else {
                            // makeMainSelectorActivity gives a MAIN intent whose selector asks for
                            // the APP_BROWSER category, so the url opens in a browser app.
                            Intent inNewBrowser = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_BROWSER");
                            inNewBrowser.setData(Uri.parse(url));
                            UpgradeActivity.this.startActivity(inNewBrowser);

                        }
                    } else if (response.get("state").toString().equalsIgnoreCase("false") && coupon != null && coupon.length() > 0) {
                        Toast.makeText(UpgradeActivity.this, R.string.invalid_coupon_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UpgradeActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UpgradeActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                }
            }
        }, new PaymentErrorListener(this, postId, selectedCat, isLadder, isFeatured, coupon)) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> m = new HashMap<>();
                m.put("action", "paymentForPremium");
                m.put("postId", postId);
                m.put("userId", UpgradeActivity.this.settings.getUid());
                if (selectedCat != null) m.put("selectedCat", selectedCat);
                if (isLadder != null) m.put("isLadder", isLadder);
                if (isFeatured != null) m.put("isFeatured", isFeatured);
                // Unlike the optional flags, coupon is always put, so a blank field is sent as an
                // empty string.
                m.put("coupon", coupon);
                return m;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Checks a coupon without paying and keeps the dialog open in every case. On a true status the
     * input row is hidden and the discount shown: for amount 10 a percent type shows 10% followed
     * by the discount word, any other type shows 10, the currency and the discount word. A
     * rejection shows the server's msg and clears the field.
     */
    private void applyCoupon(final String coupon, final ProgressBar progressBar, final EditText couponField, final Dialog dialog) {
        progressBar.setVisibility(View.VISIBLE);
        Request<String> request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.get("status").toString().equalsIgnoreCase("true")) {
                        TextView couponDesc = dialog.findViewById(R.id.coupon_desc);

                        String type = response.get("discount_type").toString();
                        String amount = response.get("amount").toString();

                        dialog.findViewById(R.id.coupon_ll).setVisibility(View.GONE);
                        couponDesc.setVisibility(View.VISIBLE);
                        String price = amount + " " + UpgradeActivity.this.settings.getCurrency();
                        String desc;

                        if (type.equalsIgnoreCase("percent")) {
                            desc = amount + "%" + " " + UpgradeActivity.this.getString(R.string.discount);
                        } else {
                            desc = price + " " + UpgradeActivity.this.getString(R.string.discount);
                        }
                        couponDesc.setText(desc);
                    } else {
                        // A rejected coupon must carry msg; without it the catch below shows the
                        // connection error instead.
                        Toast.makeText(UpgradeActivity.this, response.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        couponField.setText("");
                    }
                } catch (Exception e) {
                    Toast.makeText(UpgradeActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UpgradeActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> m = new HashMap<>();
                m.put("action", "checkCoupon");
                m.put("coupon", coupon);
                return m;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Prepares in-app billing: hides the plus option, which this path has no product id for, reads
     * the key and product ids from settings, takes the premium id from the premium SKU JSON under
     * sku_term_ plus settedCat, then starts IabHelper setup and queries inventory. It relies on
     * loadPostPremiumData having set settedCat.
     */
    private void setupBilling() {

        showLoading();

        outsidePlusCard.setVisibility(View.GONE);

        publicKey = settings.getPublicKey();

        skuFeatured = settings.getFeatured();
        skuLadder = settings.getLadder();


        String purchases = settings.getPremiumSkus();

        try {
            JSONObject purchasesObject = new JSONObject(purchases);
            // If that key is missing or null, skuPremium keeps its earlier static value.
            if (!purchasesObject.isNull("sku_term_" + settedCat)) {
                skuPremium = purchasesObject.get("sku_term_" + settedCat).toString();
            }
        } catch (Exception e) {
        }
        try {
            billingHelper = new IabHelper(this, publicKey);

            Log.d("charsoogh", "Starting setup.");
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d("charsoogh", "Setup finished.");

                    // A setup failure is only logged; the inventory query is issued either way.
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
     * Pre-selects the first visible option in the order premium, featured, ladder; plus is never
     * chosen here, and with none visible the selection stays as it was.
     */
    private void selectVisibleCard() {
        if (outsidePremiumCard.getVisibility() == View.VISIBLE) {
            outsidePremiumCard.callOnClick();
        } else if (outsideFeaturedCard.getVisibility() == View.VISIBLE) {
            outsideFeaturedCard.callOnClick();
        } else if (outsideLadderCard.getVisibility() == View.VISIBLE) {
            outsideLadderCard.callOnClick();
        }
    }

    /**
     * Runs from onResume, so it repeats whenever the screen returns, for example from the browser.
     * It stores the post state, prices, token and title, sets which option cards show, and starts
     * setupBilling when the store path applies, which is why billing always follows this load.
     */
    private void loadPostPremiumData() {

        showLoading();
        Request<String> request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                hideStatusViews();
                try {
                    JSONObject response = new JSONObject(result);
                    postStatus = response.get("post_status").toString();
                    catPrice = response.get("cat_price").toString();

                    // An empty or 0 catPrice means the category is free: the premium option is
                    // hidden and post_cat and setted_cat are not read.
                    if (!catPrice.equalsIgnoreCase("") && !catPrice.equalsIgnoreCase("0")) {
                        postCat = response.get("post_cat").toString();
                        settedCat = response.get("setted_cat").toString();
                    }


                    isPaid = response.get("is_paid").toString();

                    if (catPrice.equalsIgnoreCase("") || catPrice.equalsIgnoreCase("0")) {
                        outsidePremiumCard.setVisibility(View.GONE);
                    } else {
                        // A priced but unpaid category must be paid first, so only premium is
                        // offered and it is pre-selected. Once paid, premium disappears and
                        // featured, ladder and plus are offered.
                        if (!isPaid.equalsIgnoreCase("yes")) {
                            outsideFeaturedCard.setVisibility(View.GONE);
                            outsideLadderCard.setVisibility(View.GONE);
                            outsidePlusCard.setVisibility(View.GONE);
                            outsidePremiumCard.setVisibility(View.VISIBLE);
                            outsidePremiumCard.callOnClick();
                        } else {
                            newCard.setVisibility(View.GONE);
                            outsidePremiumCard.setVisibility(View.GONE);
                            outsideFeaturedCard.setVisibility(View.VISIBLE);
                            outsideLadderCard.setVisibility(View.VISIBLE);
                            outsidePlusCard.setVisibility(View.VISIBLE);
                        }
                    }

                    featuredValue = response.getString("featured");
                    // An already featured post loses the featured and plus options, leaving ladder
                    // at most.
                    if (featuredValue.equalsIgnoreCase("true")) {
                        outsideFeaturedCard.setVisibility(View.GONE);
                        outsidePlusCard.setVisibility(View.GONE);
                    }

                    if (settings.getPaymentMethod().equalsIgnoreCase("bazaar") && isPackageInstalled("com.farsitel.bazaar", UpgradeActivity.this.getPackageManager())) {
                        setupBilling();
                    }

                    // counts the upgrade options that are not offered for this post
                    int notAvailable = 0;

                    // It reaches 3 only when ladder and featured both lack a price and premium is
                    // free or paid; then the pay card is hidden and the notice shown.
                    try {
                        // An empty or 0 price hides the option and also plus, which needs both
                        // prices.
                        if (response.get("ladder_price").toString().equalsIgnoreCase("") || response.get("ladder_price").toString().equalsIgnoreCase("0")) {
                            outsideLadderCard.setVisibility(View.GONE);
                            outsidePlusCard.setVisibility(View.GONE);
                            notAvailable++;
                        } else {
                            // parseInt throws on text that is not a whole number; the catch below
                            // then skips the remaining price and card handling, while token and
                            // title are still read afterwards.
                            ladderPrice = Integer.parseInt(response.get("ladder_price").toString());
                            String price = response.get("ladder_price").toString() + " " + UpgradeActivity.this.settings.getCurrency();
                            ladderPriceView.setText(price);
                        }

                        if (response.get("featured_price").toString().equalsIgnoreCase("") || response.get("featured_price").toString().equalsIgnoreCase("0")) {
                            outsideFeaturedCard.setVisibility(View.GONE);
                            outsidePlusCard.setVisibility(View.GONE);
                            notAvailable++;
                        } else {
                            featuredPrice = Integer.parseInt(response.get("featured_price").toString());
                            String price = response.get("featured_price").toString() + " " + UpgradeActivity.this.settings.getCurrency();
                            featuredPriceView.setText(price);
                        }

                        if (notAvailable == 0) {
                            // Plus costs the sum, e.g. ladder 5000 and featured 8000 give 13000
                            // followed by the currency; it is shown only when both prices exist.
                            int plusPrice = ladderPrice + featuredPrice;
                            plusPriceView.setText(plusPrice + " " + UpgradeActivity.this.settings.getCurrency());
                        }
                        // Premium counts as unavailable when the category is free or already paid.
                        if (catPrice.equalsIgnoreCase("") || catPrice.equalsIgnoreCase("0") || isPaid.equalsIgnoreCase("yes")) {
                            notAvailable++;
                        } else {
                            premiumPriceView.setText(catPrice + " " + UpgradeActivity.this.settings.getCurrency());
                        }

                        if (notAvailable == 3) {
                            UpgradeActivity.this.findViewById(R.id.outside_no_payment_available).setVisibility(View.VISIBLE);
                            payCard.setVisibility(View.GONE);
                        } else {
                            UpgradeActivity.this.findViewById(R.id.outside_no_payment_available).setVisibility(View.GONE);
                            payCard.setVisibility(View.VISIBLE);
                            // Runs after visibility is final, so the pre-selected card is always
                            // one that is shown.
                            selectVisibleCard();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // token and title are optional; a missing key leaves the previous value.
                        token = response.get("token").toString();
                    } catch (Exception e) {
                    }

                    try {
                        title = StringEscapeUtils.unescapeHtml4(response.get("title").toString());
                    } catch (Exception e) {
                    }

                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks a required key: post_status,
                    // cat_price, is_paid, featured, and post_cat and setted_cat for a priced
                    // category.
                    e.printStackTrace();
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadPostPremiumData();
                        }
                    });
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideStatusViews();
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadPostPremiumData();
                    }
                });
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> m = new HashMap<>();
                m.put("action", "getPostPremiumData");
                m.put("userId", settings.getUid());
                m.put("postId", postId);
                return m;
            }
        };
        // No retry policy is set here, so Volley's default applies, unlike the other requests in
        // this class.
        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPostPremiumData();
    }

    /**
     * Disposing and nulling the helper turns any billing callback that arrives later into a no-op;
     * the login service binding is then released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("charsoogh", "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        unbindBazaarService();
    }

    /**
     * Binds the store's login check service; the answer arrives in
     * BazaarServiceConnection.onServiceConnected, which clears the loading view. A failed bind is
     * reported at once.
     */
    private void bindBazaarService() {
        showLoading();
        boolean isBound = false;
        serviceConnection = new BazaarServiceConnection();
        Intent serviceIntent = new Intent("com.farsitel.bazaar.service.LoginCheckService.BIND");
        serviceIntent.setPackage("com.farsitel.bazaar");
        isBound = this.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        if (!isBound) {
            hideStatusViews();
            Toast.makeText(UpgradeActivity.this, getString(R.string.request_from_bazar_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The lookup either succeeds or throws NameNotFoundException, which is the only sign that the
     * package is absent.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only the connection held in serviceConnection is unbound; null means there is nothing to
     * release.
     */
    private void unbindBazaarService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            Log.d("LoginCheck", "releaseService(): unbound.");
        }
    }

    /**
     * Receives the login check binder. A logged-in answer sets bazaarLoggedIn for the pay card; a
     * logged-out answer only shows a hint and leaves the flag unchanged. A failing remote call
     * offers a retry that binds again.
     */
    public class BazaarServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = LoginCheckService.Stub.asInterface(service);
            try {
                hideStatusViews();
                if (billingService.isLoggedIn()) {
                    bazaarLoggedIn = true;
                } else {
                    Toast.makeText(UpgradeActivity.this, getString(R.string.please_login_to_bazar), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideStatusViews();
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        bindBazaarService();
                    }
                });
            }
            Log.e("LoginCheck", "onServiceConnected(): Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bazaarLoggedIn keeps its value after a disconnect; only the service reference is
            // cleared.
            billingService = null;
            Log.e("LoginCheck", "onServiceDisconnected(): Disconnected");
        }
    }




}
