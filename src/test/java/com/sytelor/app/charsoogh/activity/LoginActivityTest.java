package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());

    private static String persian(String digits) {
        StringBuilder out = new StringBuilder();
        for (char c : digits.toCharArray()) out.append((char) ('\u06F0' + c - '0'));
        return out.toString();
    }

    private static void type(android.app.Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    @Test
    public void smsLoginWithCodeResendAndChangeNumber() {
        Backend backend = backend();
        prefs.setSmsPanel("sms");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_with_sms).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_email_number).getVisibility());

        type(login, R.id.mobile_number_et, "9120000001");
        login.findViewById(R.id.login_sms_card).performClick();
        assertEquals(login.getString(R.string.wrong_number_notice), ShadowToast.getTextOfLatestToast());

        type(login, R.id.mobile_number_et, persian("09120000001"));
        login.findViewById(R.id.login_sms_card).performClick();
        Map<String, String> sent = waitForRequest(backend, "sendRegisterSms");
        assertEquals("09120000001", sent.get("username"));
        Intent toVerify = started(ActivityVerifySms.class);
        assertEquals("true", toVerify.getStringExtra("exist"));
        assertTrue(login.isFinishing());

        ActivityVerifySms verify = Robolectric.buildActivity(ActivityVerifySms.class, toVerify).setup().get();
        TextView again = verify.findViewById(R.id.send_again_tv);
        String firstLabel = again.getText().toString();
        assertTrue(((TextView) verify.findViewById(R.id.show_number_tv)).getText().toString().contains("09120000001"));
        String firstCode = backend.smsCode("09120000001");

        type(verify, R.id.code_et, firstCode.equals("1111") ? "2222" : "1111");
        verify.findViewById(R.id.submit_card).performClick();
        waitFor("refusal", () -> lastRequest(backend, "loginUser") != null && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Wrong code"));
        assertFalse(prefs.isLogged());

        assertFalse(again.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(again.isEnabled());
        int before = backend.requests().size();
        again.performClick();
        assertEquals(firstLabel, again.getText().toString());
        waitFor("resend", () -> backend.requests().size() > before);
        assertEquals("sendRegisterSms", backend.requests().get(before).get("action"));

        type(verify, R.id.code_et, persian(backend.smsCode("09120000001")));
        verify.findViewById(R.id.submit_card).performClick();
        started(MainActivity.class);
        assertTrue(prefs.isLogged());
        assertEquals("1", prefs.getUid());
        assertEquals("09120000001", prefs.getUserNumber());

        ActivityVerifySms other = Robolectric.buildActivity(ActivityVerifySms.class, toVerify).setup().get();
        other.findViewById(R.id.change_number_card).performClick();
        started(LoginActivity.class);
        assertTrue(other.isFinishing());
    }
}
