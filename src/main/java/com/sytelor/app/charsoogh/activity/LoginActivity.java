/*
 * Runs the login screen, offering SMS login or email/phone-and-password login depending on a
 * settings value, plus links to registration, the rules page and password reset. Each login action
 * posts a form to the URL from General's buildUrl() through the shared Volley queue. Each request
 * shows the loading view first, and each response or error handler clears it. A successful SMS
 * request moves on to ActivityVerifySms, and a successful password login stores the user in
 * AppPreferences and opens MainActivity. The register form is a RegisterFragment shown in a
 * container that onBackPressed hides again.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.fragment.RegisterFragment;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends ToolbarActivity {

    CardView smsLoginCard;
    EditText mobileNumberField;
    CardView emailLoginCard;
    View emailLoginLayout;
    View smsLoginLayout;
    EditText emailPhoneField;
    EditText passwordField;
    /**
     * Becomes true in onCreate when the launching intent carries any "from_ad" extra, whatever its
     * value, and is passed on to the SMS verification screen.
     */
    boolean fromAd = false;

    /**
     * Asks the server to send a verification SMS to the number in mobileNumberField. Callers check
     * beforehand that the converted number starts with "0" and is longer than 10 characters.
     */
    private void sendRegisterSms(){
        showLoading();
        Request<String> request;
        request = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(), new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                hideStatusViews();
                try{
                    JSONObject jsonResult = new JSONObject(response);
                    // Only a "state" of "true", in any letter case, counts as success. Any other
                    // value shows the server's "msg" as a toast and leaves the user on this
                    // screen.
                    if(jsonResult.get("state").toString().equalsIgnoreCase("true")) {
                        Intent i = new Intent(LoginActivity.this, ActivityVerifySms.class);
                        i.putExtra("number", General.getInstance().convertDigits(mobileNumberField.getText().toString()));
                        i.putExtra("exist", jsonResult.get("exist").toString());
                        i.putExtra("from_ad",fromAd);
                        startActivity(i);
                        // The login screen is closed, so returning from verification does not come
                        // back here.
                        finish();
                    }else{
                        Toast.makeText(LoginActivity.this,""+ jsonResult.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            sendRegisterSms();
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
                        sendRegisterSms();
                    }
                });
            }
        }){
            // Volley asks for these parameters when it builds the request body, so the number is
            // read from the field at that point, not when the request is created.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                //POST parameters
                params.put("action", "sendRegisterSms");
                params.put("username", General.getInstance().convertDigits(mobileNumberField.getText().toString()));
                params.put("token", General.encryptWithExtra(LoginActivity.this,"mYToken", General.getInstance().convertDigits(mobileNumberField.getText().toString())));
                return params;
            }
        };

        request.setShouldCache(false);
        // This is the only request in the screen that sets its own retry policy. The other two
        // keep Volley's default.
        request.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Hides the soft keyboard before showing the toast. With no focused view it uses a new View,
     * and any failure while hiding is ignored so the toast still appears.
     */
    private void showMessage(String msg){
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v == null)
                v = new View(this);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }catch (Exception e){

        }
        Toast.makeText(this, msg , Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server for a password-reset address and opens it in a browser app. Only the action
     * name is sent, so the request is the same for every user.
     */
    private void requestPasswordReset(){
        showLoading();
        Request<String> request;
        request = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(), new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {

                try{

                    hideStatusViews();
                    JSONObject jsonResult = new JSONObject(response);
                    String url = jsonResult.get("url").toString();
                    // makeMainSelectorActivity builds an intent that targets an app in the browser
                    // category, and the server's "url" is set as its data. A missing "url" key, or
                    // a failure to start the intent, falls to the catch and shows the
                    // connection-problem message.
                    Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER );
                    browserIntent.setData( Uri.parse(url));
                    startActivity(browserIntent);
                }catch (Exception e){

                    showMessage(getString(R.string.connection_problem));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideStatusViews();
                showMessage(getString(R.string.connection_problem));
            }
        }){
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                //POST parameters
                params.put("action", "lostPassword");
                return params;
            }
        };

        request.setShouldCache(false);

        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Logs in with the phone or email and password fields, after validateInputs has passed.
     */
    private void loginWithEmail(){
        showLoading();
        Request<String> request;
        request = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(), new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                hideStatusViews();
                try{
                    JSONObject jsonResult = new JSONObject(response);
                    // Only the exact value "false", ignoring case, is handled as a login failure.
                    // Any other "state" is treated as success.
                    if(jsonResult.get("state").toString().equalsIgnoreCase("false")){
                        //handle log in error
                        showMessage(jsonResult.get("msg").toString());
                    }else{
                        //go back to app
                        showMessage(getString(R.string.successfully_logged));
                        AppPreferences prefs = AppPreferences.getInstance(LoginActivity.this);
                        // The stored user number is the raw text of the field, not a
                        // digit-converted copy as in the SMS flow.
                        prefs.setUserNumber(emailPhoneField.getText().toString());
                        prefs.saveLogin(jsonResult.get("userId").toString());
                        prefs.setUserEmail(jsonResult.get("email").toString());
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }
                }catch (Exception e){
                    showMessage(getString(R.string.connection_problem));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideStatusViews();
                showMessage(getString(R.string.connection_problem));
            }
        }){
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                //POST parameters
                params.put("action", "loginWithEmail");
                params.put("phone", emailPhoneField.getText().toString());
                params.put("password", passwordField.getText().toString());
                return params;
            }
        };

        request.setShouldCache(false);

        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Requires at least 10 characters in the phone/email field and at least 6 in the password
     * field. The phone check runs first, so when both are too short only the phone message is
     * shown. For example, a 10-character phone and a 5-character password give the short-password
     * message.
     */
    private boolean validateInputs(){
        if(emailPhoneField.getText().toString().length() > 9) {
            if (passwordField.getText().toString().length() > 5) {
                return true;
            }else{
                showMessage(getString(R.string.password_is_short));
                return false;
            }

        }else{
            showMessage(getString(R.string.incorrect_phone_entered));
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag("REGISTER_FRAG") != null && fm.findFragmentByTag("REGISTER_FRAG").isVisible()){
            findViewById(R.id.fragmant_container).setVisibility(View.GONE);

            try {
                for (Fragment frag : getSupportFragmentManager().getFragments()) {
                    /// Check if fragment exists
                    if (frag != null) {
                        // Remove fragment
                        FragmentTransaction ft = getSupportFragmentManager()
                                .beginTransaction();
                        ft.remove(frag);
                        ft.commit();
                    }
                }
            }catch (Exception e){}

        }else {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        smsLoginCard = (CardView)findViewById(R.id.login_sms_card);
        mobileNumberField = (EditText)findViewById(R.id.mobile_number_et);
        emailLoginCard = (CardView)findViewById(R.id.go_login_email);
        // The primary color from settings gets a "#" prefix, so it must be hex digits without one.
        // Otherwise Color.parseColor throws an IllegalArgumentException.
        smsLoginCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        emailLoginCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        emailLoginLayout = findViewById(R.id.login_email_number);
        smsLoginLayout = findViewById(R.id.login_with_sms);
        emailPhoneField = (EditText)findViewById(R.id.email_phone_et);
        passwordField = (EditText)findViewById(R.id.email_pass_et);

        // A value of "email", in any letter case, shows the password login. Any other value shows
        // the SMS login.
        if(settings.getSmsPanel().equalsIgnoreCase("email")){
            emailLoginLayout.setVisibility(View.VISIBLE);
            smsLoginLayout.setVisibility(View.GONE);
        }else{
            emailLoginLayout.setVisibility(View.GONE);
            smsLoginLayout.setVisibility(View.VISIBLE);
        }


        try {
            if (getIntent().getExtras() != null && getIntent().getExtras().get("from_ad") != null) {
                fromAd = true;
            }
        }catch (Exception e){

        }

        mobileNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionCode, KeyEvent keyEvent) {
                boolean handled = false;

                // Only the IME "done" action is handled. It returns true, so the keyboard's
                // default action is skipped, while other actions return false and keep their
                // default handling.
                if (actionCode == EditorInfo.IME_ACTION_DONE) {
                    String convertedStr = General.getInstance().convertDigits(mobileNumberField.getText().toString());
                    // The number is checked after convertDigits. For example, an 11-character
                    // string starting with "0" sends the SMS, while a 10-character one, or one
                    // without the leading "0", marks the field with an error.
                    if(convertedStr.startsWith("0") && convertedStr.length() > 10){
                        sendRegisterSms();
                    }else {
                    mobileNumberField.setError(getString(R.string.incorrect_number));
                    Toast.makeText(LoginActivity.this, getString(R.string.wrong_number_notice), Toast.LENGTH_SHORT).show();
                    }
                    General.hideKeyboard(LoginActivity.this);
                    handled = true;
                }

                return handled;

            }
        });

        smsLoginCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String convertedStr = General.getInstance().convertDigits(mobileNumberField.getText().toString());
                if(convertedStr.startsWith("0") && convertedStr.length() > 10){
                    sendRegisterSms();
                }else{
                    mobileNumberField.setError(getString(R.string.incorrect_number));
                    Toast.makeText(LoginActivity.this, getString(R.string.wrong_number_notice), Toast.LENGTH_SHORT).show();
                }
                General.hideKeyboard(LoginActivity.this);
            }
        });

        // Both rules links open the same page, using the rules page id from settings.
        findViewById(R.id.rules_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(LoginActivity.this,ActivityPage.class);
                i.putExtra("title",getString(R.string.rules_and_regulation));
                i.putExtra("pageId",settings.getRulesId());
                startActivity(i);
            }
        });
        findViewById(R.id.rules2_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(LoginActivity.this,ActivityPage.class);
                i.putExtra("title",getString(R.string.rules_and_regulation));
                i.putExtra("pageId",settings.getRulesId());
                startActivity(i);
            }
        });

        emailLoginCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateInputs()) {
                    loginWithEmail();
                }
            }
        });
        findViewById(R.id.go_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.fragmant_container).setVisibility(View.VISIBLE);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The tag "REGISTER_FRAG" is the one onBackPressed looks up to decide whether Back
                // should close the register form.
                ft.replace(R.id.fragmant_container, new RegisterFragment(), "REGISTER_FRAG");
                ft.addToBackStack("REGISTER_FRAG");

                ft.commit();
            }
        });

        findViewById(R.id.lost_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordReset();
            }
        });

        // The toolbar is set up last, after setContentView has inflated the layout that holds it.
        setupToolbar(this,getString(R.string.login),getString(R.string.login_into_app));
        hideSearchIcon();
    }
}
