/*
 * Covers the login screen and the SMS verification screen against the Backend on Backend.PORT. One
 * test logs in a known number by SMS and goes through a wrong code, the resend timer and the
 * change-number card. Another covers login with an email or phone plus a password, registration,
 * and the lost-password link. A third registers a new number from an ad, reading the code through
 * the SMS retriever consent flow. setSmsPanel("sms") switches the login screen to its SMS layout;
 * otherwise the email and number layout shows. Login state is checked through the application's
 * AppPreferences, which the screens write.
 */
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

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Read after each step to see what the screens stored: login flag, uid, number and email.
     */
    private final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());

    private static String persian(String digits) {
        StringBuilder out = new StringBuilder();
        for (char c : digits.toCharArray()) out.append((char) ('\u06F0' + c - '0'));
        return out.toString();
    }

    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    @Test
    public void smsLoginWithCodeResendAndChangeNumber() {
        Backend backend = backend();
        // With this panel value, the SMS layout is visible and the email and number layout is
        // gone, as the next two lines assert.
        prefs.setSmsPanel("sms");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_with_sms).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_email_number).getVisibility());

        // A ten-digit number without the leading 0 is refused with the wrong-number notice, and no
        // SMS is requested.
        type(login, R.id.mobile_number_et, "9120000001");
        login.findViewById(R.id.login_sms_card).performClick();
        assertEquals(login.getString(R.string.wrong_number_notice), ShadowToast.getTextOfLatestToast());

        // The same number typed in Persian digits is accepted and sent as ASCII, "09120000001".
        type(login, R.id.mobile_number_et, persian("09120000001"));
        login.findViewById(R.id.login_sms_card).performClick();
        Map<String, String> sent = waitForRequest(backend, "sendRegisterSms");
        assertEquals("09120000001", sent.get("username"));
        Intent toVerify = started(ActivityVerifySms.class);
        // "exist" is "true" for a number the backend knows; a new number gives "false" in the last
        // test. The login screen finishes once the verify screen is started.
        assertEquals("true", toVerify.getStringExtra("exist"));
        assertTrue(login.isFinishing());

        ActivityVerifySms verify = Robolectric.buildActivity(ActivityVerifySms.class, toVerify).setup().get();
        TextView again = verify.findViewById(R.id.send_again_tv);
        String firstLabel = again.getText().toString();
        assertTrue(((TextView) verify.findViewById(R.id.show_number_tv)).getText().toString().contains("09120000001"));
        // smsCode reads the code issued for this number; the ternary always types a different
        // code, 2222 if the real one is 1111.
        String firstCode = backend.smsCode("09120000001");

        type(verify, R.id.code_et, firstCode.equals("1111") ? "2222" : "1111");
        verify.findViewById(R.id.submit_card).performClick();
        // The refusal comes after the loginUser request, and the toast carries the backend's
        // message, so both are polled together.
        waitFor("refusal", () -> lastRequest(backend, "loginUser") != null && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Wrong code"));
        assertFalse(prefs.isLogged());

        // The resend link stays disabled until its timer runs out; idling the main looper for 60
        // seconds of virtual time enables it.
        assertFalse(again.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(again.isEnabled());
        // Counting requests first pins down which request the resend made, and it must be
        // sendRegisterSms; after the click the label reads as it did when the screen opened.
        int before = backend.requests().size();
        again.performClick();
        assertEquals(firstLabel, again.getText().toString());
        waitFor("resend", () -> backend.requests().size() > before);
        assertEquals("sendRegisterSms", backend.requests().get(before).get("action"));

        // The code is read again after the resend, since a new one may have been issued, and it is
        // typed in Persian digits.
        type(verify, R.id.code_et, persian(backend.smsCode("09120000001")));
        verify.findViewById(R.id.submit_card).performClick();
        started(MainActivity.class);
        // A correct code opens MainActivity and stores the login flag, uid "1" and the number.
        assertTrue(prefs.isLogged());
        assertEquals("1", prefs.getUid());
        assertEquals("09120000001", prefs.getUserNumber());

        // A second verify screen from the same intent checks the change-number card, which returns
        // to LoginActivity and finishes.
        ActivityVerifySms other = Robolectric.buildActivity(ActivityVerifySms.class, toVerify).setup().get();
        other.findViewById(R.id.change_number_card).performClick();
        started(LoginActivity.class);
        assertTrue(other.isFinishing());
    }

    /**
     * Polls until the latest toast equals the text exactly; a toast with extra words does not
     * count.
     */
    private static void waitForToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Without setSmsPanel, the email and number layout is the one shown.
     */
    @Test
    public void emailLoginRegisterAndLostPassword() {
        Backend backend = backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_email_number).getVisibility());
        View submit = login.findViewById(R.id.go_login_email);

        type(login, R.id.email_phone_et, "a@b.co");
        type(login, R.id.email_pass_et, "secret123");
        submit.performClick();
        assertEquals(login.getString(R.string.incorrect_phone_entered), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email_phone_et, "ali@example.com");
        type(login, R.id.email_pass_et, "12345");
        submit.performClick();
        assertEquals(login.getString(R.string.password_is_short), ShadowToast.getTextOfLatestToast());
        // Neither refused input reached the backend: no loginWithEmail request was made.
        assertNull(lastRequest(backend, "loginWithEmail"));

        // A wrong password does reach the backend, its message is shown as a toast, and the user
        // stays logged out.
        type(login, R.id.email_pass_et, "secret124");
        submit.performClick();
        waitForToast("Wrong username or password");
        assertFalse(prefs.isLogged());
        type(login, R.id.email_pass_et, "secret123");
        submit.performClick();
        started(MainActivity.class);
        assertEquals("1", prefs.getUid());
        assertEquals("ali@example.com", prefs.getUserEmail());
        // Logging out lets the next screen start fresh without a stored login.
        prefs.logout();

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.go_register).performClick();
        // Idling lets the switch to the register form finish before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.register_username_et, persian("09121112233"));
        type(login, R.id.register_password_et, "newpass1");
        login.findViewById(R.id.register_submit_card).performClick();
        // The registration request carries no code field; getOrDefault turns a missing field into
        // "".
        assertEquals("", waitForRequest(backend, "registerUser").getOrDefault("code", ""));
        started(MainActivity.class);
        // Saved so the login with the same number and password can be shown to return the same
        // account.
        String uid = prefs.getUid();
        assertEquals("09121112233", prefs.getUserNumber());
        prefs.logout();

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_phone_et, "09121112233");
        type(login, R.id.email_pass_et, "newpass1");
        login.findViewById(R.id.go_login_email).performClick();
        started(MainActivity.class);
        assertEquals(uid, prefs.getUid());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.lost_pass).performClick();
        // A one-slot array and an effectively final copy of login let the lambda keep the intent,
        // since login itself is reassigned above.
        Intent[] browser = new Intent[1];
        LoginActivity screen = login;
        waitFor("browser", () -> (browser[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The link opens the lost-password path on Backend.PORT, through a selector in the browser
        // category.
        assertEquals("http://localhost:" + Backend.PORT + "/lost-password", browser[0].getDataString());
        assertTrue(browser[0].getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    }

    @Test
    public void fromAnAdANewNumberRegistersWithTheCodeReadFromTheSmsAndGoesBack() {
        Backend backend = backend();
        prefs.setSmsPanel("sms");
        // The from_ad extra makes a successful registration finish back rather than start
        // MainActivity, which the last checks of this test confirm.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("from_ad", "yes")).setup().get();
        type(login, R.id.mobile_number_et, "09125556677");
        login.findViewById(R.id.login_sms_card).performClick();
        Intent toVerify = started(ActivityVerifySms.class);
        // "false" for an unknown number, so the verify screen registers this number rather than
        // logging it in.
        assertEquals("false", toVerify.getStringExtra("exist"));
        ActivityVerifySms verify = Robolectric.buildActivity(ActivityVerifySms.class, toVerify).setup().get();

        Intent consent = new Intent("consent");
        // A successful SMS_RETRIEVED broadcast with a consent intent; after the idle, the screen
        // must start that intent for a result with code 122.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(verify).getNextStartedActivityForResult();
        assertEquals(122, asked.requestCode);
        // Answering RESULT_OK with a message that contains the code lets the screen pull the code
        // out and send registerUser for this number.
        shadowOf(verify).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
                "Your code is " + backend.smsCode("09125556677")));
        Map<String, String> sent = waitForRequest(backend, "registerUser");
        assertEquals("09125556677", sent.get("username"));
        waitFor("back to the ad", verify::isFinishing);
        // The consent intent is the only activity started app-wide, so no MainActivity was opened
        // before the screen finished.
        assertEquals(consent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(prefs.isLogged());
        assertFalse(prefs.getUid().matches("[1-4]"));
    }
}
