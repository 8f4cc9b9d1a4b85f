/*
 * Shows a splash screen styled from settings saved on an earlier launch, then downloads the app
 * configuration and routes the user to MainActivity. onCreate checks connectivity and calls
 * requestAppData, whose response handler copies each configuration key into AppPreferences and may
 * prepare an update prompt in updateDialogBuilder. It then shows a language dialog or a city
 * picker, or calls proceedToMain directly. proceedToMain shows any pending update prompt first,
 * then fetches the first index page and starts MainActivity. Every network or parse failure ends
 * in showRetryButton, which reruns the failed step when tapped.
 */
package com.sytelor.app.charsoogh.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import app.ui.dialog.list.adapter.CityAdapter;
import app.ui.dialog.list.adapter.LanguageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash entry point. All state lives in the fields below and in AppPreferences, which is read
 * back on the next launch to style this screen.
 */
public class SplashActivity extends AppCompatActivity {
     /**
      * Shared preference wrapper created in onCreate. The response handler writes to it and the
      * routing and index requests read from it, so it must exist before any request is sent.
      */
     AppPreferences settings;
     TextView titleView, subtitleView;
     ImageView mainImageView;
     ProgressBar progressBar;
     View retryView;
     LinearLayout splashLayout;
     /**
      * Update prompt built by the app-data response when the server reports a newer version code.
      * proceedToMain shows it before leaving this screen and sets it back to null once the user
      * cancels.
      */
     AlertDialog.Builder updateDialogBuilder;
     /**
      * Increased once per requestAppData call, so it counts initial attempts, retries and redirect
      * re-requests alike.
      */
     int retryCount = 0;
     /**
      * Starts true and follows onPause/onResume. The index responses check it so MainActivity is
      * started only while this activity is in the foreground.
      */
     boolean resumed = true;

    /**
     * Backing out of the splash closes every activity in this task, not just this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();

    }

    /**
     * Styles the screen from values stored by a previous app-data response, then either loads data
     * or shows a retry button when offline. On the first visit the stored values may be absent,
     * which is why there are fallbacks for the background and title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppPreferences(SplashActivity.this);
        // Setting the status bar color only takes effect when the window draws the system bar
        // backgrounds and the status bar is not translucent, hence the two flag changes before it.
        Window window = getWindow();

    // clear FLAG_TRANSLUCENT_STATUS flag:
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    // finally change the color
    window.setStatusBarColor(Color.BLACK);
        setContentView(R.layout.splash_activity);

        // The splash is locked to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        titleView = this.findViewById(R.id.title);
        subtitleView = this.findViewById(R.id.subtitle);
        mainImageView = this.findViewById(R.id.main_image_view);
        splashLayout=findViewById(R.id.splashLinear);

        settings.getPrimaryColor();
        // The stored splash background is a hex string without the '#' prefix, e.g. "ff5722"
        // becomes "#ff5722". Color.parseColor throws on anything that is not a valid color string,
        // and nothing here catches it.
        splashLayout.setBackgroundColor(Color.parseColor("#" + settings.getSplashBg()));

        // Before the second visit, the fixed dark background replaces whatever color was stored.
        if(!settings.isSecondVisit())
            splashLayout.setBackgroundColor(Color.parseColor("#111111"));

        // An empty stored name falls back to the localized please-wait text, so the title is never
        // blank.
        String title= settings.getAppName();
        if(!title.equalsIgnoreCase(""))
            titleView.setText(title);
        else
            titleView.setText(this.getString(R.string.please_wait_));

        // Both the title and the motto use the stored splash text color, which has the same
        // hex-without-'#' format as the background.
        titleView.setTextColor(Color.parseColor("#" + settings.getSplashTextColor()));


        String motto = settings.getMotto();
        if(!motto.equalsIgnoreCase(""))
            subtitleView.setText(motto);
        else
            subtitleView.setText("");

        subtitleView.setTextColor(Color.parseColor("#" + settings.getSplashTextColor()));


        // The logo address comes from the previous app-data response, and Glide loads it
        // asynchronously. The 512x512 override caps the decoded size, and the empty catch keeps a
        // failure to start the load from blocking the splash.
        String logo = settings.getAppLogo();
        try {
            RequestBuilder<Drawable> logoRequest = Glide.with(this).load(logo);
            logoRequest.apply(new RequestOptions().override(512, 512));
            logoRequest.into(mainImageView);
        }catch (Exception ex){

        }


        progressBar = findViewById(R.id.progress_circular);
        retryView = findViewById(R.id.tryAgain);

        // getActiveNetworkInfo returns null when no network is active, so both the null check and
        // isConnected are needed before treating the device as online.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        if (isConnected) {
            this.loadAppData();
        } else {
            Toast.makeText(this, this.getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
            // The retry runnable checks connectivity again when tapped. If the device is still
            // offline, it passes itself back to showRetryButton, so the same runnable keeps
            // serving later taps until a connection exists.
            this.showRetryButton(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager connectivityManager = (ConnectivityManager)
                            getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                    if (isConnected) {
                        loadAppData();
                    } else {
                        Toast.makeText(SplashActivity.this, getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                        showRetryButton(this);
                    }
                }
            });
        }



        // The tint-list setters used here exist from Lollipop onward, so older devices keep the
        // default progress color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#" + settings.getPrimaryColor())));
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + settings.getPrimaryColor())));
        }
    }

    /**
     * A thin wrapper, so the offline retry path and the normal start call the same entry point.
     */
    private void loadAppData() {
        requestAppData();
    }

    /**
     * Sends the POST with action=getAppData to the shared URL built by General. On success it
     * saves each configuration key and routes onward; on failure it shows the retry button wired
     * back to this method.
     */
    private void requestAppData() {

        // Shows progress and hides the retry button, because this method is also called directly
        // after a redirect and not only through the retry click.
        progressBar.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        retryCount++;

        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST,
            General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    // If the body is not a JSON object, the outer catch below shows a connection
                    // problem and a retry. Each key after that is read in its own try, because
                    // JSONObject.get throws when a key is missing; one absent key only skips its
                    // own setting and leaves the stored value from earlier runs in place.
                    JSONObject object = new JSONObject(response);
                    try {
                        String logo = object.get("logo").toString();
                        settings.setAppLogo(logo);
                    }catch (Exception ex){

                    }

                    // plan_enable is saved before the other two keys are read. If
                    // plan_visit_enable is missing, plan_enable is still updated, but neither the
                    // visit nor the submit flag is.
                    try {
                        String planEnable = object.get("plan_enable").toString();
                        settings.setPlanEnable(planEnable);

                        String planVisitEnable = object.get("plan_visit_enable").toString();
                        String planSubmitEnable = object.get("plan_submit_enable").toString();

                        settings.setPlanVisitEnable(planVisitEnable);
                        settings.setPlanSubmitEnable(planSubmitEnable);
                    }catch (Exception ex){

                    }

                    try {
                        String sliderApp = object.get("slider").toString();
                        settings.setSliderAppItems(sliderApp);
                    }catch (Exception ex){

                    }

                    try {
                        String toolbarStyle = object.get("header").toString();
                        settings.setToolbarStyle(toolbarStyle);
                    }catch (Exception ex){

                    }

                    try {
                        String nav = object.get("footer").toString();
                        settings.setNavBar(nav);
                    }catch (Exception ex){

                    }

                    try {
                        String profileEnable = object.get("profile_enable").toString();
                        settings.setHasProfile(profileEnable);
                    }catch (Exception ex){

                    }

                    // If splash_text_color_app is missing, the new background is still stored but
                    // the text color keeps its old value. Both are read by onCreate on the next
                    // launch.
                    try {
                        String splashBg = object.get("splash_background_color_app").toString();
                        settings.setSplashBg(splashBg);

                        String splashTextColor = object.get("splash_text_color_app").toString();
                        settings.setSplashTextColor(splashTextColor);
                    }catch (Exception ex){

                    }

                    try {
                        // getJSONObject throws when extra_map is absent or is not an object, for
                        // example a string or array, so only a real JSON object is stored.
                        JSONObject extra_map = object.getJSONObject("extra_map");
                        settings.setExtraMap(extra_map);
                    }catch (Exception ex){

                    }

                    try {
                        String priceFilterRemove = object.get("price_filter_remove").toString();
                        settings.setPriceFilterRemove(priceFilterRemove);
                    }catch (Exception ex){

                    }

                    try {
                        String planProfileEnable = object.get("plan_profile_enable").toString();
                        settings.setPlanProfileEnable(planProfileEnable);
                    }catch (Exception ex){

                    }

                    try {
                        String fixedSearchApp = object.get("fixed_search").toString();
                        settings.setFixedSearch(fixedSearchApp);
                    }catch (Exception ex){

                    }

                    try {
                        String otherAds = object.get("other_ads").toString();
                        settings.setOtherAds(otherAds);
                    }catch (Exception ex){

                    }

                    try {
                        String blogName = object.get("blog_name").toString();
                        settings.setBlogName(blogName);
                    }catch (Exception ex){

                    }

                    try {
                        String selectAllDefault = object.get("select_all_default").toString();
                        settings.setSelectAllDefault(selectAllDefault);
                    }catch (Exception ex){

                    }

                    try {
                        String showProfileInfo = object.get("profile_show").toString();
                        settings.setProfileShow(showProfileInfo);
                    }catch (Exception ex){

                    }

                    try {
                        String itemStyleApp = object.get("list_item").toString();
                        settings.setItemStyleApp(itemStyleApp);
                    }catch (Exception ex){

                    }

                    // Both date keys are read before either is stored, so if either key is
                    // missing, neither setting changes.
                    try {
                        String dateSelectType = object.get("date_select_type").toString();
                        String blogDateSelectType = object.get("blog_date_select_type").toString();

                        settings.setDateSelect(dateSelectType);
                        settings.setBlogDateSelect(blogDateSelectType);
                    }catch (Exception ex){

                    }

                    try {
                        String blogStatus = object.get("blog_status").toString();
                        settings.setBlogActive(blogStatus);
                    }catch (Exception ex){

                    }

                    // The validation rules must arrive as a JSON object. They are stored as its
                    // serialized text, not as the object.
                    try {
                        JSONObject submitAdValidations = object.getJSONObject("submit_ad_validations");
                        settings.setSubmitAdValidation(submitAdValidations.toString());
                    }catch (Exception ex){

                    }

                    try {
                        String blogSliderStatus = object.get("blog_slider_status").toString();
                        settings.setBlogSliderStatus(blogSliderStatus);
                    }catch (Exception ex){

                    }


                    try {
                        String appName = object.get("app_name").toString();
                        settings.setAppName(appName);
                    }catch (Exception ex){

                    }

                    try {
                        String featured_sku = object.get("sku_featured").toString();
                        settings.setFeatured(featured_sku);
                    }catch (Exception ex){

                    }

                    try {
                        String ladder_sku = object.get("sku_ladder").toString();
                        settings.setLadder(ladder_sku);
                    }catch (Exception ex){

                    }

                    try {
                        String blog_visit = object.get("blog_visit").toString();
                        settings.setBlogVisitEnable(blog_visit);
                    }catch (Exception ex){

                    }


                    try {
                        String premiumSkuCategories = object.get("sku_categories").toString();
                        settings.setPremiumSkus(premiumSkuCategories);
                    }catch (Exception ex){

                    }

                    try{
                        String publicKey = object.get("bazaar_rsa").toString();
                        settings.setPublicKey(publicKey);
                    }catch (Exception ex){

                    }

                    try {
                        String paymentMethod = object.get("payment_method").toString();
                        settings.setPaymentMethod(paymentMethod);
                    }catch (Exception ex){

                    }

                    try {
                        JSONObject singleAdv = object.getJSONObject("singleAdv");
                        settings.setSingleAdv(singleAdv);
                    }catch (Exception ex){

                    }

                    try {
                        JSONObject settingsAdv = object.getJSONObject("settingsAdv");
                        settings.setSettingsAdv(settingsAdv);
                    }catch (Exception ex){

                    }

                    try {
                        String font = object.get("font").toString();
                        settings.setFontApp(font);
                    }catch (Exception ex){

                    }

                    // WPML support counts as on for "true" or "1" in any case, and it is stored as
                    // the string "true". If langs is then missing or not an object, support stays
                    // "true" with no stored language list, and showLanguageDialog falls back to
                    // its built-in single entry.
                    try {
                        String wpmlSupport = object.get("wpml").toString();
                        if(wpmlSupport.equalsIgnoreCase("true") ||
                                wpmlSupport.equalsIgnoreCase("1")){
                            settings.setWpmlSupport("true");
                            JSONObject langsObject = object.getJSONObject("langs");
                            settings.setAllLangs(langsObject);
                        }else{
                            settings.setWpmlSupport("false");
                        }
                    }catch (Exception ex){

                    }


                    try {
                        String currency = object.get("currency").toString();
                        settings.setCurrency(currency);
                    }catch (Exception ex){

                    }

                    try {
                        String submitted = object.get("submit_ad").toString();
                        settings.setSubmitState(submitted);
                    }catch (Exception ex){

                    }

                    try {
                        String contact_show = object.get("contact_show").toString();
                        settings.setContactShow(contact_show);
                    }catch (Exception ex){

                    }

                    try {
                        String showExtraReportItems = object.get("report_fields").toString();
                        settings.setReportItems(showExtraReportItems);
                    }catch (Exception ex){

                    }

                    try {
                        String motto = object.get("app_motto").toString();
                        settings.setMotto(motto);
                    }catch (Exception ex){

                    }

                    try {
                        String color = object.get("color").toString();
                        settings.setPrimaryColor(color);
                    }catch (Exception ex){

                    }

                    try {
                        String cheshmak = object.get("cheshmak").toString();
                        settings.setCheshmak(cheshmak);
                    }catch (Exception ex){

                    }

                    try {
                        String smsPanel = object.get("sms").toString();
                        settings.setSmsPanel(smsPanel);
                    }catch (Exception ex){

                    }

                    try {
                        String relatedStatus = object.get("related_status").toString();
                        settings.setRelatedStatus(relatedStatus);
                    }catch (Exception ex){

                    }

                    try {
                        String upgrade_forward_activition = object.get("upgrade_forward_activition").toString();
                        settings.setForwardToUpgrade(upgrade_forward_activition);
                    }catch (Exception ex){

                    }

                    try {
                        String relatedStatusName = object.get("related_name").toString();
                        settings.setRelatedName(relatedStatusName);
                    }catch (Exception ex){

                    }


                    try {

                        String visitEnable = object.get("visit_enable").toString();
                        settings.setVisitEnabled(visitEnable);
                    }catch (Exception ex){

                    }

                    try {
                        String warning = object.get("warning_ad").toString();
                        settings.setWarning(warning);
                    }catch (Exception ex){

                    }

                    try {
                        String support = object.get("support").toString();
                        settings.setSupportText(support);
                    }catch (Exception ex){

                    }

                    try {
                        JSONObject support_btn = object.getJSONObject("support_btn");
                        settings.setSupportBtn(support_btn);
                    }catch (Exception ex){

                    }

                    try {
                        String none_price = object.get("none_price").toString();
                        settings.setNonePrice(none_price);
                    }catch (Exception ex){

                    }


                    // The result is discarded; the empty catch absorbs any failure to read back
                    // the stored languages.
                    try {
                        settings.getAllLangs();
                    }catch (Exception ex){

                    }

                    // about is stored before aboutID is read, so a response with about but no
                    // aboutID updates only the first.
                    try {
                        String about = object.get("about").toString();
                        settings.setAboutUs(about);
                        String aboutID = object.get("aboutID").toString();
                        settings.setAboutId(aboutID);
                    }catch (Exception ex){

                    }

                    // Boolean.parseBoolean is true only for "true" in any case. A server value
                    // such as "1" stores false.
                    try {
                        String mapStatus = object.get("is_map_active").toString();
                        settings.setMapActive(Boolean.parseBoolean(mapStatus));
                    }catch (Exception ex){

                    }

                    // getJSONArray requires an actual array here; the array is stored in
                    // serialized form.
                    try {
                        String top_nav_items = object.getJSONArray("top_nav_items").toString();
                        settings.setTopNavItems(top_nav_items);
                    }catch (Exception ex){

                    }


                    try {
                        String top_nav_menu_title_style = object.get("top_nav_menu_title_style").toString();
                        settings.setTopNavMenuTitleStyle(top_nav_menu_title_style);

                    }catch (Exception ex){

                    }

                    try {
                        String aparat = object.get("aparat").toString();
                        settings.setAparatLink(aparat);
                    }catch (Exception ex){

                    }

                    // The default location is stored only when both coordinates are non-empty and
                    // neither is "false". For example, def_lat "35.7" with def_long "false" leaves
                    // the previous location unchanged.
                    try{
                        String def_long = object.get("def_long").toString();
                        String def_lat = object.get("def_lat").toString();

                        if(!def_lat.equalsIgnoreCase("") && !def_lat.equalsIgnoreCase("false")
                                && !def_long.equalsIgnoreCase("") && !def_long.equalsIgnoreCase("false")){
                            settings.setDefaultLocation(def_lat,def_long);
                        }

                    }catch (Exception ex){

                    }


                    try{
                        String maxNum = object.get("max_num_image").toString();
                        settings.setMaxNum(maxNum);
                    }catch (Exception ex){

                    }


                    // Same partial-update rule as about: rules is stored even if rulesID is
                    // missing.
                    try {
                        String rulesPage = object.get("rules").toString();
                        settings.setRulesPage(rulesPage);
                        String rulesId = object.get("rulesID").toString();
                        settings.setRulesId(rulesId);
                    }catch (Exception ex){

                    }

                    try {
                        String zeroPrice = object.get("zero_price").toString();
                        settings.setZeroPrice(zeroPrice);
                    }catch (Exception ex){

                    }


                    try {
                        String featuredName = object.get("featured_name").toString();
                        settings.setPremName(featuredName);
                    }catch (Exception ex){

                    }

                    try {
                        String thirdBtn = object.get("third_button").toString();
                        settings.setThirdButton(thirdBtn);
                    }catch (Exception ex){

                    }

                    // The city button setting is stored before city_type is read, so a missing
                    // city_type updates only the button.
                    try {
                        String cityButton = object.get("select_city_button").toString();
                        settings.setCityBtn(cityButton);
                        String cityType = object.get("city_type").toString();
                        settings.setCityType(cityType);
                    }catch (Exception ex){

                    }

                    try {
                        String countState = object.get("show_cat_count").toString();
                        settings.setCountState(countState);
                    }catch (Exception ex){

                    }

                    try{
                        String districtsApp = object.get("districts").toString();
                        settings.setDistrictsApp(districtsApp);
                    }catch (Exception ex){

                    }

                    try {
                        String face = object.get("facebook").toString();
                        settings.setFacebook(face);
                    }catch (Exception ex){

                    }

                    try {
                        String you = object.get("youtube").toString();
                        settings.setYoutube(you);
                    }catch (Exception ex){

                    }

                    try {
                        String linkedin = object.get("linkedin").toString();
                        settings.setLinkedin(linkedin);
                    }catch (Exception ex){

                    }

                    try {
                        String insta = object.get("instagram").toString();
                        settings.setInstagram(insta);
                    }catch (Exception ex){

                    }

                    try {
                        String what = object.get("whats").toString();
                        settings.setWhats(what);
                    }catch (Exception ex){

                    }

                    try {
                        String twi = object.get("twitter").toString();
                        settings.setTwitter(twi);
                    }catch (Exception ex){

                    }

                    try {
                        String tell = object.get("telegram").toString();
                        settings.setTelegram(tell);
                    }catch (Exception ex){

                    }

                    try {
                        String uploadType = object.get("upload_type").toString();
                        settings.setUploadType(uploadType);
                    }catch (Exception ex){

                    }

                    try {
                        String adIdShow = object.get("ad_id_show").toString();
                        settings.setAdIdShow(adIdShow);
                    }catch (Exception ex){

                    }

                    // Must be an array; an object or a string under this key is skipped.
                    try {
                        String links = object.getJSONArray("custom_links_settings").toString();
                        settings.setCustomLinksSettings(links);
                    }catch (Exception ex){

                    }

                    try {
                        String remDate = object.get("remove_date").toString();
                        settings.setRemoveDate(remDate);
                    }catch (Exception ex){

                    }

                    try {
                        String topNavLocation = object.get("top_nav_location").toString();
                        settings.setTopNavLoc(topNavLocation);
                    }catch (Exception ex){

                    }

                    try {
                        String default_img = object.get("default_img").toString();
                        settings.setDefaultImage(default_img);
                    }catch (Exception ex){

                    }
                    // Unlike every other key, this read is not guarded. A missing or non-array
                    // cities value throws to the outer JSONException handler, which shows a
                    // connection problem and a retry. No routing happens, although the settings
                    // above were already saved.
                    settings.setAllCities(object.getJSONArray("cities").toString());

                    // Prepares the update prompt but does not show it; proceedToMain shows it. A
                    // non-numeric version_code throws NumberFormatException, which is caught, so
                    // no prompt is built. A missing version_link or is_force has the same result.
                    try{
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        String latestCode = object.get("version_code").toString();
                        String defaultCode = "200"; // default code
                        String downloadLink = object.get("version_link").toString();
                        String isForce = object.get("is_force").toString();

                        // The server code is compared with the fixed value 200. For example, "205"
                        // builds a prompt and "200" or "150" do not.
                        if(Integer.parseInt(latestCode) > Integer.parseInt(defaultCode)){
                            builder.setTitle(getString(R.string.update_title));
                            // A forced update has no cancel button and cannot be cancelled. The
                            // only action is the update button, which opens the link and never
                            // calls proceedToMain, so the user cannot pass this screen.
                            if(isForce.equalsIgnoreCase("true")) {
                                builder.setMessage(getString(R.string.force_update_notice));
                                builder.setCancelable(false);
                            }
                            else {
                                builder.setMessage(getString(R.string.not_force_update_notice));
                                // Declining clears the pending prompt before calling proceedToMain
                                // again, so the second call goes straight to the index request
                                // instead of showing the prompt again.
                                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        updateDialogBuilder = null;
                                        proceedToMain();
                                    }
                                });
                            }
                            builder.setPositiveButton(getString(R.string.update_title), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent =  new Intent(Intent.ACTION_VIEW);
                                    // The link from the server opens through a chooser of apps
                                    // that can view it.
                                    intent.setData(Uri.parse(downloadLink));
                                    startActivity(Intent.createChooser(intent, getString(R.string.open_using)));
                                }
                            });

                            updateDialogBuilder = builder;

                        }

                    }catch (Exception ex){

                    }



                    // Routing order: first a language choice when WPML is on and none is stored,
                    // then a city choice when none is stored, otherwise straight on. This runs
                    // after all settings are saved, so getWpmlSupport and getSelectAllDefault see
                    // this response's values.
                    try{
                        if(settings.getWpmlSupport().equalsIgnoreCase("true") &&
                                settings.getLang().equalsIgnoreCase("")){
                            showLanguageDialog();
                        }else {
                            if (settings.getCity().equalsIgnoreCase("")) {
                                // With select_all_default set to "on", the city is set to "-1"
                                // with the localized all-cities name and no picker appears. Any
                                // other value shows the picker.
                                if (!settings.getSelectAllDefault().equalsIgnoreCase("on"))
                                    showCityPicker(object.getJSONArray("cities"));
                                else {
                                    settings.setCity("-1");
                                    settings.setCityName(getString(R.string.all_of));
                                    proceedToMain();
                                }
                            } else {
                                proceedToMain();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(SplashActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();

                        showRetryButton(new Runnable() {
                            @Override
                            public void run() {
                                requestAppData();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SplashActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();

                    showRetryButton(new Runnable() {
                        @Override
                        public void run() {
                            requestAppData();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            // A redirect status (301 to 304) switches the stored scheme to https and repeats the
            // request at once without a retry tap. Other statuses show the retry button. When
            // there is no HTTP response at all, such as a timeout or no connection,
            // networkResponse is null and the catch below gives the same retry.
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    if((error.networkResponse.statusCode == 301 )||
                            (error.networkResponse.statusCode == 302 ) ||
                            (error.networkResponse.statusCode == 303 ) ||
                            (error.networkResponse.statusCode == 304)){
                        settings.setScheme("https://");
                        requestAppData();
                    }else{
                        Toast.makeText(SplashActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();

                        showRetryButton(new Runnable() {
                            @Override
                            public void run() {
                                requestAppData();
                            }
                        });
                    }

                }catch (Exception ex){
                    Toast.makeText(SplashActivity.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();

                    showRetryButton(new Runnable() {
                        @Override
                        public void run() {
                            requestAppData();
                        }
                    });
                }


            }
        }) {

            // Volley sends these as form fields in the POST body; the server selects the operation
            // by the action value.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "getAppData");
                return params;
            }
        };

        // Caching is off so every launch fetches fresh configuration. The policy gives a 14-second
        // timeout and no automatic retries, so failures go straight to the retry button.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(14 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        General.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Saves the city and continues when there is exactly one city. Otherwise it shows a searchable
     * picker. Each array entry must have id and name, or JSONException propagates to the caller's
     * retry handling.
     */
    private void showCityPicker(JSONArray cities) throws JSONException
    {
        if(cities.length() == 1){
            // A separate AppPreferences instance is created here instead of the field. The id and
            // name are saved before proceedToMain sends the index request, which reads the city.
            AppPreferences settings = new AppPreferences(SplashActivity.this);
            JSONObject cityObject = cities.getJSONObject(0);
            String cityId = cityObject.get("id").toString();
            String cityName = cityObject.get("name").toString();
            settings.setCity(cityId);
            settings.setCityName(cityName);
            proceedToMain();
        }else {
            // The list always starts with an all-cities row with id "-1", followed by the server
            // cities in order. For example, three cities give four rows.
            List<String[]> citiesList = new ArrayList<>();
            citiesList.add(new String[]{"-1", getString(R.string.all_of)});
            for (int i = 0; i < cities.length(); i++) {
                JSONObject cityObject = cities.getJSONObject(i);
                citiesList.add(new String[]{cityObject.get("id").toString(), cityObject.get("name").toString()});
            }


            final Dialog dialog = new Dialog(SplashActivity.this);
            dialog.setContentView(R.layout.dialog_city);

            final EditText editText = dialog.findViewById(R.id.editText_dialog);
            final RecyclerView recyclerView = dialog.findViewById(R.id.recyclerCity);


            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Typing filters the adapter; clearing the field resets to the full list
                    // instead of filtering with an empty string. The null check covers text
                    // changes before the adapter is attached.
                    if (recyclerView.getAdapter() != null) {
                        CityAdapter adapter = (CityAdapter) recyclerView.getAdapter();
                        if (charSequence.toString().length() == 0)
                            adapter.resetFilter();
                        else
                            adapter.filter(charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            recyclerView.setLayoutManager(new LinearLayoutManager(SplashActivity.this, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(new CityAdapter(SplashActivity.this, citiesList, dialog));

            // The transparent window background lets the layout's own background show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            // Applied after show, the dialog still cannot be dismissed by back or an outside tap,
            // so the user must pick a city.
            dialog.setCancelable(false);
        }
    }

    /**
     * Swaps the spinner for the retry view. Each call replaces the previous click listener, so
     * only the most recent retry action runs. Tapping shows the spinner again before running it.
     */
    private void showRetryButton(final Runnable retry) {
        progressBar.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
                retry.run();
            }
        });
    }

    /**
     * Lists the stored WPML languages as key and native-name pairs. If reading them fails, it
     * falls back to a single "fa" entry whose native name is hard-coded.
     */
    private void showLanguageDialog(){
        JSONObject langsObj = new JSONObject();
        try{
            langsObj = settings.getAllLangs();
        }catch (Exception ex){
            try{
                JSONObject faLang = new JSONObject();
                faLang.put("native_name","\u0641\u0627\u0631\u0633\u06CC");
                langsObj.put("fa",faLang);
            }catch (Exception e){

            }
        }
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_language);

        final RecyclerView recyclerView = dialog.findViewById(R.id.recyclerLang);

        List<String[]> langsList = new ArrayList<>();

        // Entries that are not objects or lack native_name are skipped, so a partly malformed
        // language map still shows its valid entries. If every entry fails, the list is empty.
        Iterator iterator = langsObj.keys();

        while (iterator.hasNext()){
            try{
                String key = iterator.next().toString();
                JSONObject oneObj = langsObj.getJSONObject(key);
                String vl = oneObj.get("native_name").toString();
                String[] arr = {key,vl};
                langsList.add(arr);
            }catch (Exception ex){

            }
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(SplashActivity.this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new LanguageAdapter(SplashActivity.this, langsList,dialog));

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Chooses English when the bundled DEFULT_LANG resource is "en", and "fa" for any other value.
     * It also sets the JVM default locale, then builds a context with that locale for
     * attachBaseContext.
     */
    private Context applyLocale(Context context) {
        Locale locale = Locale.ENGLISH;
        if(context.getResources().getString(R.string.DEFULT_LANG).equalsIgnoreCase("en"))
            locale = Locale.ENGLISH;
        else
            locale = new Locale("fa");
        Locale.setDefault(locale);
        // Above N, that is from N_MR1, a new configuration context is returned. Older versions
        // change the shared Resources configuration in place and return the same context.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return updateConfigurationLocale(context, locale);
        }
        return updateLegacyLocale(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context updateConfigurationLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * The locale must be applied before the activity uses its context, so getString calls in
     * onCreate and later return strings in the chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(applyLocale(newBase));
    }


    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Shows a pending update prompt first, and comes back here when it is cancelled. With no
     * prompt pending, it requests the first index page for the stored city. It saves the page and
     * starts MainActivity only while this activity is resumed; otherwise it offers a retry of this
     * method.
     */
    public void proceedToMain(){
        try{
            if(updateDialogBuilder != null){
                // A cancel clears the builder, so the next call skips the prompt. In the forced
                // case the dialog cannot be cancelled, so this listener never fires.
                updateDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        updateDialogBuilder = null;
                        proceedToMain();
                    }
                });
                updateDialogBuilder.create().show();
            }else{
                StringRequest stringRequest = new StringRequest(StringRequest.Method.POST,
                    General.getInstance().buildUrl(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            // A response that arrives while paused is not thrown away silently:
                            // the throw sends it to the retry button, so the user can fetch again
                            // once back.
                            if(!resumed){
                                throw new Exception();
                            }
                            settings.setIndex(response);
                            startActivity(new Intent(SplashActivity.this,MainActivity.class));
                            finish();
                        }catch (Exception ex){
                            showRetryButton(new Runnable() {
                                @Override
                                public void run() {
                                    proceedToMain();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showRetryButton(new Runnable() {
                            @Override
                            public void run() {
                                proceedToMain();
                            }
                        });
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "getIndex");
                        // The city was stored earlier by the routing step, the city picker or the
                        // all-cities default; "-1" asks for all cities.
                        params.put("city",settings.getCity());
                        params.put("page","1");
                        return params;
                    }
                };

                // The timeout of 0 ms and the retry count of -1 are passed to Volley as given.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                stringRequest.setShouldCache(false);
                General.getInstance().addToRequestQueue(stringRequest);
            }
        }catch (Exception ex){
            StringRequest stringRequest = new StringRequest(StringRequest.Method.POST,
                General.getInstance().buildUrl(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (resumed) {
                        settings.setIndex(response);
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showRetryButton(new Runnable() {
                        @Override
                        public void run() {
                            proceedToMain();
                        }
                    });
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "getIndex");
                    params.put("city",settings.getCity());
                    params.put("page","1");
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);
            General.getInstance().addToRequestQueue(stringRequest);
        }
    }
}
