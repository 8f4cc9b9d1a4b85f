/*
 * Lets the user compose a classified ad in the category passed in the launching intent and post it
 * to the server. onCreate binds the views, fills phone and email from the stored settings, wires
 * the pickers, then calls loadCategoryFields, which fetches the category's custom fields,
 * districts, secure-payment and premium options. Pictures come from the camera or the picker, pass
 * through a square crop, and are then either kept as base64 strings or uploaded at once, depending
 * on the upload-type setting. The submit button runs isInputValid and the fields adapter's
 * missing-index check before submitAd builds the JSON post. On success submitAd shows a
 * confirmation dialog or opens the upgrade screen. The location, the district id, the premium
 * flag, the upload counter and the unsaved-changes flag are fields shared across these steps.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.PriceTextWatcher;
import com.yalantis.ucrop.UCrop;

import app.ui.common.list.adapter.DistrictAdapter;
import app.core.ui.ads.adapters.FieldsAdapter;
import app.core.ui.ads.adapters.ImagesAdapter;
import app.core.ui.ads.models.FieldItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * settings, showLoading, hideStatusViews, showErrorWithRetry, setupToolbar and hideSearchIcon are
 * not declared here, so they are inherited from ToolbarActivity or one of its ancestors.
 */
public class ActivityNewAdvertise extends ToolbarActivity {

    CardView addPictureCard, paymentCard, mapPickerCard, districtPickerCard;
    View mapContainer;
    RecyclerView fieldsRecycler;
    CheckBox showEmailCheck;
    RecyclerView imagesRecycler;
    EditText deliveryPriceEt;
    TextView catNameTv;
    EditText titleEt, descriptionEt, phoneEt, emailEt, priceEt;
    TextView paymentTv,
            districtLabel,
            confirmRulesTv,
            priceToWordsTv,
            deliveryPriceToWordsTv;
    CardView changeCategoryCard;
    TextView currencyTv;
    LinearLayout securePaymentLayout, deliveryPriceLayout;
    ImageView unselectIcon;
    CheckBox securePaymentCheck;
    /**
     * Crop destination for the crop being started. Each new crop start overwrites it, so after a
     * multi-pick it holds only the last file started.
     */
    Uri cropOutputUri;
    /**
     * Set by the premium block of loadCategoryFields when the category's premium price is neither
     * "" nor "0". After a successful post, true sends the user straight to UpgradeActivity and
     * false shows the confirmation dialog.
     */
    boolean isPremium = false;
    /**
     * categoryId and categoryTitle come from the "catId" and "title" intent extras. premiumPrice
     * and premiumCategory are filled from the "premium" object of the category response, and
     * premiumCategory is null when the price is "" or "0".
     */
    String premiumPrice, categoryId, categoryTitle, premiumCategory;
    /**
     * Empty strings mean no location is chosen. Request 14 (the map picker) fills both, and the
     * unselect icon in updateLocationLabel clears both.
     */
    String latitude = "", longitude = "";
    /**
     * Stays empty until onDistrictSelected runs. submitAd sends it as "place" only when it is
     * non-empty.
     */
    String districtId = "";
    /**
     * Content URI the camera app writes into. It is kept in the saved instance state under
     * "outputFileUri", so the request-85 handler can still start the crop if the activity is
     * rebuilt while the camera is open.
     */
    Uri cameraImageUri;
    /**
     * Set by edits to the title or description, by taps on add-picture and by taps on the map
     * picker. When true, the back button asks for confirmation instead of closing at once.
     */
    boolean hasChanges = false;

    /**
     * Number of uploadImage requests still in flight. The upload progress view stays visible until
     * it drops back to 0.
     */
    int pendingUploads = 0;

    /**
     * Repaints the map-selection label in the primary color. Only when both coordinates are
     * non-empty does it say "selected" and show the unselect icon.
     */
    private void updateLocationLabel() {
        TextView tv = findViewById(R.id.is_map_selected);
        tv.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
        if (longitude.length() > 0 && latitude.length() > 0) {
            tv.setText(getString(R.string.selected_item_));
            unselectIcon.setVisibility(View.VISIBLE);
            // The icon clears both coordinates and calls this method again, which takes the else
            // branch: the label flips to unselected and the icon is hidden.
            unselectIcon.setOnClickListener(view -> {
                latitude = "";
                longitude = "";
                updateLocationLabel();
            });
        } else {
            tv.setText(getString(R.string.unselected_));
            unselectIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one cropped image as base64 with action "uploadImage". Only a response whose "status"
     * is "true" adds the image to the adapter, together with the server's "id". That id is what
     * submitAd later sends when the upload type is "on".
     */
    private void uploadImage(Bitmap bitmap, String encodedImage) {
        // Counted before the request is queued so the progress view appears at once. Each request
        // adds 1 here and takes 1 away in exactly one of the two callbacks, so three overlapping
        // uploads keep the view up until the third answer arrives.
        pendingUploads++;
        showUploadProgress();
        StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl()
                , response -> {
            // The counter drops before the response is parsed, so a malformed reply still counts
            // as finished.
            if (--pendingUploads == 0) hideUploadProgress();
            try {
                JSONObject resultObject = new JSONObject(response);
                if (resultObject.get("status").toString().equalsIgnoreCase("true"))
                    ((ImagesAdapter) imagesRecycler.getAdapter()).addImage(bitmap, encodedImage, resultObject.get("id").toString());
                else {
                    Toast.makeText(ActivityNewAdvertise.this,
                            R.string.error_uploading_image, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // No second decrement happens here, because the success callback already took 1
                // away before parsing. This only hides the view if the count has reached 0.
                if (pendingUploads == 0) hideUploadProgress();
                Toast.makeText(ActivityNewAdvertise.this,
                        R.string.error_uploading_image, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (--pendingUploads == 0) hideUploadProgress();
            Toast.makeText(this, R.string.error_uploading_image, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "uploadImage");
                params.put("img", encodedImage);
                return params;
            }
        };
        // Five-minute timeout with zero retries: a slow upload is allowed to finish, and a
        // timed-out upload is not posted a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Title needs at least 5 characters: "Bikes" passes and "Bike" fails. When the "desc"
     * validation flag is "on", the description needs at least 6 characters. A failure marks the
     * field with an error, hides the keyboard, shows a toast and returns false.
     */
    private boolean isInputValid() {
        if (titleEt.getText().toString().length() > 4)
            try {
                // If the validation object cannot be read (for example, no "desc" key), the empty
                // catch falls through to the final return true, so only the title rule is applied.
                if (settings.getSubmitAdValidation().get("desc").toString().equalsIgnoreCase("on")) {
                    if (descriptionEt.getText().toString().length() > 5)
                        return true;
                    else {
                        descriptionEt.setError(getString(R.string.description_is_short));
                        try {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Falls back to a new View when nothing has focus, so getWindowToken
                            // is never called on null. Any exception from the keyboard call is
                            // swallowed so the error toast still shows.
                            inputManager.hideSoftInputFromWindow(((null == getCurrentFocus()) ? new View(this) : getCurrentFocus())
                                    .getWindowToken(), 0);

                        } catch (Exception ex) {
                        }
                        Toast.makeText(this, getString(R.string.description_is_short), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            } catch (Exception ex) {
            }
        else {
            titleEt.setError(getString(R.string.title_is_short));
            try {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(((null == getCurrentFocus()) ? new View(this) : getCurrentFocus())
                        .getWindowToken(), 0);

            } catch (Exception ex) {
            }
            Toast.makeText(this, getString(R.string.title_is_short), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Chooses label texts from the submit-ad validation flags: required wording for the
     * description, map and image sections when their flag is "on". The district label ends in " *
     * :" when "district" is "on" and in " :" otherwise.
     */
    private void updateLabels() {
        try {
            // All lookups share one try, so a missing key such as "map" stops the labels after it
            // (image and district) from being updated.
            JSONObject validation = settings.getSubmitAdValidation();
            if (validation.get("desc").toString().equalsIgnoreCase("on"))
                ((TextView) findViewById(R.id.desc_title_tv)).setText(R.string.adv_description_validate);
            else ((TextView) findViewById(R.id.desc_title_tv)).setText(R.string.adv_description);
            if (validation.get("map").toString().equalsIgnoreCase("on"))
                ((TextView) findViewById(R.id.location_title_tv)).setText(R.string.location_on_map_val);
            else ((TextView) findViewById(R.id.location_title_tv)).setText(R.string.location_on_map);
            if (validation.get("image").toString().equalsIgnoreCase("on"))
                ((TextView) findViewById(R.id.image_title_tv)).setText(R.string.images_val);
            else ((TextView) findViewById(R.id.image_title_tv)).setText(R.string.images);
            // "province" city types use the city wording; every other type uses the district
            // wording. Each dangling else binds to the nearest if, giving exactly these four
            // cases.
            if (settings.getCityType().equalsIgnoreCase("province"))
                if (settings.getSubmitAdValidation().get("district").toString().equalsIgnoreCase("on"))
                    districtLabel.setText(getString(R.string.city_selection__) + " * :");
                else districtLabel.setText(getString(R.string.city_selection__) + " :");
            else
                if (settings.getSubmitAdValidation().get("district").toString().equalsIgnoreCase("on"))
                districtLabel.setText(getString(R.string.city_selection__dis) + " * :");
                        else
                    districtLabel.setText(getString(R.string.city_selection__dis) + " :");
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the ad JSON from the form, checking the map, district and image rules along the way.
     * Each failed rule calls hideStatusViews, shows a toast and returns before anything is sent.
     * It then posts action "postingData" with the JSON, the image list and the main image.
     */
    private void submitAd() throws JSONException {
        // showLoading runs first, so every early return below must call hideStatusViews to clear
        // it.
        showLoading();
        JSONObject adJson = new JSONObject();
        adJson.put("title", titleEt.getText().toString());
        adJson.put("content", descriptionEt.getText().toString());
        adJson.put("category", categoryId);
        adJson.put("user_id", settings.getUid());
        String txtPrice = priceEt.getText().toString();
        // Thousands separators are stripped: "1,250,000" becomes "1250000". The main price is not
        // passed through convertDigits.
        if (txtPrice.contains(","))
            txtPrice = txtPrice.replace(",", "");
        adJson.put("price", txtPrice);
        adJson.put("city", settings.getCity());
        try {
            JSONObject validation = settings.getSubmitAdValidation();
            // With map validation "on", a blank latitude stops the submit. Any exception reading
            // the flag skips the check.
            if (validation.get("map").toString().equalsIgnoreCase("on"))
                if (latitude.trim().length() == 0) {
                    hideStatusViews();
                    Toast.makeText(this, R.string.set_location_validation, Toast.LENGTH_LONG).show();
                    return;
                }
        } catch (Exception ex) {
        }
        // The secure-payment row is visible only if loadCategoryFields enabled it. The
        // delivery-price row is visible only while the checkbox is ticked in delivery mode.
        if (securePaymentLayout.getVisibility() == View.VISIBLE) {
            adJson.put("secure_payment", securePaymentCheck.isChecked() ? "on" : "");
            if (deliveryPriceLayout.getVisibility() == View.VISIBLE) {
                txtPrice = deliveryPriceEt.getText().toString();
                // The delivery price goes through convertDigits only when it contains a comma.
                // "5,000" becomes convertDigits("5000"), while "500" is sent as typed.
                if (txtPrice.contains(","))
                    txtPrice = General.getInstance().convertDigits(txtPrice.replace(",", ""));
                adJson.put("delivery_price", txtPrice);
            }
        }
        adJson.put("lat", latitude);
        adJson.put("long", longitude);
        try {
            JSONObject validation = settings.getSubmitAdValidation();
            // The warning names a city when the city level is "province" and a district otherwise,
            // matching the label set in updateLabels. A city without districts hides the row and
            // needs no choice.
            if (validation.get("district").toString().equalsIgnoreCase("on"))
                if ((districtId == null || districtId.length() <= 0) && findViewById(R.id.districtLL).getVisibility() == View.VISIBLE) {
                    String warningMessage = getString(R.string.please_select_district);
                    if (settings.getCityType().equalsIgnoreCase("province"))
                        warningMessage = getString(R.string.please_select_city);
                    hideStatusViews();
                    Toast.makeText(this, warningMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
        } catch (Exception ex) {
        }
        // "place" is left out entirely rather than sent empty.
        if (districtId != null && districtId.length() > 0)
            adJson.put("place", districtId);
        JSONArray metas = new JSONArray();
        // The show-email flag is sent as "on" or as an empty string, never omitted.
        if (showEmailCheck.isChecked())
            adJson.put("_email_show", "on");
        else
            adJson.put("_email_show", "");
        // Collect fields values
        List<FieldItem> fieldItems = ((FieldsAdapter) fieldsRecycler.getAdapter()).getFieldItems();
        // One {meta_key, value, type} object per field, in adapter order.
        for (int t = 0; t < fieldItems.size(); t++) {
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("meta_key", fieldItems.get(t).metaKey);
            // Fields whose isNumeric is "yes" pass their value through General.convertDigits.
            // Other fields are sent as stored, and a null type is sent as "".
            if (fieldItems.get(t).isNumeric.equalsIgnoreCase("yes"))
                fieldJson.put("value", General.getInstance().convertDigits(fieldItems.get(t).value));
            else
                fieldJson.put("value", fieldItems.get(t).value);
            fieldJson.put("type", fieldItems.get(t).type == null ? "" : fieldItems.get(t).type);
            metas.put(fieldJson);
        }
        adJson.put("metas", metas);
        String images = "", mainImage = "";
        // In "on" mode, images are uploaded as soon as they are cropped and only their ids are
        // sent. Otherwise the adapter's encodedImages list is sent with the post.
        if (settings.getUploadType().equalsIgnoreCase("on")) {
            ImagesAdapter imagesAdapter = (ImagesAdapter) imagesRecycler.getAdapter();
            // The first entry becomes main_image and the rest become a JSON array string. For ids
            // a, b, c: main_image is "a" and images is ["b","c"]. With one entry images stays "",
            // and with none both stay "".
            if (imagesAdapter.imageIds.size() > 1) {
                mainImage = imagesAdapter.imageIds.get(0);
                JSONArray jsonArray = new JSONArray();
                for (int t = 1; t < imagesAdapter.imageIds.size(); t++)
                    jsonArray.put(imagesAdapter.imageIds.get(t));
                images = jsonArray.toString();
            } else if (imagesAdapter.imageIds.size() == 1) {
                mainImage = imagesAdapter.imageIds.get(0);
            }
        } else {
            ImagesAdapter imagesAdapter = (ImagesAdapter) imagesRecycler.getAdapter();
            // The same split is applied to the base64 strings when images were not uploaded in
            // advance.
            if (imagesAdapter.encodedImages.size() > 1) {
                mainImage = imagesAdapter.encodedImages.get(0);
                JSONArray jsonArray = new JSONArray();
                for (int t = 1; t < imagesAdapter.encodedImages.size(); t++)
                    jsonArray.put(imagesAdapter.encodedImages.get(t));
                images = jsonArray.toString();
            } else if (imagesAdapter.encodedImages.size() == 1) {
                mainImage = imagesAdapter.encodedImages.get(0);
            }
        }
        try {
            JSONObject validation = settings.getSubmitAdValidation();
            // With image validation "on", an empty main image stops the submit, whichever upload
            // mode filled it.
            if (validation.get("image").toString().equalsIgnoreCase("on"))
                if (mainImage.trim().length() == 0) {
                    hideStatusViews();
                    Toast.makeText(this, R.string.validate_image, Toast.LENGTH_SHORT).show();
                    return;
                }
        } catch (Exception ex) {
        }
        // Effectively final copies, so the anonymous request subclass can read them in getParams.
        String finalMainImage = mainImage;
        String finalImages = images;
        StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl()
                , response -> {
            // Clears the loading view before any outcome is shown.
            hideStatusViews();
            try {
                JSONObject result = new JSONObject(response);
                // A successful post is signalled by "state" (uploadImage checks "status" instead).
                // Any other value shows the submit-failed toast and leaves the form as it was.
                if (result.get("state").toString().equalsIgnoreCase("true")) {
                    if (!isPremium) {
                        // Non-premium path: the dialog cannot be cancelled, so the only way out is
                        // its button.
                        final Dialog dialog = new Dialog(this);
                        dialog.setContentView(R.layout.dialog_normal);
                        TextView dialogTitle = dialog
                                .findViewById(R.id.title_tv);
                        dialogTitle.setText(getString(R.string.submitted_successfullyy_));
                        dialogTitle.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
                        ((TextView) dialog
                                .findViewById(R.id.desc_tv)).setText(getString(R.string.your_ad_submitted_successfullyyy));
                        dialog.findViewById(R.id.yes).setOnClickListener(
                                view -> {
                                    dialog.dismiss();
                                    // If the forward-to-upgrade setting is "on", UpgradeActivity
                                    // is opened with the new postId. finish runs in every case,
                                    // even when reading postId throws.
                                    if (settings
                                            .getForwardToUpgrade()
                                            .equalsIgnoreCase("on"))
                                        try {
                                            Intent intent = new Intent(ActivityNewAdvertise.this, UpgradeActivity.class);
                                            intent.putExtra("postId", result.get("postId").toString());
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                        }
                                    finish();
                                });
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        // Premium path: skips the dialog and opens UpgradeActivity with the postId
                        // and is_new = true.
                        Intent intent = new Intent(this, UpgradeActivity.class);
                        intent.putExtra("postId", result.get("postId").toString());
                        intent.putExtra("is_new", true);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.submit_failed__), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.submit_failed__), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            hideStatusViews();
            // Retry runs submitAd again from the start, so validation and the JSON are rebuilt
            // from the current contents of the form.
            showErrorWithRetry(() -> {
                try {
                    submitAd();
                } catch (Exception ex) {
                }
            });
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "postingData");
                params.put("json", adJson.toString());
                params.put("images", finalImages);
                params.put("main_image", finalMainImage);
                return params;
            }
        };
        // Caching is off, so each submit goes out to the server.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * JPEG at quality 100, then Base64 with the DEFAULT flag, which wraps the output into lines of
     * 76 characters.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Posts action "getCatFields" with the category id and the current city. The response must
     * hold "districts" and "fields" arrays; without them a JSONException leads to the retry
     * screen. The "secure_payment" and "premium" objects are optional, and each is read in its own
     * try.
     */
    private void loadCategoryFields() {
        showLoading();
        StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl()
                , response -> {
            try {
                // Status views are cleared before parsing; the catch below brings up the retry
                // view if parsing fails.
                hideStatusViews();
                JSONObject categoryData = new JSONObject(response);
                JSONArray districtsArr = categoryData.getJSONArray("districts");
                JSONArray fieldsArr = categoryData.getJSONArray("fields");
                List<JSONObject> fieldObjects = new ArrayList<>();
                for (int t = 0; t < fieldsArr.length(); t++) {
                    JSONObject field = fieldsArr.getJSONObject(t);
                    fieldObjects.add(field);
                }
                // The fields list gets a fresh FieldsAdapter built from the raw field objects. The
                // submit button and resetFieldsAdapter depend on this adapter existing.
                fieldsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                fieldsRecycler.setAdapter(
                        new FieldsAdapter(ActivityNewAdvertise.this,
                                fieldObjects));
                List<String[]> districts = new ArrayList<>();
                // Only the entry whose id equals the user's city counts. Its children become [id,
                // title] pairs, and break stops at the first match.
                for (int t = 0; t < districtsArr.length(); t++) {
                    JSONObject object = districtsArr.getJSONObject(t);
                    if (object
                            .get("id")
                            .toString()
                            .equalsIgnoreCase(
                                    settings.getCity())) {
                        JSONArray children = object.getJSONArray("children");
                        for (int i = 0; i < children.length(); i++)
                            districts.add(new String[]{children.getJSONObject(i).get("id").toString(),
                                    children.getJSONObject(i).get("title").toString()});
                        break;
                    }
                }
                // With no districts the whole row is hidden, which also lets submitAd skip the
                // district check.
                if (districts.size() > 0)
                    districtPickerCard.setOnClickListener(view -> showDistrictDialog(districts));
                else
                    findViewById(R.id.districtLL).setVisibility(View.GONE);
                // Handle secure payment
                try {
                    // Categories for which General.containsItem is true never show secure payment;
                    // onCreate also zeroes and hides their price. Otherwise the row appears only
                    // when "user_select_payment" is "true", and the delivery-price toggle only
                    // when "user_select_delivery" is also "true".
                    if (!General.containsItem(this, categoryId)) {
                        JSONObject securityPayObject = categoryData.getJSONObject("secure_payment");
                        if (securityPayObject.get("user_select_payment").toString().equalsIgnoreCase("true")) {
                            securePaymentLayout.setVisibility(View.VISIBLE);
                            if (securityPayObject.get("user_select_delivery").toString().equalsIgnoreCase("true")) {
                                // Ticking the checkbox shows the delivery-price row and unticking
                                // hides it, which decides whether submitAd sends "delivery_price".
                                securePaymentCheck.setOnCheckedChangeListener
                                        ((buttonView, isChecked) -> {
                                            if (isChecked)
                                                deliveryPriceLayout.setVisibility(View.VISIBLE);
                                            else deliveryPriceLayout.setVisibility(View.GONE);
                                        });
                                deliveryPriceEt.addTextChangedListener(
                                        new PriceTextWatcher(deliveryPriceEt,
                                                Locale.ENGLISH,
                                                0,
                                                deliveryPriceToWordsTv,
                                                settings.getCurrency()));
                            } else deliveryPriceLayout.setVisibility(View.GONE);
                        } else securePaymentLayout.setVisibility(View.GONE);
                    } else securePaymentLayout.setVisibility(View.GONE);
                } catch (Exception ex) {
                    // A missing "secure_payment" object or key hides the row.
                    securePaymentLayout.setVisibility(View.GONE);
                }
                // Handle premium
                try {
                    JSONObject premiumObject = categoryData.getJSONObject("premium");
                    premiumPrice = premiumObject.get("price").toString();
                    // A price of "" or "0" means a normal category. Any other value marks the ad
                    // as premium and fills the payment card, whose text has its "xxxx" placeholder
                    // replaced by the price. If the "premium" object is missing, the fields keep
                    // their defaults and the card stays as the layout set it.
                    if (premiumPrice.equalsIgnoreCase("") || premiumPrice.equalsIgnoreCase("0")) {
                        isPremium = false;
                        premiumCategory = null;
                        paymentCard.setVisibility(View.GONE);
                    } else {
                        isPremium = true;
                        premiumCategory = premiumObject.get("settedCat").toString().trim();
                        paymentCard.setVisibility(View.VISIBLE);
                        String payText = getString(R.string.price_replace_important) + " "
                                + settings.getCurrency() + " " + getString(R.string.price_replace_2_important);
                        paymentTv.setText(payText.replace("xxxx", premiumPrice));
                    }
                } catch (Exception ex) {
                }
                // The price formatter is attached only after a successful load, and after the
                // field and district steps above have parsed.
                priceEt.addTextChangedListener(
                        new PriceTextWatcher(priceEt,
                                Locale.ENGLISH,
                                0,
                                priceToWordsTv,
                                settings.getCurrency()));
            } catch (JSONException e) {
                e.printStackTrace();
                // Both failure paths offer the same retry, which repeats the whole request.
                showErrorWithRetry(() -> loadCategoryFields());
            }
        }, error -> {
            showErrorWithRetry(() -> loadCategoryFields());
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getCatFields");
                params.put("catId", categoryId);
                params.put("city", settings.getCity());
                return params;
            }
        };
        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Opens the camera with request 85, writing into a cache-dir file named after the 12-hour
     * clock time, for example "10_15_03output-cam.jpg". The file is shared through FileProvider
     * under the provider_auth authority. The URI is kept in cameraImageUri because camera results
     * usually carry no data.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat sdf = new SimpleDateFormat("hh_mm_ss");
        File file = new File(getCacheDir(), sdf.format(Calendar.getInstance().getTime()) + "output-cam.jpg");
        Uri uriSavedImage = FileProvider.getUriForFile(
                this,
                getString(R.string.provider_auth),
                file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        cameraImageUri = uriSavedImage;
        startActivityForResult(intent, 85);
    }

    /* For saving fields added values */
    private void resetFieldsAdapter() {
        // The missing index is read before the adapter is detached. The old adapter's field
        // objects and saved values are passed to a new adapter, with the layout manager replaced
        // as well, so every row is rebound from the saved values. A negative index is what the
        // submit button treats as "nothing missing".
        int missingIndex = ((FieldsAdapter) fieldsRecycler.getAdapter()).getMissingIndex();
        FieldsAdapter oldAdapter = (FieldsAdapter) fieldsRecycler.getAdapter();
        fieldsRecycler.setAdapter(null);
        fieldsRecycler.setLayoutManager(null);
        FieldsAdapter resetAdapter = new FieldsAdapter(
                ActivityNewAdvertise.this,
                oldAdapter.fieldObjects,
                oldAdapter.savedValues,
                missingIndex);
        fieldsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        fieldsRecycler.setAdapter(resetAdapter);
    }

    /**
     * Shows a searchable district list. Each keystroke filters the DistrictAdapter, and clearing
     * the text restores the full list. The adapter receives the dialog.
     */
    private void showDistrictDialog(List<String[]> districts) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.select_district_dialog);
        EditText editText = dialog.findViewById(R.id.editText_dialog);
        RecyclerView recycler = dialog.findViewById(R.id.recyclerDistrict);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (recycler.getAdapter() != null) {
                    DistrictAdapter adapter = (DistrictAdapter) recycler.getAdapter();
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
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(new DistrictAdapter(ActivityNewAdvertise.this, districts, dialog));
        dialog.show();
    }

    /**
     * Shown by uploadImage and hidden once pendingUploads returns to 0.
     */
    void showUploadProgress() {
        findViewById(R.id.progress_upload).setVisibility(View.VISIBLE);
    }

    void hideUploadProgress() {
        findViewById(R.id.progress_upload).setVisibility(View.GONE);
    }


    /**
     * On a touch down outside the focused EditText, focus is cleared and the keyboard hidden. The
     * event is always passed on to super, so the tap still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Request codes: 4 returns from the profile, 14 from the map picker, 85 from the camera, 1
     * from the picture picker, and UCrop.REQUEST_CROP from the crop screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the profile screen the email section is rebuilt from the possibly updated email,
        // with the same two branches as onCreate.
        if (requestCode == 4) {
            if (settings.getUserEmail().length() == 0) {
                findViewById(R.id.email_ll).setVisibility(View.GONE);
                findViewById(R.id.no_email_avail).setVisibility(View.VISIBLE);
                findViewById(R.id.no_email_avail).setOnClickListener(view ->
                        startActivityForResult(new Intent(ActivityNewAdvertise.this, ProfileActivity.class), 4));
            } else {
                findViewById(R.id.email_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.no_email_avail).setVisibility(View.GONE);
                emailEt.setText(settings.getUserEmail());
                // Removing the key listener and disabling the field make it display-only.
                emailEt.setKeyListener(null);
                emailEt.setEnabled(false);
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                // The map picker is expected to return "lat" and "long" extras whenever it reports
                // RESULT_OK.
                latitude = data.getExtras().getString("lat");
                longitude = data.getExtras().getString("long");
                updateLocationLabel();
            } else {
                Toast.makeText(this, getString(R.string.location_not_selected), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 85) {
            try {
                // A cancelled capture is thrown into the catch so it shares the error toast.
                if (resultCode != RESULT_OK)
                    throw new Exception();
                SimpleDateFormat sdf = new SimpleDateFormat("hh_mm_ss");
                String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                // Crops the camera file into a new cache file at 1:1, capped at 800x800.
                cropOutputUri = Uri.fromFile(new File(getCacheDir(), currentDateandTime + "output.jpg"));
                // Start crop
                UCrop.of(cameraImageUri,
                        cropOutputUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, R.string.error_geting_image, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1) {
            try {
                if (data.getClipData() != null) {
                    // Example with max 6: if 4 images are already in the adapter and 5 are picked,
                    // the loop runs only while t < 2, so 2 crops start. Crop results arrive later,
                    // so the count does not change inside the loop.
                    int max = maxImages();
                    // Only as many images as still fit under the max-images limit are cropped.
                    for (int t = 0; t < data.getClipData().getItemCount() && t < max - imagesRecycler.getAdapter().getItemCount(); t++) {
                        Uri selectedImageUri = data.getClipData().getItemAt(t).getUri();
                        SimpleDateFormat sdf = new SimpleDateFormat("hh_mm_ss");
                        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                        // t is added to the name so crops started within the same second get
                        // distinct files, for example "10_15_030output.jpg" and
                        // "10_15_031output.jpg".
                        cropOutputUri = Uri.fromFile(new File(getCacheDir(), currentDateandTime + t + "output.jpg"));
                        // Start crop
                        UCrop.of(selectedImageUri,
                                cropOutputUri)
                                .withAspectRatio(1, 1)
                                .withMaxResultSize(800, 800)
                                .start(this);
                    }
                } else if (data.getData() != null) {
                    // A single pick arrives as data instead of clip data.
                    Uri selectedImageUri = data.getData();
                    SimpleDateFormat sdf = new SimpleDateFormat("hh_mm_ss");
                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                    cropOutputUri = Uri.fromFile(new File(getCacheDir(), currentDateandTime + "output.jpg"));
                    // Start crop
                    UCrop.of(selectedImageUri,
                            cropOutputUri)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(800, 800)
                            .start(this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Decodes the crop result and scales it to 800x800 before encoding. In local mode it
            // goes straight into the adapter with a null id. In upload mode it is added only after
            // the server returns an id. A cancelled crop is ignored.
            if (resultCode == RESULT_OK)
                try {
                    if (!settings.getUploadType().equalsIgnoreCase("on")) {
                        Bitmap bitmapFinal = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),
                                UCrop.getOutput(data)), 800, 800,
                                true);
                        String encodedImage = encodeBitmap(bitmapFinal);
                        ((ImagesAdapter) imagesRecycler.getAdapter()).addImage(bitmapFinal, encodedImage, null);
                    } else {
                        Bitmap bitmapFinal = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),
                                UCrop.getOutput(data)), 800, 800,
                                true);
                        String encodedImage = encodeBitmap(bitmapFinal);
                        uploadImage(bitmapFinal, encodedImage);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing was touched; otherwise asks through showExitDialog.
        if (hasChanges)
            showExitDialog();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout views are bound first. loadCategoryFields and updateLabels run last, because
        // their callbacks and label updates use the fields bound here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newads_activity);
        fieldsRecycler = findViewById(R.id.recycler_fields);
        // The "catId" and "title" extras must be present; without them the screen cannot start.
        categoryId = getIntent().getExtras().get("catId").toString();
        categoryTitle = getIntent().getExtras().get("title").toString();
        districtPickerCard = findViewById(R.id.card_picker_district);
        changeCategoryCard = findViewById(R.id.card_change_cat);
        securePaymentLayout = findViewById(R.id.secure_payment_ll);
        deliveryPriceLayout = findViewById(R.id.delivery_price_ll);
        deliveryPriceEt = findViewById(R.id.delivery_price_et);
        securePaymentCheck = findViewById(R.id.have_secure_payment);
        districtLabel = findViewById(R.id.select_district_tv);
        paymentTv = findViewById(R.id.payment_tv);
        paymentCard = findViewById(R.id.payment_card);
        unselectIcon = findViewById(R.id.unselect_iv);
        currencyTv = findViewById(R.id.currency_tv);
        priceToWordsTv = findViewById(R.id.price_to_words_tv);
        deliveryPriceToWordsTv = findViewById(R.id.delivery_price_to_words_tv);
        mapContainer = findViewById(R.id.map_container);
        mapPickerCard = findViewById(R.id.card_picker_map);
        titleEt = findViewById(R.id.ad_title);
        descriptionEt = findViewById(R.id.ad_description);
        priceEt = findViewById(R.id.ad_price);
        imagesRecycler = findViewById(R.id.images_recycler);
        catNameTv = findViewById(R.id.cat_name_tv);
        catNameTv.setText(categoryTitle);
        phoneEt = findViewById(R.id.ad_phone);
        emailEt = findViewById(R.id.ad_email);
        showEmailCheck = findViewById(R.id.show_email);
        addPictureCard = findViewById(R.id.addNewPicture);
        CardView submitCard = findViewById(R.id.card_submit);
        // The phone number comes from settings and is display-only.
        phoneEt.setText(settings.getUserNumber());
        phoneEt.setKeyListener(null);
        phoneEt.setEnabled(false);
        ((TextView) findViewById(R.id.not_enter_tv))
                .setText(getString(R.string.if_not_enter_price)
                        .replace("xxxxx", settings.getZeroPrice()));
        unselectIcon.setColorFilter(Color.parseColor("#" + settings.getPrimaryColor()), PorterDuff.Mode.SRC_IN);
        currencyTv.setText("(" + settings.getCurrency() + ")");
        confirmRulesTv = findViewById(R.id.confirm_rules_tv);
        confirmRulesTv.setOnClickListener(view -> {
            Intent intent = new Intent(ActivityNewAdvertise.this, ActivityPage.class);
            intent.putExtra("title", getString(R.string.rules_an_regulation_2));
            intent.putExtra("pageId", settings.getRulesId());
            startActivity(intent);
        });
        // Changing category opens the category list and closes this screen, dropping entered data
        // without the exit dialog.
        changeCategoryCard.setOnClickListener(view -> {
            startActivity(new Intent(ActivityNewAdvertise.this, ActivitySelectCategory.class));
            finish();
        });
        // Handle email
        if (settings.getUserEmail().length() == 0) {
            findViewById(R.id.email_ll).setVisibility(View.GONE);
            findViewById(R.id.no_email_avail).setVisibility(View.VISIBLE);
            findViewById(R.id.no_email_avail).setOnClickListener(view ->
                    startActivityForResult(new Intent(ActivityNewAdvertise.this, ProfileActivity.class), 4));
        } else {
            emailEt.setText(settings.getUserEmail());
            emailEt.setKeyListener(null);
            emailEt.setEnabled(false);
        }
        try {
            // When the "email" validation flag is not "on", the whole email section is hidden,
            // overriding the block above. If the flag cannot be read, the section is left as that
            // block set it.
            if (!settings.getSubmitAdValidation().get("email").toString().equalsIgnoreCase("on")) {
                findViewById(R.id.email_ll).setVisibility(View.GONE);
                findViewById(R.id.no_email_avail).setVisibility(View.GONE);
                findViewById(R.id.dashed_under_email).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
        // Any title keystroke marks the form as changed.
        titleEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                hasChanges = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        descriptionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                hasChanges = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        addPictureCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        mapPickerCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        paymentCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        districtPickerCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        catNameTv.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
        // Set recycler properties
        imagesRecycler.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        // The images adapter starts empty; its item count is what the image limit is measured
        // against.
        imagesRecycler.setAdapter(
                new ImagesAdapter(ActivityNewAdvertise.this,
                        new ArrayList<>(), new ArrayList<>()));
        submitCard.setOnClickListener(view -> {
            if (isInputValid()) {
                // A null adapter means the fields have not loaded yet, which is treated like a
                // missing required field. Otherwise a negative missing index means every required
                // field is filled, and the adapter is rebuilt before submitAd reads its items.
                if (fieldsRecycler.getAdapter() != null && ((FieldsAdapter) fieldsRecycler.getAdapter()).getMissingIndex() < 0) {
                    // Submit
                    resetFieldsAdapter();
                    try {
                        submitAd();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a missing field the adapter is rebuilt with that index, the keyboard is
                    // hidden and focus leaves the list.
                    Toast.makeText(ActivityNewAdvertise.this, getString(R.string.should_enter_force_fields), Toast.LENGTH_LONG).show();
                    if (fieldsRecycler.getAdapter() != null) {
                        resetFieldsAdapter();
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(((null == getCurrentFocus()) ? new View(this) : getCurrentFocus())
                                .getWindowToken(), 0);
                        fieldsRecycler.clearFocus();
                    }
                }
            }
        });
        findViewById(R.id.addNewPicture).setOnClickListener(view -> {
            // Marked as changed even when the limit is already reached.
            hasChanges = true;
            int max = maxImages();
            // New pictures are offered only while the adapter holds fewer than maxImages items.
            if (imagesRecycler.getAdapter().getItemCount() < max) {
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.select_from_gallery_camera);
                FrameLayout cameraLayout = dialog.findViewById(R.id.camera_card);
                FrameLayout galleryLayout = dialog.findViewById(R.id.gallery_card);
                dialog.findViewById(R.id.yes).setOnClickListener(
                        ee -> dialog.dismiss());
                cameraLayout.setOnClickListener(view1 -> {
                    launchCamera();
                    dialog.dismiss();
                });
                galleryLayout.setOnClickListener(view1 -> {
                    try {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // Several images may be picked; request 1 handles both the multi-pick and
                        // the single-pick reply.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image_frommm__)), 1);
                    } catch (final Exception e) {
                        // If starting the picker throws, a dialog offers to open a store page for
                        // a photo app.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewAdvertise.this);
                        builder.setTitle(getString(R.string.no_app_found));
                        builder.setMessage(getString(R.string.no_app_found_text));
                        builder.setPositiveButton(getString(R.string.install_app), (dialogInterface, i) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.photos"));
                            ActivityNewAdvertise.this.startActivity(intent);
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_btn_2), (dialogInterface, i) -> {

                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    dialog.dismiss();
                });
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            } else
                Toast.makeText(ActivityNewAdvertise.this, getString(R.string.maximum_images_selectedd), Toast.LENGTH_SHORT).show();
        });
        // For these categories the price is forced to "0" and its row hidden; loadCategoryFields
        // hides secure payment for the same check.
        if (General.containsItem(this, categoryId)) {
            priceEt.setText("0");
            findViewById(R.id.price_ll).setVisibility(View.GONE);
        }
        setupToolbar(this, getString(R.string.new_adv_title_), getString(R.string.submit_new_ad_subtitle));
        hideSearchIcon();
        // The map section appears only when the map setting is active. An existing location is
        // passed to the picker so it can start there.
        if (settings.isMapActive()) {
            mapPickerCard.setOnClickListener(view -> {
                hasChanges = true;
                Intent intent = new Intent(ActivityNewAdvertise.this, ActivityMapPickerWeb.class);
                if (!latitude.equalsIgnoreCase("") && !longitude.equalsIgnoreCase("")) {
                    intent.putExtra("lat", latitude);
                    intent.putExtra("long", longitude);
                }
                startActivityForResult(intent, 14);
            });
            updateLocationLabel();
        } else mapContainer.setVisibility(View.GONE);
        loadCategoryFields();
        updateLabels();
    }

    /**
     * Restores the camera URI saved in onSaveInstanceState, so a capture that finishes after the
     * activity is rebuilt can still be cropped.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            if (savedInstanceState.get("outputFileUri") != null)
                cameraImageUri = Uri.parse(savedInstanceState.getString("outputFileUri"));
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saved only when a capture has been started.
            if (cameraImageUri != null)
                outState.putString("outputFileUri", cameraImageUri.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the chosen title and stores the id that submitAd sends as "place" and checks for the
     * district rule.
     */
    public void onDistrictSelected(String id, String title) {
        ((TextView) findViewById(R.id.selected_district)).setText(title);
        districtId = id;
    }

    /**
     * "yes" closes the screen and discards the form; "no", the back key or a touch outside just
     * dismiss the dialog.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_exit);
        dialog.findViewById(R.id.yes).setOnClickListener(
                view -> {
                    finish();
                });
        dialog.findViewById(R.id.no).setOnClickListener(
                view -> {
                    dialog.dismiss();
                });
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ex) {
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /** The max-images setting; 6 when it is not an integer. */
    private int maxImages() {
        try {
            return Integer.parseInt(settings.getMaxNum());
        } catch (Exception ex) {
            return 6;
        }
    }
}
