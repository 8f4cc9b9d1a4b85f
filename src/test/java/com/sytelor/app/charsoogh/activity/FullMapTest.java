/*
 * Exercises the full-width map screen and the JavaScript bridge it registers on its WebView. The
 * first test reads the URL the screen loads and fetches that page over HTTP to collect the marker
 * post ids. It then edits the stored index, filters by category and city through the dialog, and
 * calls the bridge's markerClick as a marker would. The second test checks that a geolocation
 * prompt on both map screens stays unanswered until the permission result arrives. Class setup and
 * teardown reuse CatArchiveTest's hooks, so the spinner picks in the filter dialog behave as they
 * do there.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.startInCity;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The full map (job 3), opened from the settings row with no extras. A WebView runs no script here, so the test reads
 * the page the screen loads from the stand-in and calls the bridge method that the page's marker calls.
 */
@RunWith(RobolectricTestRunner.class)
public class FullMapTest {

    @BeforeClass
    public static void realSpinnerSelection() {
        // Shared with CatArchiveTest and paired with done() below, so the class-wide change lasts
        // only for this class.
        CatArchiveTest.realSpinnerSelection();
    }

    @AfterClass
    public static void done() {
        CatArchiveTest.done();
    }

    @Test
    public void theMapPageListsAdsWithALocationFiltersReloadItAndAMarkerOpensItsAd() throws Exception {
        startInCity(1);
        ActivityFullWidthMapWeb map = Robolectric.buildActivity(ActivityFullWidthMapWeb.class).setup().get();
        WebView web = map.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // With no extras, only showfull=yes is on the URL; the filter adds its parameters later.
        assertEquals("http://localhost:8765/CharsooghApp/MapAndroid?showfull=yes", url);
        // Nine markers in page order, which markers() keeps because it collects matches as it
        // scans.
        assertEquals(List.of("1006", "1001", "1018", "1002", "1009", "1024", "1013", "1005", "1016"), markers(get(url)));

        // A top-level category without a children key is still listed, and the filter still works.
        AppPreferences prefs = AppPreferences.getInstance(map);
        // The index is read and written back as JSON through the same preferences the filter
        // dialog uses.
        JSONObject index = new JSONObject(prefs.getIndex());
        index.getJSONArray("categories").getJSONObject(3).remove("children");
        prefs.setIndex(index.toString());
        map.findViewById(R.id.filter_cat).performClick();
        Dialog filter = latestDialog();
        // pick chooses by label; the child category shows as "- Cars" and becomes
        // selectedCatId=101.
        CatArchiveTest.pick(filter.findViewById(R.id.cat_spinner), "- Cars");
        CatArchiveTest.pick(filter.findViewById(R.id.city_spinner), "Tehran");
        filter.findViewById(R.id.card_submit).performClick();
        url = shadowOf(web).getLastLoadedUrl();
        // The filter reloads the same base URL with selectedCatId then selectedCityId appended.
        assertEquals("http://localhost:8765/CharsooghApp/MapAndroid?showfull=yes&selectedCatId=101&selectedCityId=1", url);
        List<String> cars = markers(get(url));
        // Only two markers are left after filtering, and the second one, "1024", is clicked next.
        assertEquals(List.of("1001", "1024"), cars);

        ((ActivityFullWidthMapWeb.MarkerJsInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).markerClick(cars.get(1));
        // The id passed to markerClick reaches ActivitySingleAdvertise as the postId extra.
        assertEquals("1024", started(ActivitySingleAdvertise.class).getStringExtra("postId"));
    }

    @Test
    public void aGeolocationRequestWaitingForThePermissionGetsItsAnswer() {
        // Both map screens must handle the prompt the same way, so one loop checks each of them.
        for (Class<? extends Activity> screen : List.of(ActivityFullWidthMapWeb.class, ActivityMapPickerWeb.class)) {
            Activity map = Robolectric.buildActivity(screen).setup().get();
            // A one-slot array lets the callback lambda record its answer.
            String[] answer = new String[1];
            shadowOf((WebView) map.findViewById(R.id.webview)).getWebChromeClient()
                    .onGeolocationPermissionsShowPrompt("http://localhost:8765", (origin, allow, retain) -> answer[0] = origin + " " + allow);
            // The prompt is held while the permission is outstanding, so no answer has been given
            // yet.
            assertNull(answer[0]);
            // A granted fine-location result with request code 12 releases the held callback,
            // which answers with the page's origin and allow set to true.
            map.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals("http://localhost:8765 true", answer[0]);
        }
    }

    /** The post ids that the page's markers pass to window.HTMLOUT.markerClick, in page order. */
    private static List<String> markers(String page) {
        List<String> ids = new ArrayList<>();
        // Only ids inside onclick="window.HTMLOUT.markerClick('...')" are counted; a marker
        // written any other way would be missed.
        Matcher m = Pattern.compile("onclick=\"window\\.HTMLOUT\\.markerClick\\('(\\d+)'\\)\"").matcher(page);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    /**
     * Reads the whole response as UTF-8, and try-with-resources closes the stream; an IO error
     * fails the test.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
