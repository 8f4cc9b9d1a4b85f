package com.sytelor.app.charsoogh.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void encodingsRoundTripAndEmptyStaysEmpty() {
        String hex = General.encryptHex(context, "42xQx7");
        assertEquals("42xQx7", General.decryptHex(context, hex));
        assertEquals("123", General.decryptDeep(context, General.encryptDeep(context, "123")));
        String token = General.encryptWithExtra(context, "mYToken", "09120000001");
        // Two hex decodings give the phone number followed by a suffix, which is how
        // Backend.sendRegisterSms reads its token before matching the prefix against the username.
        assertEquals("09120000001zYz", General.decryptHex(context, General.decryptHex(context, token)));

        assertEquals("", General.encryptHex(context, ""));
        assertEquals("", General.decryptHex(context, null));
        assertEquals("", General.decryptHex(context, "not hex"));
    }

    @Test
    public void obfuscateNumberAddsTheKeyToTheDecodedNumber() {
        String key = General.encryptDeep(context, "120");
        // This is the same arithmetic Backend.tokenOk relies on: it deep-decodes the app's answer
        // and compares it with the issued number plus the ENCRYPT key.
        long sum = 120 + Long.parseLong(context.getString(com.sytelor.app.android.R.string.ENCRYPT));
        assertEquals(String.valueOf(sum), General.decryptDeep(context, General.obfuscateNumber(context, key)));
    }

    @Test
    public void languageJoinsTheUrlWithAnAmpersand() {
        AppPreferences prefs = AppPreferences.getInstance(context);
        assertEquals("http://localhost:8765/CharsooghApp?app_version=v9", General.getInstance().buildUrl());
        prefs.setLang("en");
        prefs.setWpmlSupport("true");
        assertEquals("http://localhost:8765/CharsooghApp?app_version=v9&app_lg=en", General.getInstance().buildUrl());
    }
}
