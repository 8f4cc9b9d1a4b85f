/*
 * Verifies the code sent by SMS to the phone number from the intent, then signs the user in or
 * registers them. The exist extra chooses loginUser or registerUser in verifyAndLogin, which both
 * the submit button and the keyboard's done action call. SMS user consent can fill the code: the
 * registered SmsReceiver calls onSmsRetrieved, and its intent returns through onActivityResult
 * under request code 122. There four digits are extracted and submit is clicked. A ResendCountdown
 * posted on a Handler counts resendCountdown down once a second and then lets the user ask for a
 * new code through resendCode.
 */
package com.sytelor.app.charsoogh.activity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.sytelor.app.charsoogh.utils.SmsReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVerifySms extends ToolbarActivity implements SmsReceiver.SmsListener {

    EditText codeInput;
    CardView submitCard, changeNumberCard;
    TextView showNumberView, sendAgainView;
    /**
     * The exist extra: "true" (trimmed, case ignored) means login, and anything else means
     * register.
     */
    String existFlag;
    String phoneNumber;

    /**
     * Seconds until resend is allowed. ResendCountdown decrements it and ResendClickListener
     * resets it to 60.
     */
    int resendCountdown = 60;

    /**
     * Set from the from_ad extra; when true, a successful login finishes this screen without
     * opening MainActivity.
     */
    boolean fromAd = false;

    /**
     * Asks the server to send a new code for phoneNumber, with a token derived from the number. A
     * state of "true" shows a confirmation toast and any other state shows the server's msg.
     * Unparsable replies or network errors show a retry view that calls this method again.
     */
    final void resendCode() {

        // request CallBacks

        showLoading();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                hideStatusViews();

                try {
                    JSONObject object = new JSONObject(response);
                    if (object.get("state").toString().equalsIgnoreCase("true")) {
                        Toast.makeText(ActivityVerifySms.this,
                                getString(R.string.new_code_sent), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(ActivityVerifySms.this,
                                "" + object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception er) {
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            resendCode();
                        }
                    });
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        resendCode();
                    }
                });

            }
        };

        StringRequest request = new StringRequest(
                Request.Method.POST, General.getInstance().buildUrl(),
                responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "sendRegisterSms");
                // The username and the token input both pass through convertDigits, so both are
                // built from the same form of the number.
                params.put("username", "" + General.getInstance().convertDigits(phoneNumber));
                params.put("token", General.encryptWithExtra(
                        ActivityVerifySms.this, "mYToken", General.getInstance().convertDigits(phoneNumber)));

                return params;
            }
        };


        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);

    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it reports back through
     * onSmsRetrieved.
     */
    SmsReceiver smsReceiver;

    @Override
    public void onSmsRetrieved(Intent intent) {
        // The intent from the receiver is started for a result under request code 122, which
        // onActivityResult handles.
        startActivityForResult(intent, 122);
    }

    /**
     * Takes the first run of four digits after digit conversion. "Code 4821 is valid" gives 4821,
     * and "123456" gives 1234. With no four digits in a row the result is empty.
     */
    String extractCode(String receivedSms) {
        receivedSms = General.getInstance().convertDigits(receivedSms);
        Pattern pattern = Pattern.compile("(\\d{4})");
        Matcher matcher = pattern.matcher(receivedSms);
        String val = "";
        if (matcher.find()) {
            val = matcher.group(1);  // 4 digit number
        }
        return val;
    }

    /**
     * Sends phone and code to loginUser or registerUser. On success it stores phone and userId.
     * Without fromAd it opens MainActivity; with it, the screen just finishes and returns to its
     * caller. A code typed in Persian or Arabic digits is sent in ASCII ones.
     */
    public void verifyAndLogin(final String phone, String typedCode) {
        final String code = General.getInstance().convertDigits(typedCode);
        showLoading();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                hideStatusViews();

                try {
                    JSONObject object = new JSONObject(response);
                    // Only state "true" logs in: the phone and userId are saved before the screen
                    // is left.
                    if (object.get("state").toString().equalsIgnoreCase("true")) {
                        settings.setUserNumber(phone);
                        settings.saveLogin(
                                object.get("userId").toString());

                        if (!fromAd)
                            startActivity(new Intent(ActivityVerifySms.this, MainActivity.class));
                        finish();
                    } else {
                        String userText = getString(R.string.registeration_failed);

                        // The server's msg is appended only when it is present and not null.
                        if (!object.isNull("msg"))
                            userText += " : \n" + object.get("msg").toString();

                        Toast.makeText(ActivityVerifySms.this, userText, Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks state or userId, is only logged; the
                    // loading view is already hidden.
                    e.printStackTrace();
                }
            }
        };

        // Volley errors go to SmsErrorListener, which holds this activity, the phone and the
        // converted code.
        Response.ErrorListener errorListener = new SmsErrorListener(this, phone, code);

        StringRequest request = new StringRequest(
                Request.Method.POST, General.getInstance().buildUrl(),
                responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();


                // Login and register differ only in the action and the empty password field; in
                // both the code goes through encryptDeep.
                if (existFlag.trim().equalsIgnoreCase("true")) {
                    params.put("action", "loginUser");
                    // The phone is sent as passed in, without convertDigits.
                    params.put("username", phone);
                    params.put("code", General.encryptDeep(ActivityVerifySms.this, code));

                } else {
                    params.put("action", "registerUser");
                    params.put("username", phone);
                    params.put("password", "");
                    params.put("code", General.encryptDeep(ActivityVerifySms.this, code));
                }

                return params;
            }
        };


        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fill in the code from the retrieved SMS and submit it
        if (requestCode == 122 && resultCode == RESULT_OK) {
            // The extracted digits fill the field and submit runs as if tapped, so verification
            // starts without further input.
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            String code = extractCode(message);
            codeInput.setText(code);
            submitCard.callOnClick();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_activity);

        submitCard = (CardView) findViewById(R.id.submit_card);
        codeInput = (EditText) findViewById(R.id.code_et);
        showNumberView = (TextView) findViewById(R.id.show_number_tv);
        sendAgainView = (TextView) findViewById(R.id.send_again_tv);
        changeNumberCard = (CardView) findViewById(R.id.change_number_card);


        submitCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        changeNumberCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));

        setupToolbar(this, getString(R.string.sms_verification), getString(R.string.verify_the_code));

        // The number and exist extras are read without checks; the number also fills the xxx
        // placeholder of the sent-code label.
        phoneNumber = getIntent().getExtras().getString("number");
        existFlag = getIntent().getExtras().getString("exist");

        try {
            // from_ad is read as a boolean and is false when absent.
            fromAd = getIntent().getExtras().getBoolean("from_ad");
        } catch (Exception ee) {

        }

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyAndLogin(phoneNumber, codeInput.getText().toString());
                    General.hideKeyboard(ActivityVerifySms.this);

                    return true;
                }

                return false;
            }
        });

        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyAndLogin(phoneNumber, codeInput.getText().toString());
                General.hideKeyboard(ActivityVerifySms.this);
            }
        });


        hideSearchIcon();

        /// SMS autoFill
        smsReceiver = new SmsReceiver();
        smsReceiver.listener = this;
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter);
        // A null sender lets the consent request accept a message from any number.
        SmsRetriever.getClient(this).startSmsUserConsent(null);
        /// SMS autoFill

        showNumberView.setText(
                getString(R.string.sent_code_template)
                        .replace("xxx", phoneNumber)
        );

        changeNumberCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityVerifySms.this, LoginActivity.class);
                // Goes back to login for a new number; this screen finishes so it does not stay on
                // the back stack.
                i.putExtra("from_ad", "yes");
                startActivity(i);
                finish();
            }
        });

        sendAgainView.setText(getString(R.string.resend_code_template)
                .replace("xx", resendCountdown + ""));

        // The resend label starts grey and disabled while it shows 60, and stays so until the
        // countdown reaches zero.
        sendAgainView.setTextColor(Color.DKGRAY);
        sendAgainView.setClickable(false);
        sendAgainView.setEnabled(false);

        Handler handler = new Handler();
        // The first tick comes after one second; ResendCountdown reposts itself on this handler
        // until the count reaches zero.
        handler.postDelayed(new ResendCountdown(this, handler), 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver that onCreate registered.
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);

    }
}
