/*
 * Wraps one private SharedPreferences file named "prefs" as typed getters and setters for app
 * settings, login state, favorites and display options. Setters write through a single shared
 * editor and call apply, so later reads see a change at once while the disk write happens in the
 * background. Most values are stored as strings; the JSON getters parse stored text and, depending
 * on the method, fall back to an empty value, return null or throw. Favorites are kept per city
 * under a key built from the current city, so setCity decides which list the favorite methods read
 * and write. Several getters fall back to app resource strings.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.sytelor.app.android.R;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * Backing store for every getter; all instances built on the same context share this one file.
     */
    SharedPreferences prefs;
    /**
     * One editor is created per instance and reused by every setter, so each put is followed by
     * apply to commit it.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Kept for resource lookups: the default-value getters, getFont and getCityLabel read strings
     * through it.
     */
    Context appContext;

    public AppPreferences(Context context) {
        this.appContext = context;
        // MODE_PRIVATE keeps the file readable only by this app; the name "prefs" must match
        // wherever else the file is opened.
        prefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Builds a fresh wrapper on each call rather than caching one; instances stay consistent
     * because they all open the same named preferences file.
     */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    // XORs the bytes of data (as a big integer) with the decimal key and returns the result in hex.
    public static String encodeXor(String data, String key) {
        // Null and empty input both give "" before any BigInteger work.
        if (data == null) return "";
        if (data.length() == 0) return "";
        // getBytes uses the platform default charset, and BigInteger reads the bytes as a signed
        // big-endian number, so "A" (byte 0x41) becomes 65.
        BigInteger b1 = new BigInteger(data.getBytes());
        // The key must be a decimal integer string; anything else makes this constructor throw
        // NumberFormatException.
        BigInteger b2 = new BigInteger(key);
        b1 = b1.xor(b2);
        // Hex output has no leading zeros; e.g. data "A" with key "1" gives 65 xor 1 = 64,
        // returned as "40".
        return b1.toString(16);
    }

    public String getFacebook() {
        return prefs.getString("facebook","");
    }

    public String getToolbarStyle() {
        return prefs.getString("toolbar_style","");
    }

    public void setForwardToUpgrade(String string) {
        prefsEditor.putString("setForwardToUpgrade",string).apply();
    }

    public void setUploadType(String upload_type) {
        prefsEditor.putString("upload_type",upload_type).apply();
    }

    /**
     * The list lives under "fav_array_" plus the current city, so changing the city switches to a
     * different list; with nothing stored the "[]" default gives an empty array, and stored text
     * that is not an array throws JSONException.
     */
    public JSONArray getFavorites() throws JSONException {
        String allFavorite = prefs.getString("fav_array_"+getCity(), "[]");
        return new JSONArray(allFavorite);
    }

    public String getTopNavLoc() {
        return prefs.getString("top_nav_loc","off");
    }

    public void setIndex(String index) {
        prefsEditor.putString("index",index).apply();
    }

    public void setUserEmail(String string) {
        prefsEditor.putString("userEmail",string).apply();
    }

    public String getFeatured() {
        return prefs.getString("featured","");
    }

    public JSONArray getTopNavItems() {
        try {
            JSONArray response;
            // The "" default cannot be parsed as an array, so an unset value drops into the catch
            // below.
            response = new JSONArray(prefs.getString("top_nav_items", ""));
            return response;
        } catch (Exception e) {
            try {
                // A missing or unparsable stored value yields an empty array.
                return new JSONArray();
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public void setInstagram(String string) {
        prefsEditor.putString("instagram",string).apply();
    }

    public void setUserNumber(String string) {
        prefsEditor.putString("userNumber",string).apply();
    }

    public String getFixedSearch() {
        return prefs.getString("fixed_search","");
    }

    public String getTopNavMenuTitleStyle() {
        return prefs.getString("top_nav_menu_title_style","");
    }

    public void setItemStyleApp(String id) {
        prefsEditor.putString("item_style_app",id).apply();
    }

    public void setBlogVisitEnable(String blog_visit_enable) {
        prefsEditor.putString("blog_visit_enable",blog_visit_enable).apply();
    }

    public String getFont() {
        // This check runs first, so English under WPML support always gets this font whatever the
        // stored font_app value is.
        if (getWpmlSupport().equalsIgnoreCase("true") && getLang().equalsIgnoreCase("en")) {
            return "quicksand";
        }

        // Only when the resource default language is "fa" is the stored font consulted, falling
        // back to "ir_yekan" if none was saved; any other default language ignores font_app.
        if (appContext.getResources().getString(R.string.DEFULT_LANG).equalsIgnoreCase("fa")) {
            return prefs.getString("font_app","ir_yekan");
        } else {
            return "quicksand";
        }
    }

    public String getTwitter() {
        return prefs.getString("twitter","");
    }

    public void setLadder(String string) {
        prefsEditor.putString("ladder",string).apply();
    }

    public void setVisitEnabled(String string) {
        prefsEditor.putString("visit_enabled",string).apply();
    }

    /**
     * Reads the "setForwardToUpgrade" key, the same one written by setForwardToUpgrade.
     */
    public String getForwardToUpgrade() {
        return prefs.getString("setForwardToUpgrade","");
    }

    public String getUploadType() {
        return prefs.getString("upload_type","on");
    }

    /**
     * Stored under "lang_", which getLang reads and getFont compares against "en".
     */
    public void setLang(String string) {
        prefsEditor.putString("lang_",string).apply();
    }

    public void setWarning(String warning) {
        prefsEditor.putString("warning",warning).apply();
    }

    public String getIndex() {
        return prefs.getString("index","");
    }

    public String getUserEmail() {
        return prefs.getString("userEmail","");
    }

    public void setLinkedin(String string) {
        // Calls toString on the argument, so a null value throws NullPointerException here instead
        // of being stored.
        prefsEditor.putString("linkedin",string.toString());
        prefsEditor.apply();
    }

    public void setWhats(String string) {
        prefsEditor.putString("whats",string).apply();
    }

    public String getInstagram() {
        return prefs.getString("instagram","");
    }

    public String getUid() {
        return prefs.getString("uid","");
    }

    /**
     * Pairs with logout and isLogged: the uid and the "logged" flag are set together so both read
     * consistently afterwards.
     */
    public void saveLogin(String uid) {
        prefsEditor.putString("uid",uid).apply();
        prefsEditor.putBoolean("logged",true).apply();
        prefsEditor.apply();
    }

    public void setWpmlSupport(String string) {
        prefsEditor.putString("wpml_support",string).apply();
    }

    public String getUserNumber() {
        return prefs.getString("userNumber","");
    }

    public void setMaxNum(String max_num) {
        prefsEditor.putString("max_num",max_num).apply();
    }

    public void setYoutube(String string) {
        prefsEditor.putString("youtube",string.toString());
        prefsEditor.apply();
    }

    public String getItemStyleApp() {
        return prefs.getString("item_style_app","");
    }

    public String getBlogVisitEnable() {
        return prefs.getString("blog_visit_enable","");
    }

    public void setMemoryStory(String string) {
        prefsEditor.putString("memory_story",string).apply();
    }

    public void setZeroPrice(String zero_price) {
        prefsEditor.putString("zero_price",zero_price).apply();
    }

    public String getLadder() {
        return prefs.getString("ladder","");
    }

    public String getVisitEnabled() {
        return prefs.getString("visit_enabled","");
    }

    public void setNonePrice(String none_price) {
        prefsEditor.putString("none_price",none_price).apply();
    }

    public void setMapActive(boolean active) {
        prefsEditor.putBoolean("map_active",active).apply();
    }

    /**
     * Returns "" until setLang has run, so getFont's English check does not match on a fresh
     * install.
     */
    public String getLang() {
        return prefs.getString("lang_","");
    }

    public String getWarning() {
        return prefs.getString("warning","");
    }

    public void setOtherAds(String others_ads) {
        prefsEditor.putString("other_ads",others_ads).apply();
    }

    public String getLinkedin() {
        return prefs.getString("linkedin","");
    }

    public String getWhats() {
        return prefs.getString("whats","");
    }

    public void setPaymentMethod(String method) {
        prefsEditor.putString("payment_method",method).apply();
    }

    public String getMaxNum() {
        // Default is the string "5"; callers must parse it themselves.
        return prefs.getString("max_num","5");
    }

    public String getWpmlSupport() {
        return prefs.getString("wpml_support","");
    }

    public void setPlanEnable(String plan_enable) {
        prefsEditor.putString("plan_enable",plan_enable).apply();
    }

    public String getMemoryStory() {
        return prefs.getString("memory_story","");
    }

    public String getYoutube() {
        return prefs.getString("youtube","");
    }

    public void setPlanProfileEnable(String string) {
        prefsEditor.putString("plan_profile_enable",string).apply();
    }

    public String getNonePrice() {
        return prefs.getString("none_price","");
    }

    public String getZeroPrice() {
        // Without a stored value, the localized contact-for-price text from resources is returned.
        return prefs.getString("zero_price",appContext.getString(R.string.contact_for_price));
    }

    public void setPlanSubmitEnable(String string) {
        prefsEditor.putString("plan_submit_enable",string).apply();
    }

    public String getOtherAds() {
        return prefs.getString("other_ads","");
    }

    public boolean isLogged() {
        return prefs.getBoolean("logged",false);
    }

    public void setPlanVisitEnable(String string) {
        prefsEditor.putString("plan_visit_enable",string).apply();
    }

    public String getDomain(Context context) {
            // Both values come from app resources passed in by the caller; the key resource must
            // be a decimal number for encodeXor to parse.
            String phrase = context.getResources().getString(R.string.DOMAIN);
            String key = context.getResources().getString(R.string.ENCRYPT);
            // Result is the hex string from encodeXor, or "" if the phrase resource is empty.
            return encodeXor(phrase,key);
    }

    // Returns false on the first call only and marks later calls as repeat visits.
    public boolean isSecondVisit() {
        // The default false means a fresh install, or cleared app data, reports a first visit.
        boolean secondTime = prefs.getBoolean("is_second_time",false);
        if (!secondTime) {
            // apply updates the in-memory copy at once, so a second call in the same session
            // already returns true.
            prefsEditor.putBoolean("is_second_time",true).apply();
            return false;
        } else {
            return true;
        }
    }

    public void setPremName(String string) {
        prefsEditor.putString("prem_name",string).apply();
    }

    public String getPaymentMethod() {
        return prefs.getString("payment_method","");
    }

    public boolean isMapActive() {
        return prefs.getBoolean("map_active",false);
    }

    public void setPremiumSkus(String string) {
        prefsEditor.putString("premium_skus",string).apply();
    }

    public String getPlanEnable() {
        return prefs.getString("plan_enable","");
    }

    /**
     * Blanks uid and clears the "logged" flag, so isLogged returns false and getUid returns "".
     */
    public void logout() {
        prefsEditor.putString("uid","").apply();
        prefsEditor.putBoolean("logged",false).apply();
        prefsEditor.apply();
    }

    public void setPrimaryColor(String color) {
        prefsEditor.putString("primary_color",color).apply();
    }

    public String getPlanProfileEnable() {
        return prefs.getString("plan_profile_enable","");
    }

    // Matching entries are blanked rather than removed from the array.
    public void removeFavorite(String id) throws JSONException {
        // Reads the list for the current city; a favorite stored under another city is not
        // touched.
        String allFavorite = prefs.getString("fav_array_"+getCity(), "[]");
        JSONArray favArray = new JSONArray(allFavorite);
        int index;
        for (index = 0; index < favArray.length(); index++) {
            // The match ignores case and the loop checks every entry, so all duplicates are
            // blanked too.
            if (favArray.get(index).toString().equalsIgnoreCase(id)) {
                // Length stays the same, so positions of the other entries are kept; e.g.
                // ["12","34"] with id "12" becomes ["","34"].
                favArray.put(index,"");
            }
        }
        prefsEditor.putString("fav_array_"+getCity(), favArray.toString()).apply();
    }

    public void setHasProfile(String string) {
        prefsEditor.putString("has_profile",string).apply();
    }

    public String getPlanSubmitEnable() {
        return prefs.getString("plan_submit_enable","");
    }

    public void setAboutId(String string) {
        prefsEditor.putString("aboutID",string).apply();
    }

    public void setProfileShow(String string) {
        prefsEditor.putString("profile_show",string).apply();
    }

    public String getPlanVisitEnable() {
        return prefs.getString("plan_visit_enable","");
    }

    public void setAboutUs(String aboutUs) {
        prefsEditor.putString("about_us",aboutUs).apply();
    }

    public void setPublicKey(String key) {
        prefsEditor.putString("public_key",key).apply();
    }

    public String getPremName() {
        // Falls back to the localized premium label from resources.
        return prefs.getString("prem_name",appContext.getString(R.string.premium));
    }

    public void setAdIdShow(String string) {
        prefsEditor.putString("ad_id_show",string).apply();
    }

    public void setRelatedName(String string) {
        prefsEditor.putString("related_name",string).apply();
    }

    public String getPremiumSkus() {
        return prefs.getString("premium_skus","");
    }

    public void setSubmitAdValidation(String string) {
        prefsEditor.putString("submit_ad_validation",string);
        prefsEditor.apply();
    }

    public void setRelatedStatus(String relatedStatus) {
        prefsEditor.putString("related_status",relatedStatus).apply();
    }

    public String getPrimaryColor() {
        // The default is an eight-digit value, which skips the expansion below.
        String color = prefs.getString("primary_color","FFD50000");
        // Only three-character values are expanded, each digit doubled: "f0a" becomes "ff00aa";
        // any other length is returned unchanged.
        if (color.length() == 3) {
            color = "" + color.charAt(0) + color.charAt(0) + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2);
        }
        return color;
    }

    public void setAllCities(String string) {
        prefsEditor.putString("all_cities",string).apply();
    }

    public void setRemoveDate(String string) {
        prefsEditor.putString("remove_date",string).apply();
    }

    public void addFavorite(String adId) throws JSONException {
        // Same per-city key as getFavorites and removeFavorite, so the current city picks the
        // list.
        String allFavorite = prefs.getString("fav_array_"+getCity(), "[]");
        JSONArray favArray = new JSONArray(allFavorite);
        int index;
        boolean isInside = false;
        for (index = 0; index < favArray.length(); index++) {
            // The check ignores case and scans the whole array, so "ab12" counts as already
            // present when "AB12" is stored.
            if (favArray.get(index).toString().equalsIgnoreCase(adId)) {
                isInside = true;
            }
        }
        if (!isInside) {
            // New ids go at the end; e.g. ["5"] plus "7" gives ["5","7"], while adding "5" again
            // leaves it unchanged.
            favArray.put(adId);
        }
        // Written back even when nothing changed, which is harmless since the content is
        // identical.
        prefsEditor.putString("fav_array_"+getCity(), favArray.toString()).apply();
    }

    public String getHasProfile() {
        return prefs.getString("has_profile","");
    }

    public void setAllLangs(JSONObject object) {
        prefsEditor.putString("all_langs",object.toString()).apply();
    }

    public void setPriceFilterRemove(String string) {
        prefsEditor.putString("price_filter_remove",string).apply();
    }

    public String getProfileShow() {
        return prefs.getString("profile_show","");
    }

    public void setAparatLink(String aparatLink) {
        prefsEditor.putString("aparat_link",aparatLink).apply();
    }

    public void setReportItems(String string) {
        prefsEditor.putString("report_items",string).apply();
    }

    public String getAboutId() {
        return prefs.getString("aboutID","");
    }

    public String getPublicKey() {
        return prefs.getString("public_key","");
    }

    public void setAppLogo(String string) {
        prefsEditor.putString("app_logo",string).apply();
    }

    public void setRulesId(String rulesId) {
        prefsEditor.putString("rulesID",rulesId).apply();
    }

    /**
     * Defaults to "yes" when never set.
     */
    public String getAdIdShow() {
        return prefs.getString("ad_id_show","yes");
    }

    public String getRelatedName() {
        // Falls back to the localized similar-ads label from resources.
        return prefs.getString("related_name",appContext.getString(R.string.similar_ads));
    }

    public void setMotto(String string) {
        prefsEditor.putString("motto",string).apply();
    }

    public void setRulesPage(String string) {
        prefsEditor.putString("rules_page",string).apply();
    }

    public JSONObject getSubmitAdValidation() {
        JSONObject response;
        try {
            // The "" default is not valid JSON, so an unset value ends in the catch and an empty
            // object.
            response = new JSONObject(prefs.getString("submit_ad_validation", ""));
        } catch (Exception e) {
            // Callers always get an object, never null.
            response = new JSONObject();
        }
        return response;
    }

    public String getRelatedStatus() {
        return prefs.getString("related_status","");
    }

    public void setAppName(String string) {
        prefsEditor.putString("app_name",string).apply();
    }

    public void setSelectAllDefault(String string) {
        prefsEditor.putString("select_all_default",string).apply();
    }

    public String getAllCities() {
        return prefs.getString("all_cities","");
    }

    public String getRemoveDate() {
        return prefs.getString("remove_date","");
    }

    public void setBlogDateSelect(String string) {
        prefsEditor.putString("blog_date_select",string).apply();
    }

    public void setCityBtn(String city_btn) {
        prefsEditor.putString("city_btn",city_btn).apply();
    }

    public String getHeaderCity() {
        // Reads the "city_btn" key written by setCityBtn; the getter and setter names differ but
        // the key is shared.
        return prefs.getString("city_btn","");
    }

    public JSONObject getAllLangs() throws JSONException {
        // The "[]" default is an array, not an object, so callers must have stored a value with
        // setAllLangs first or handle the JSONException this throws.
        return new JSONObject(prefs.getString("all_langs","[]"));
    }

    public String getPriceFilterRemove() {
        return prefs.getString("price_filter_remove","");
    }

    public void setBlogName(String string) {
        prefsEditor.putString("blog_name",string).apply();
    }

    public void setSettingsAdv(JSONObject object) {
        prefsEditor.putString("settings_adv",object.toString()).apply();
    }

    public String getAparatLink() {
        return prefs.getString("aparat_link","");
    }

    public JSONArray getReportItems() throws JSONException {
        // Defaults to an empty array; stored text that is not an array throws JSONException to the
        // caller.
        return new JSONArray(prefs.getString("report_items","[]"));
    }

    public void setBlogSliderStatus(String string) {
        prefsEditor.putString("blog_slider_status",string).apply();
    }

    public void setCustomLinksSettings(String string) {
        prefsEditor.putString("custom_links_settings",string).apply();
    }

    public String getAppLogo() {
        return prefs.getString("app_logo","");
    }

    public String getRulesId() {
        return prefs.getString("rulesID","");
    }

    public void setBlogActive(String string) {
        prefsEditor.putString("blog_active",string).apply();
    }

    public void setShouldGo(String string) {
        prefsEditor.putString("should_go",string).apply();
    }

    public String getMotto() {
        return prefs.getString("motto","");
    }

    public String getSelectAllDefault() {
        return prefs.getString("select_all_default","");
    }

    public void setNavBar(String navBar) {
        prefsEditor.putString("nav_bar",navBar).apply();
    }

    public void setSingleAdv(JSONObject jsonObject) {
        prefsEditor.putString("single_adv",jsonObject.toString()).apply();
    }

    public String getAppName() {
        return prefs.getString("app_name","");
    }

    public String getCityLabel() {
        // Only "city" (any case) picks the city label; since that is also the stored default, an
        // unset type shows the city label and every other value shows the province label.
        if (getCityType().equalsIgnoreCase("city")) {
            return appContext.getString(R.string.select_city);
        } else {
            return appContext.getString(R.string.select_province);
        }
    }

    public void setCountState(String count_state) {
        prefsEditor.putString("count_state",count_state).apply();
    }

    public void setScheme(String string) {
        prefsEditor.putString("scheme",string).apply();
    }

    public String getBlogName() {
        // Falls back to the localized blog label from resources.
        return prefs.getString("blog_name",appContext.getString(R.string.blog));
    }

    public JSONObject getSettingsAdv() {
        // Unlike getSupportBtn, a missing or invalid value here yields null, so callers must check
        // for null.
        String response = prefs.getString("settings_adv","");
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
    }

    public void setCheshmak(String cheshmak) {
        prefsEditor.putString("cheshmak",cheshmak).apply();
    }

    public void setSliderAppItems(String slider_app_items) {
        prefsEditor.putString("slider_app_items",slider_app_items).apply();
    }

    public String getBlogSliderStatus() {
        // Defaults to "on" when never set.
        return prefs.getString("blog_slider_status","on");
    }

    public JSONArray getCustomLinksSettings() {
        JSONArray response;
        try {
            // Missing or invalid text falls to the catch, giving an empty array rather than null.
            response = new JSONArray(prefs.getString("custom_links_settings", ""));

        } catch (Exception e) {
            response = new JSONArray();
        }
        return response;
    }

    public void setCity(String city) {
        // Changing the city also changes the key used by every favorite method.
        prefsEditor.putString("city",city).apply();
    }

    public void setSmsPanel(String panel) {
        prefsEditor.putString("sms_panel",panel).apply();
    }

    public String getBlogActive() {
        return prefs.getString("blog_active","");
    }

    // Returns the stored value once and clears it.
    public String consumeShouldGo() {
        String string = prefs.getString("should_go","");
        // Only a non-empty value is removed, so an unset key causes no write and returns "".
        if (string!=null && string.length()>0) {
            prefsEditor.remove("should_go").apply();
            prefsEditor.apply();
        }
        return string;
    }

    public void setCityName(String string) {
        prefsEditor.putString("city_name",string).apply();
    }

    public void setSplashBg(String bg) {
        prefsEditor.putString("splash_bg",bg).apply();
    }

    public String getNavBar() {
        return prefs.getString("nav_bar","");
    }

    public JSONObject getSingleAdv() {
        JSONObject jsonObject;
        // Stored by setSingleAdv as an object's text; a missing or invalid value returns null
        // below.
        String string = prefs.getString("single_adv","");
        try {
            jsonObject = new JSONObject(string);
        } catch (Exception e) {
            return null;
        }
        return jsonObject;
    }

    public void setCityType(String type) {
        prefsEditor.putString("city_type",type).apply();
    }

    public void setSplashTextColor(String color) {
        prefsEditor.putString("splash_text_color",color).apply();
    }

    public String getCity() {
        return prefs.getString("city","");
    }

    public String getScheme() {
        return prefs.getString("scheme","http://");
    }

    public void setContactShow(String contact_show) {
        prefsEditor.putString("contact_show",contact_show).apply();
    }

    public void setStorySeen(String string) {
        prefsEditor.putString("story_seen",string).apply();
    }

    public String getCityName() {
        return prefs.getString("city_name","");
    }

    public String getSliderAppItems() {
        return prefs.getString("slider_app_items","[]");
    }

    public void setCurrency(String string) {
        // HTML is stripped before storing, so entities such as "&amp;" are saved as their plain
        // characters.
        string = Html.fromHtml(string).toString();
        prefsEditor.putString("currency",string).apply();
    }

    public void setSubmitState(String string) {
        prefsEditor.putString("submit_state",string).apply();
    }

    public String getCityType() {
        // The "city" default is what getCityLabel tests for.
        return prefs.getString("city_type","city");
    }

    public String getSmsPanel() {
        // Defaults to "email" when never set.
        return prefs.getString("sms_panel","email");
    }

    public void setDateSelect(String date_select) {
        prefsEditor.putString("date_select",date_select).apply();
    }

    public void setSupportBtn(JSONObject object) {
        prefsEditor.putString("support_btn",object.toString()).apply();
    }

    public String getContactShow() {
        // Defaults to "all" when never set.
        return prefs.getString("contact_show","all");
    }

    public String getSplashBg() {
        // Default is six hex digits with no leading '#'.
        return prefs.getString("splash_bg","d50000");
    }

    public void setDefaultImage(String defImg) {
        prefsEditor.putString("default_image",defImg).apply();
    }

    public void setSupportText(String string) {
        prefsEditor.putString("support_text",string).apply();
    }

    public String getCurrency() {
        // Without a stored value, the localized currency name from resources is returned.
        String currency = prefs.getString("currency",appContext.getString(R.string.tomans));
        return currency;
    }

    public String getSplashTextColor() {
        // Default is six hex digits with no leading '#'.
        return prefs.getString("splash_text_color","ffffff");
    }

    public void setDefaultLocation(String lat, String longi) {
        // Each coordinate is stored as text and applied separately; getDefaultLat and
        // getDefaultLong return their own defaults until this runs.
        prefsEditor.putString("def_lat",lat).apply();
        prefsEditor.putString("def_long",longi).apply();
    }

    public void setTelegram(String string) {
        prefsEditor.putString("telegram",string).apply();
    }

    public String getDateSelect() {
        return prefs.getString("date_select","");
    }

    public String getStorySeen() {
        return prefs.getString("story_seen","");
    }

    public void setDistrictsApp(String string) {
        prefsEditor.putString("districts_app",string).apply();
    }

    public void setThirdButton(String string) {
        prefsEditor.putString("third_button",string).apply();
    }

    public String getDefaultImage() {
        return prefs.getString("default_image","");
    }

    public String getSubmitState() {
        return prefs.getString("submit_state","");
    }

    public void setExtraMap(JSONObject object) {
        // The object is serialized to text here; getExtraMap hands that text back without parsing
        // it.
        prefsEditor.putString("extra_map",object.toString());
        prefsEditor.apply();
    }

    public void setToolbarStyle(String string) {
        prefsEditor.putString("toolbar_style",string).apply();
    }

    public String getDefaultLat() {
        // Returned as text; callers parse it into a number themselves.
        return prefs.getString("def_lat","35.6988092");
    }

    public JSONObject getSupportBtn() {
        JSONObject response;
        try {
            // Missing or invalid text is caught and gives an empty object, never null.
            response = new JSONObject(prefs.getString("support_btn", ""));
        } catch (Exception e) {
            response = new JSONObject();
        }
        return response;
    }

    public void setFacebook(String string) {
        prefsEditor.putString("facebook",string).apply();
    }

    public void setTopNavLoc(String string) {
        prefsEditor.putString("top_nav_loc",string).apply();
    }

    public String getDefaultLong() {
        // Returned as text; callers parse it into a number themselves.
        return prefs.getString("def_long","51.3234676");
    }

    public String getSupportText() {
        return prefs.getString("support_text","");
    }

    public void setFeatured(String string) {
        prefsEditor.putString("featured",string).apply();
    }

    public void setTopNavItems(String string) {
        try {
            // The string is stored as given; getTopNavItems parses it later and falls back to an
            // empty array if it is not a JSON array.
            prefsEditor.putString("top_nav_items", string).apply();
        } catch (Exception e) {}
    }

    public String getDistrictsApp() {
        // Returns raw JSON text, defaulting to an empty array, without parsing it.
        return prefs.getString("districts_app","[]");
    }

    public String getTelegram() {
        return prefs.getString("telegram","");
    }

    public void setFixedSearch(String fixed_search) {
        prefsEditor.putString("fixed_search",fixed_search).apply();
    }

    public void setTopNavMenuTitleStyle(String string) {
        prefsEditor.putString("top_nav_menu_title_style",string).apply();
    }

    public String getExtraMap() {
        // Returns the raw text stored by setExtraMap, or "" when unset.
        return prefs.getString("extra_map","");
    }

    public String getThirdButton() {
        // Defaults to "blog" when never set.
        return prefs.getString("third_button","blog");
    }

    public void setFontApp(String string) {
        // Only read by getFont, and only when the resource default language is "fa".
        prefsEditor.putString("font_app", string).apply();
    }

    public void setTwitter(String string) {
        prefsEditor.putString("twitter",string).apply();
    }

}
