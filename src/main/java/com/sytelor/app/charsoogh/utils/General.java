package com.sytelor.app.charsoogh.utils;

import androidx.multidex.MultiDexApplication;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.najva.sdk.NajvaClient;
import com.najva.sdk.NajvaConfiguration;
import com.sytelor.app.android.R;

import java.math.BigInteger;

import org.json.JSONArray;

public class General extends MultiDexApplication {
    private RequestQueue requestQueue;
    public static final String TAG = General.class.getSimpleName();
    private static General instance;

    /**
     * Decodes the key five levels deep, adds the numeric ENCRYPT resource as a long, and encodes
     * the sum five levels deep again. If the key does not decode to a whole number, parseLong
     * throws NumberFormatException, since decryptHex yields "" on failure.
     */
    public static String obfuscateNumber(Context context, String key){
        String decryptedKey = General.decryptDeep(context, key);
        Long intKey =  Long.parseLong(decryptedKey);
        Long encryptPart = Long.parseLong(context.getString(R.string.ENCRYPT));
        return General.encryptDeep(context, ((Long)(intKey+encryptPart)) + "");
    }

    public static String encryptWithExtra(Context context, String extra, String input){
        // Appends the EXTRA2 resource to the input and encodes the result two levels deep.
        return encryptHex(context, encryptHex(context, input+context.getString(R.string.EXTRA2)));
    }
    public static String decryptHex(Context context, String input) {

        if (input == null){
            return "";
        }
        if (input.length() == 0){
            return "";
        }
        // The key is read on every call. ENCRYPT must be a decimal integer, or this constructor
        // throws outside the try.
        BigInteger key = new BigInteger(context.getResources().getString(R.string.ENCRYPT));
        try {
            // Reverses encryptHex: it parses the hex text, XORs it with the same key, and turns
            // the bytes back into a String with the default charset. Text that is not valid hex is
            // caught and gives "".
            BigInteger stringAsHex = new BigInteger(input, 16);
            BigInteger result = stringAsHex.xor(key);
            return new String(result.toByteArray());
        }catch (Exception ex){
            return "";
        }
    }

    public static String decryptDeep(Context context, String figure){
        // Removes five layers in the reverse order of encryptDeep. An empty string at any layer
        // stays empty to the end.
        return decryptHex(context, decryptHex(context, decryptHex(context, decryptHex(context, decryptHex(context, figure)))));
    }


    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    public static String encryptHex(Context context, String input) {
        if (input == null){
            return "";
        }
        if (input.length() == 0){
            return "";
        }
        // The input bytes are read as one big-endian signed number, XORed with the key and written
        // out in base 16. Null or empty input gives "" instead.
        BigInteger inputAsNumber = new BigInteger(input.getBytes());
        BigInteger key = new BigInteger(context.getResources().getString(R.string.ENCRYPT));
        BigInteger result = key.xor(inputAsNumber);
        return result.toString(16);
    }


    public static String encryptDeep(Context context, String figure){
        return encryptHex(context, encryptHex(context, encryptHex(context, encryptHex(context, encryptHex(context, figure)))));
    }


    /**
     * Returns null until onCreate has run.
     */
    public static synchronized General getInstance() {
        return instance;
    }



    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when nothing has focus. The exception that follows is
            // swallowed, so the call then does nothing.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception ex){}
    }

    public static boolean containsItem(Context context,String key){
        try {
            AppPreferences prefs = AppPreferences.getInstance(context);
            // The none-price list is a JSON array string stored in preferences. Entries and key
            // are compared trimmed and without regard to case. A malformed array, a null key or
            // any other exception gives false.
            JSONArray jdata = new JSONArray(prefs.getNonePrice());
            int length = jdata.length();
            for(int i=0;i<length;i++){
                if(jdata.get(i).toString().trim().equalsIgnoreCase(key.trim())){
                    return true;
                }
            }
            return false;
        }catch (Exception ex){
            return false;
        }

    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The shared TAG lets every request queued here be cancelled together with cancelAll(TAG).
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public boolean containsIgnoreCase(String mainstring, String searchstring) {
        // Because of the lowercase-both test, the result is a case-insensitive substring match.
        // Null arguments throw.
        if (mainstring.contains(searchstring))
            return true;
        else if (mainstring.toLowerCase().contains(searchstring.toLowerCase()))
            return true;
        else if (mainstring.contains(searchstring.toLowerCase()))
            return true;
        else if (mainstring.toLowerCase().contains(searchstring))
            return true;
        else
            return false;
    }

    public String convertDigits(String value){
        // The concatenation turns a null value into "null" instead of throwing. Each Persian digit
        // is then mapped to its ASCII digit, so "۱۲۳" gives "123".
        String newString = "" + value;
        newString = newString.replaceAll("۱", "1" );
        newString = newString.replaceAll("۲", "2" );
        newString = newString.replaceAll("۳", "3" );
        newString = newString.replaceAll("۴", "4" );
        newString = newString.replaceAll("۵", "5" );
        newString = newString.replaceAll("۶", "6" );
        newString = newString.replaceAll("۷", "7" );
        newString = newString.replaceAll("۸", "8" );
        newString = newString.replaceAll("۹", "9" );
        newString = newString.replaceAll("۰", "0" );
        return newString;


    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is created on first use with the application context, so it outlives any
            // single activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public String buildUrl(){
        AppPreferences prefs = new AppPreferences(this);
        String finalUrl = prefs.getScheme() + getResources().getString(R.string.HOST_ADDRESS) +
                "?app_version=v9";
        // The language is added only when one is stored and WPML support is neither empty nor
        // "false". For example, lang "fa" with support "true" gives
        // "...?app_version=v9&app_lg=fa".
        if(!prefs.getLang().equalsIgnoreCase("") && !prefs.getWpmlSupport().equalsIgnoreCase("false") && !prefs.getWpmlSupport().equalsIgnoreCase("")){

            finalUrl+="&app_lg="+prefs.getLang();

        }

        return finalUrl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code running during or after app creation can reach getInstance.
        instance = this;
        AppPreferences prefs = AppPreferences.getInstance(this);
        String fontName = prefs.getFont();
        try {
            // A font name with no matching asset throws here, and the fallback then picks a font
            // by the default language resource.
            FontManager.setDefaultFont(getApplicationContext(), "SERIF", "fonts/" + fontName + ".ttf");
        }catch (Exception ex){
            if(getResources().getString(R.string.DEFULT_LANG).equalsIgnoreCase("fa")){
                FontManager.setDefaultFont(getApplicationContext(), "SERIF", "fonts/ir_yekan.ttf");
            }else {
                FontManager.setDefaultFont(getApplicationContext(), "SERIF", "fonts/quicksand.ttf");
            }
        }
        try {
            // Failures while registering the NajvaClient lifecycle callbacks are ignored, so app
            // start continues.
            registerActivityLifecycleCallbacks(NajvaClient.getInstance(this, new NajvaConfiguration()));
        }catch (Exception ex){}

    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices.
        super.onTerminate();
        NajvaClient.getInstance().onAppTerminated();

    }
}
