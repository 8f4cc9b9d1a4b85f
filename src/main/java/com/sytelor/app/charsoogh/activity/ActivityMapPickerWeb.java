/*
 * Shows a web map page in a WebView so the user can pick a point, and returns that point's
 * latitude and longitude as "lat" and "long" extras with RESULT_OK. The start point comes from the
 * launching intent, then from the stored defaults, then from a hard-coded fallback, and it reaches
 * the page as query parameters. When the page asks for geolocation and the fine-location
 * permission is missing, the chrome client keeps the page's callback and starts the runtime
 * permission flow; onRequestPermissionsResult later answers that callback. On submit, JavaScript
 * run in the page passes its hidden field values to a bridge object, which writes the shared
 * latitude and longitude fields that a delayed task then returns.
 */
package com.sytelor.app.charsoogh.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.CustomWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMapPickerWeb extends ToolbarActivity{
    private WebView webView;
    /**
     * Built once in onCreate; loadMapPage loads it on start and again after the user returns from
     * the app settings screen.
     */
    String mapUrl = "";
    // Written on the bridge's thread and read on the main thread.
    volatile String latitude = "";
    volatile String longitude = "";
    private CardView submitCard;
    private CardView cancelCard;
    /** The page's geolocation request that waits for the permission result. */
    private GeolocationPermissions.Callback geolocationCallback;
    /**
     * Kept beside geolocationCallback so the late answer is given for the same origin the page
     * asked about.
     */
    private String geolocationOrigin;

    /**
     * Called first in loadMapPage; the submit click shows the loading view again while it waits
     * for the bridge.
     */
    public void hideLoading(){
        findViewById(R.id.loading_ll).setVisibility(View.GONE);
    }

    /**
     * Registered under the name "HTMLOUT" in loadMapPage; the page calls these methods from the
     * javascript: URLs that the submit click loads.
     */
    class LocationJsBridge{
        @JavascriptInterface
        public void processLat(String lat) {
            latitude = lat.trim();
        }

        @JavascriptInterface
        public void  processLong(String lng) {
            longitude = lng.trim();
        }
    }


    public class GeolocationChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }else {
                geolocationOrigin = origin;
                geolocationCallback = callback;
                requestLocationPermission();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and leaves the screen only when the page has
        // none.
        if (webView.canGoBack())
            webView.goBack(); // go back in webview history
        else
            super.onBackPressed(); // default behaviour

    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addIfNotGranted(List<String> permissionsToRequest, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(permission);
            if (shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsRequest = new ArrayList<>();

        if (!addIfNotGranted(permissionsRequest,Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The text is only a marker here; the method checks whether this list has any entries.
            permissionsNeeded.add("Show Location");
        }

        if (permissionsRequest.size()>0) {
            if (permissionsNeeded.size() > 0) {
                showConfirmDialog(getString(R.string.location_permission), getString(R.string.do_permission_in_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Code 22 is matched in onActivityResult.
                        startActivityForResult(intent, 22);
                    }
                });
                return;
            }
            // Code 12 is matched in onRequestPermissionsResult.
            requestPermissions(permissionsRequest.toArray(new String[permissionsRequest.size()]), 12);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==12){
            // Maps each returned permission to its result so the fine-location entry can be looked
            // up by name.
            Map<String, Integer> result = new HashMap<>();
            // Seeded as denied, so an interrupted request (empty result arrays) is not reported as
            // success.
            result.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
            for (int i=0;i<permissions.length;i++){
                result.put(permissions[i],grantResults[i]);
            }
            // Example: permissions [ACCESS_FINE_LOCATION] with grantResults [PERMISSION_GRANTED]
            // overwrites the seeded value, so granted is true; empty arrays leave it DENIED, so
            // granted is false.
            boolean granted = result.get(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
            if (granted)
                Toast.makeText(this, R.string.location_added, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.really_should_allow_perission, Toast.LENGTH_SHORT).show();
            // The page's waiting geolocation request gets its answer.
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, granted, false);
                // Cleared so that a later permission result does not answer the same page request
                // twice.
                geolocationCallback = null;
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * An explanatory dialog shown from onCreate, and only while fine location is missing. "Yes"
     * starts requestLocationPermission; "no" only closes the dialog.
     */
    private void showLocationPermissionDialog(){
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            final Dialog dialog=new Dialog(this);
            dialog.setContentView(R.layout.dialog_ok_cancel);
            TextView title=(TextView) dialog.findViewById(R.id.title_tv);
            title.setText(R.string.location_permission);
            // The stored primary color has no leading "#", so one is added before
            // Color.parseColor, which expects a form such as "#RRGGBB".
            title.setTextColor(Color.parseColor("#"+settings.getPrimaryColor()));
            TextView desc=(TextView) dialog.findViewById(R.id.desc_tv);
            desc.setText(R.string.you_should_add_location_permission);
            View yes=dialog.findViewById(R.id.yes);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    requestLocationPermission();
                }
            });
            View no=dialog.findViewById(R.id.no);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Removes the dialog window's default background so only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==22){
            loadMapPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_picker_web);
        webView =(WebView) findViewById(R.id.webview);
        submitCard =(CardView) findViewById(R.id.card_submit);
        cancelCard =(CardView) findViewById(R.id.card_cancel);
        submitCard.setCardBackgroundColor(Color.parseColor("#"+settings.getPrimaryColor()));

        showLocationPermissionDialog();

        // With no point passed in, the map opens at the stored default location.
            if(getIntent().getStringExtra("lat")!=null) {
                // The presence of "lat" decides this branch; "long" is read without its own check.
                latitude = getIntent().getExtras().getString("lat");
                longitude = getIntent().getExtras().getString("long");
            }else{
                latitude= AppPreferences.getInstance(ActivityMapPickerWeb.this).getDefaultLat();
                longitude= AppPreferences.getInstance(ActivityMapPickerWeb.this).getDefaultLong();
                // Only latitude is tested; an empty stored default switches both values to the
                // fixed fallback pair.
                if (latitude.equalsIgnoreCase("")){
                    latitude = "35.721";
                    longitude="51.334";
                }
            }
        // The URL is the configured scheme, then the host string resource, then "/MapAndroid".
        mapUrl = settings.getScheme() + getResources().getString(R.string.HOST_ADDRESS) + "/MapAndroid";

        // The query is dropped only when a "lat" extra was present but empty. Example: lat "1.5"
        // and long "2.5" give ".../MapAndroid?lat=1.5&long=2.5".
        if (!latitude.equalsIgnoreCase("")){
            mapUrl+="?lat="+latitude+"&long="+longitude;
        }

        // Cancel finishes without setResult, so the caller receives RESULT_CANCELED.
        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadMapPage();
    }

    /**
     * Reconfigures the WebView on every call, including after the return from settings. It sets
     * the client, JavaScript, geolocation, storage and the bridge, replaces the submit listener,
     * and then loads mapUrl.
     */
    void loadMapPage(){
        hideLoading();
        CustomWebViewClient client=new CustomWebViewClient();
        client.setContext(this);
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // The page's geolocation prompt reaches onGeolocationPermissionsShowPrompt only through
        // this chrome client, with geolocation enabled just above.
        webView.setWebChromeClient(new GeolocationChromeClient());
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        // The name "HTMLOUT" must match window.HTMLOUT in the javascript: URLs loaded on submit.
        webView.addJavascriptInterface(new LocationJsBridge(),"HTMLOUT");

        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Reads the page's 'lat-hidden' and 'long-hidden' input values and passes them
                    // to the bridge, which stores them from its own thread.
                    webView
                            .loadUrl("javascript:window.HTMLOUT.processLat(document.getElementById('lat-hidden').value);");
                    webView
                            .loadUrl("javascript:window.HTMLOUT.processLong(document.getElementById('long-hidden').value);");
                    showLoading();
                    // Created inside the click handler, so the delayed task runs on the main
                    // thread.
                    Handler h = new Handler();
                    // give the page time to pass the coordinates back before returning them
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The task returns whatever the bridge last wrote, or the start point
                            // if the bridge has not run yet.
                            Intent intent=new Intent();
                            intent.putExtra("lat",""+latitude);
                            intent.putExtra("long",""+longitude);
                            // The caller reads the picked point from the "lat" and "long" extras.
                            setResult(Activity.RESULT_OK,intent);
                            finish();
                        }
                    },1000);

                }catch (Exception e){};
            }
        });

        webView.loadUrl(mapUrl);
    }
    /**
     * A two-button dialog. "Yes" dismisses it and then runs the given listener; "no" only
     * dismisses it.
     */
    public void showConfirmDialog(String title, String desc, final View.OnClickListener onClickListener){
        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_ok_cancel);
        TextView title_tv=(TextView) dialog.findViewById(R.id.title_tv);
        title_tv.setText(title);
        title_tv.setTextColor(Color.parseColor("#"+settings.getPrimaryColor()));
        TextView desc_tv=(TextView) dialog.findViewById(R.id.desc_tv);
        desc_tv.setText(desc);
        View yes=dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onClickListener.onClick(v);
            }
        });
        View no=dialog.findViewById(R.id.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
