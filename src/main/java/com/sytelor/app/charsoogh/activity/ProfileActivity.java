/*
 * Loads the user's profile from the server into an editable form, lets the user change the avatar
 * and map location, and posts the whole form back. onCreate binds the views and starts
 * loadProfile, whose response fills the fields and sets the latitude, longitude and avatarState
 * fields that saveProfile later sends. Image picking is a chain of activity results: camera or
 * gallery, then a square uCrop, then a Base64 JPEG stored in avatarState. The map picker returns
 * coordinates through the same onActivityResult. Both network calls share the Volley queue from
 * General and offer a retry that simply rebuilds the request.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every view field below is bound in onCreate before loadProfile runs, because the response
 * handlers write straight into them.
 */
public class ProfileActivity extends ToolbarActivity {

    CheckBox mapShowCheckBox;
    CardView submitCard, selectImageCard, selectLocationCard;
    CircleImageView profileImage;
    /**
     * photoUri is the content URI the camera writes to and uCrop reads from; croppedUri is the
     * file where uCrop writes its square result.
     */
    Uri photoUri, croppedUri;
    /**
     * Latitude and longitude are kept as strings; an empty string in either means no location,
     * which both refreshMapSelectionLabel and the map picker launcher check.
     */
    String latitude = "";
    String longitude = "";
    /**
     * Sent as the "avatar" parameter on save. It is "unchanged" when the server already had an
     * avatar and nothing was picked, empty when there is none or it was removed, and Base64 JPEG
     * data after a crop.
     */
    String avatarState = ""; //possible values: "unchanged", base64 image, ""
    EditText nameField, familyField, emailField, phoneField, displayNameField,
            descriptionField, addressField, shabaField;
    /**
     * Holds the shaba field; it is shown only when the server reports secure_payment as "on".
     */
    LinearLayout shabaLayout;
    TextView mapSelectedLabel;

    /**
     * Quality 100 keeps the JPEG as large as it gets. Base64.DEFAULT wraps the output with line
     * breaks, so the server gets multi-line text.
     */
    private String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * Fetches the profile with action getProfileDetails and the stored user id. It fills the form
     * only when status is "true"; any other status, a parse failure or a network error shows a
     * retry view that calls this method again.
     */
    private void loadProfile() {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The loading view is cleared before parsing, so every path below leaves
                        // only the form or the error view on screen.
                        hideStatusViews();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // JSONObject.get throws when a key is missing, so every key read below
                            // must be present. A missing one lands in the catch and shows the
                            // retry view, with the form possibly half filled.
                            String status = jsonResponse.get("status").toString();
                            if (status.equalsIgnoreCase("true")) {
                                String email = jsonResponse.get("email").toString();
                                String firstName = jsonResponse.get("name").toString();
                                String lastName = jsonResponse.get("family").toString();
                                // The stored email is only overwritten when the server sends a
                                // non-empty one, but the field is always set, so an empty value
                                // clears it.
                                if (email.length() > 0) {
                                    settings.setUserEmail(email);
                                }

                                emailField.setText(email);
                                nameField.setText(firstName);
                                familyField.setText(lastName);

                                String userDisplayName = jsonResponse.get("display_name").toString();
                                displayNameField.setText(userDisplayName);

                                String userAddress = jsonResponse.get("user_address").toString();
                                addressField.setText(userAddress);

                                String userDescription = jsonResponse.get("user_description").toString();
                                descriptionField.setText(userDescription);

                                latitude = jsonResponse.get("user_latitude").toString();
                                longitude = jsonResponse.get("user_longitude").toString();
                                // Must run after both coordinates are set, since the label depends
                                // on both being non-empty.
                                refreshMapSelectionLabel();

                                String is_MapShow = jsonResponse.get("map_show").toString();

                                // The checkbox listener set in onCreate also toggles selectMapLL,
                                // so the explicit visibility calls here match what it would do.
                                if (is_MapShow.equalsIgnoreCase("on")) {
                                    mapShowCheckBox.setChecked(true);
                                    findViewById(R.id.selectMapLL).setVisibility(View.VISIBLE);
                                } else {
                                    mapShowCheckBox.setChecked(false);
                                    findViewById(R.id.selectMapLL).setVisibility(View.GONE);
                                }


                                String avatar = jsonResponse.get("avatar").toString();
                                // A non-empty avatar is treated as a URL for Glide. Marking it
                                // "unchanged" means a save without a new pick tells the server to
                                // keep the current image.
                                if (avatar.length() > 0) {
                                    Glide.with(ProfileActivity.this)
                                            .load(avatar)
                                            .into(profileImage);
                                    avatarState = "unchanged";
                                } else {
                                    //empty state, no avatar image has been set for current user
                                    profileImage.setImageResource(R.drawable.no_profile);
                                    avatarState = "";

                                    findViewById(R.id.remove_iv).setVisibility(View.GONE);
                                }

                                // The shaba key is read only inside the "on" branch, so the server
                                // may leave it out when secure payment is off.
                                String is_securePayment = jsonResponse.get("secure_payment").toString();

                                if (is_securePayment.equalsIgnoreCase("on")) {
                                    shabaLayout.setVisibility(View.VISIBLE);

                                    String shaba = jsonResponse.get("shaba").toString();
                                    shabaField.setText(shaba);
                                } else {
                                    shabaLayout.setVisibility(View.GONE);
                                }
                            } else {
                                hideStatusViews();
                                showErrorWithRetry(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadProfile();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            showErrorWithRetry(new Runnable() {
                                @Override
                                public void run() {
                                    loadProfile();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadProfile();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getProfileDetails");
                params.put("userId", settings.getUid());

                return params;
            }
        };

        // No response caching, so reopening the screen always shows fresh data.
        stringRequest.setShouldCache(false);
        // Volley keeps retrying only while the retry count is at most the maximum, so a maximum of
        // -1 means no automatic retry. The retry button is the only way a failed call is resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        General.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Creates an empty target file in the app cache and hands the camera a FileProvider URI for
     * it, since the camera app cannot write to the cache through a plain file path. The result
     * comes back to onActivityResult with code 85.
     */
    private void openCameraForPhoto() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // "hh" is the 12-hour clock, so a capture at 15:05:09 gives "03_05_09output-cam.jpg". The
        // same clock time twelve hours apart reuses the same name.
        SimpleDateFormat s = new SimpleDateFormat("hh_mm_ss");
        File avatarImageFile = new File(this.getCacheDir(), s.format(Calendar.getInstance().getTime()) + "output-cam.jpg");
        this.photoUri = FileProvider.getUriForFile(this,
                this.getString(R.string.provider_auth),
                avatarImageFile);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
        // photoUri must still be set when the result comes back, because the crop step reads the
        // photo from it.
        startActivityForResult(cameraIntent, 85);
    }

    /**
     * An empty or null value fails here; the submit handler allows an empty email separately,
     * before it calls this check.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Posts every form field with action setProfileDetails. On status "true" it stores the email
     * and closes the screen; otherwise it shows the same retry view as loadProfile.
     */
    private void saveProfile() {
        // The checkbox is read once, when save is pressed. The text fields are read later in
        // getParams, when Volley builds the request body.
        final String mapShow = (mapShowCheckBox.isChecked() ? "on" : "");
        showLoading();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideStatusViews();

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            String status = jsonResponse.get("status").toString();
                            if (status.equalsIgnoreCase("true")) {
                                // Unlike loadProfile, this stores the email even when it is empty,
                                // so clearing the field also clears the stored value.
                                settings.setUserEmail(emailField.getText().toString());
                                Toast.makeText(ProfileActivity.this, getString(R.string.your_data_saved_correctly), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                showErrorWithRetry(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveProfile();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            showErrorWithRetry(new Runnable() {
                                @Override
                                public void run() {
                                    saveProfile();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        saveProfile();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "setProfileDetails");
                params.put("userId", settings.getUid());
                params.put("name", nameField.getText().toString());
                params.put("family", familyField.getText().toString());
                params.put("email", emailField.getText().toString());
                params.put("address", addressField.getText().toString());
                params.put("description", descriptionField.getText().toString());
                params.put("display_name", displayNameField.getText().toString());
                params.put("map_show", mapShow);
                // These are the values last set by loadProfile or the map picker, not anything
                // typed on this screen.
                params.put("lat", latitude);
                params.put("long", longitude);
                // One of the three avatarState forms; the server has to tell "unchanged", empty
                // and image data apart.
                params.put("avatar", avatarState);
                // Only the shaba value is trimmed. It is sent even when its layout is hidden, in
                // which case it is whatever the field held.
                params.put("shaba", shabaField.getText().toString().trim());

                return params;
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        General.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Shows one of two fixed labels: the first only when both coordinates are non-empty, the
     * second otherwise.
     */
    private void refreshMapSelectionLabel() {
        if (this.latitude.length() != 0 && this.longitude.length() != 0) {
            mapSelectedLabel.setText("انتخاب شده");
        } else {
            mapSelectedLabel.setText("مشخص نشده");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial touch is checked, so a drag that starts inside the field keeps focus
        // and the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                // Both the rectangle and getRawX/getRawY are in screen coordinates, so they can be
                // compared directly.
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that closes the keyboard still reaches the
        // view it landed on.
        return super.dispatchTouchEvent( event );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 14) { //map request code
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the picker is expected to return both "lat" and "long" extras; they
                // replace the stored coordinates as a pair.
                String lat = data.getExtras().getString("lat");
                String lng = data.getExtras().getString("long");
                this.latitude = lat;
                this.longitude = lng;

                refreshMapSelectionLabel();
            } else {
                Toast.makeText(this, getString(R.string.location_not_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 85) { //camera request code
            try {
                // A cancelled or failed capture is sent to the catch below, which shows the same
                // error toast as a crop setup failure.
                if (resultCode != RESULT_OK) {
                    throw new Exception();
                }

                //start crop
                SimpleDateFormat s = new SimpleDateFormat("hh_mm_ss");
                // A fresh name per crop, for example "03_05_09output.jpg". uCrop writes to a file
                // URI inside the app's own cache.
                this.croppedUri = Uri.fromFile(new File(this.getCacheDir(), s.format(Calendar.getInstance().getTime()) + "output.jpg"));

                // A 1:1 ratio and a 600 pixel limit mean the crop result is square and no larger
                // than 600 by 600.
                UCrop.of(this.photoUri, this.croppedUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(600, 600)
                        .start(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, "خطا در دریافت عکس", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1) { //gallery request code
            try {
                Uri selectedImage = null;

                // A cancelled pick returns no data and exits quietly, with no toast, unlike the
                // camera path.
                if (data != null && data.getData() != null) {
                    //a successful result
                    selectedImage = data.getData();
                } else {
                    return;
                }

                //start crop
                SimpleDateFormat s = new SimpleDateFormat("hh_mm_ss");
                String format = s.format(Calendar.getInstance().getTime());
                this.croppedUri = Uri.fromFile(new File(this.getCacheDir(), format + "output.jpg"));

                // Same square crop as the camera path, but the source is the URI the gallery app
                // returned.
                UCrop.of(selectedImage, this.croppedUri)
                        .withMaxResultSize(600, 600)
                        .withAspectRatio(1, 1)
                        .start(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled or failed crop changes nothing, so avatarState and the image keep their
            // earlier values.
            if (resultCode == RESULT_OK) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), UCrop.getOutput(data));
                    // The crop is square but may be smaller than 600 pixels, so this forces
                    // exactly 600 by 600. For example, a 400 by 400 crop is scaled up to 600 by
                    // 600.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 600, 600, true);

                    // Setting avatarState here is what makes the next save send the new image
                    // instead of "unchanged".
                    this.avatarState = encodeBitmapToBase64(scaledBitmap);
                    this.profileImage.setImageBitmap(scaledBitmap);

                    // A picked image can be removed again, so the remove control is shown even if
                    // loadProfile hid it.
                    findViewById(R.id.remove_iv).setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        submitCard = findViewById(R.id.submit_card);
        selectImageCard = findViewById(R.id.selectImageCard);
        selectLocationCard = findViewById(R.id.selectLocationCard);
        mapSelectedLabel = findViewById(R.id.is_map_selected);
        profileImage = findViewById(R.id.profile_civ);
        mapShowCheckBox = findViewById(R.id.checkBoxMapShow);


        // The stored colour is kept without a leading '#', so "3F51B5" becomes "#3F51B5".
        // Color.parseColor throws on a malformed value.
        submitCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        selectImageCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        selectLocationCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        mapSelectedLabel.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));

        // This listener is set before loadProfile runs, so the checkbox state loaded from the
        // server also drives the map row's visibility.
        mapShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.selectMapLL).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.selectMapLL).setVisibility(View.GONE);
                }
            }
        });

        emailField = findViewById(R.id.email_et);
        familyField = findViewById(R.id.family_et);
        nameField = findViewById(R.id.name_et);
        phoneField = findViewById(R.id.phone_et);
        displayNameField = findViewById(R.id.display_name_et);
        addressField = findViewById(R.id.address_et);
        descriptionField = findViewById(R.id.desc_et);
        shabaField = findViewById(R.id.shaba_et);
        shabaLayout = findViewById(R.id.shaba_ll);
        // The phone number comes from local settings, not from the profile response, and
        // saveProfile never sends it.
        phoneField.setText(settings.getUserNumber());

        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty email is allowed; a non-empty one must match the platform email pattern
                // before anything is sent.
                if (emailField.getText().toString().length() == 0 ||
                        isValidEmail(emailField.getText().toString())) {
                    saveProfile();
                } else {
                    Toast.makeText(ProfileActivity.this, getString(R.string.please_enter_your_email_correctly),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        submitCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        // When maps are off, the location row is hidden and no picker listener is attached, but
        // saveProfile still sends the stored coordinates.
        if (this.settings.isMapActive()) {
            findViewById(R.id.locationLL).setVisibility(View.VISIBLE);

            selectLocationCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, ActivityMapPickerWeb.class);
                    intent.putExtra("type", "profile");

                    // Coordinates are passed only when both exist, so the picker can start at the
                    // saved point; otherwise it gets just the type.
                    if (!latitude.equalsIgnoreCase("") && !longitude.equalsIgnoreCase("")) {
                        intent.putExtra("lat", latitude);
                        intent.putExtra("long", longitude);
                    }

                    startActivityForResult(intent, 14);
                }
            });
        } else {
            findViewById(R.id.locationLL).setVisibility(View.GONE);
        }

        // Runs after every view used by the response handler has been bound above.
        loadProfile();

        setupToolbar(this, getString(R.string.user_profile_title_), getString(R.string.user_profile_subtitle_));
        this.hideSearchIcon();

        findViewById(R.id.remove_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting avatarState to empty means the next save asks the server to clear the
                // avatar, not to keep it.
                avatarState = "";
                profileImage.setImageResource(R.drawable.no_profile);
                findViewById(R.id.remove_iv).setVisibility(View.GONE);
            }
        });

        selectImageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A small chooser dialog; each option dismisses it after starting its own flow.
                final Dialog dialog = new Dialog(ProfileActivity.this);
                dialog.setContentView(R.layout.select_from_gallery_camera);
                CardView
                        camLayout = dialog.findViewById(R.id.camera_card),
                        galleryLayout = dialog.findViewById(R.id.gallery_card);

                dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                camLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCameraForPhoto();
                        dialog.dismiss();
                    }
                });

                galleryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);

                            // The result returns with request code 1, which onActivityResult
                            // treats as a gallery pick.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image_frommm__)),
                                    1);
                        } catch (Exception exception) {
                            //no activity found to pick image or whatever
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                            builder.setTitle(getString(R.string.no_app_found));
                            builder.setMessage(getString(R.string.no_app_found_text));
                            builder.setPositiveButton(getString(R.string.install_app), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.photos"));
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.cancel_btn_2), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                        // Dismisses the chooser whether the gallery opened or the alert was shown.
                        dialog.dismiss();
                    }
                });

                // A transparent window lets the layout draw its own background instead of the
                // default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
    }
}
