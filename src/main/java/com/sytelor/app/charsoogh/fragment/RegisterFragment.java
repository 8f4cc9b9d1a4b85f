/*
 * Collects a username and password, checks them locally, and posts a registerUser request. The
 * submit card's click runs getUsername to accept an email or a mobile number, then checks the
 * password length, and only then calls registerUser. While the request is pending the progress
 * view shows and the card is disabled; both callbacks undo this before handling the result, unless
 * the fragment has lost its activity.
 */
package com.sytelor.app.charsoogh.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registration by email or mobile number and a password, shown over the login screen. A
 * successful registration logs the user in and opens MainActivity.
 */
public class RegisterFragment extends Fragment {

    EditText usernameField;
    EditText passwordField;
    CardView submitCard;
    View progress;

    public RegisterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        usernameField = view.findViewById(R.id.register_username_et);
        passwordField = view.findViewById(R.id.register_password_et);
        submitCard = view.findViewById(R.id.register_submit_card);
        progress = view.findViewById(R.id.register_progress);

        // The card takes the app's saved primary colour, which is stored without the leading "#".
        submitCard.setCardBackgroundColor(Color.parseColor("#" + AppPreferences.getInstance(getActivity()).getPrimaryColor()));
        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                General.hideKeyboard(getActivity());
                String username = getUsername();
                // The username is checked before the password, so with both wrong only the
                // username message shows.
                if (username == null) {
                    showMessage(getString(R.string.incorrect_phone_entered));
                } else if (passwordField.getText().toString().length() < 6) {
                    showMessage(getString(R.string.password_is_short));
                } else {
                    registerUser(username, passwordField.getText().toString());
                }
            }
        });
        return view;
    }

    /**
     * The typed email, or the typed mobile number with its digits converted to ASCII; null when it
     * is neither. A mobile number follows the login screen's rule: it starts with 0 and has at
     * least 11 characters.
     */
    private String getUsername() {
        String typed = usernameField.getText().toString().trim();
        // An email is returned as typed, after trimming.
        if (Patterns.EMAIL_ADDRESS.matcher(typed).matches())
            return typed;
        String number = General.getInstance().convertDigits(typed);
        // The converted text must be a 0 followed by at least ten digits; a 0 plus nine digits, or
        // any non-digit such as a space or +, is rejected.
        if (number.matches("0[0-9]{10,}"))
            return number;
        return null;
    }

    private void showMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void registerUser(final String username, final String password) {
        progress.setVisibility(View.VISIBLE);
        // Disabling the card keeps a second tap from sending another request while this one is
        // pending.
        submitCard.setEnabled(false);

        StringRequest request = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The fragment may have been detached while the request ran; then its views and
                // activity are not touched.
                if (getActivity() == null)
                    return;
                progress.setVisibility(View.GONE);
                submitCard.setEnabled(true);
                try {
                    JSONObject jsonResult = new JSONObject(response);
                    // Compared as text, so a JSON true and the string "true" both count as
                    // success; any other value shows the server's msg.
                    if (jsonResult.get("state").toString().equalsIgnoreCase("true")) {
                        AppPreferences prefs = AppPreferences.getInstance(getActivity());
                        // The login is saved before MainActivity starts, so that screen can read
                        // it.
                        prefs.saveLogin(jsonResult.get("userId").toString());
                        prefs.setUserNumber(username);
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        // Finishing the host activity keeps Back from returning to the login
                        // screen.
                        getActivity().finish();
                    } else {
                        showMessage(jsonResult.get("msg").toString());
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or one missing state, userId or msg, lands here and
                    // shows the connection message.
                    showMessage(getString(R.string.connection_problem));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null)
                    return;
                progress.setVisibility(View.GONE);
                submitCard.setEnabled(true);
                showMessage(getString(R.string.connection_problem));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "registerUser");
                // username is the checked email or the converted number, and the same value is
                // stored as the user number after success.
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };

        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }
}
