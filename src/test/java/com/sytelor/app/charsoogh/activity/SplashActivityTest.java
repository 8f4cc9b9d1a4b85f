/*
 * Covers the launch flow of the splash screen. It fetches app data and stores it in preferences,
 * asks for a city, and a language when enabled, through dialogs, then requests the index for the
 * chosen city and starts the main screen. Variants use backendWith to change settings: a single
 * city or select-all default skips the city dialog, a version_code of 300 brings an update dialog
 * that can be cancelled, and a stopped backend shows a retry view. launch and dialogList are
 * package-visible so other tests can start the app the same way.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.backendWith;
import static com.sytelor.app.charsoogh.TestSupport.clickRow;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Starts the splash screen with the launcher action and category, as the home screen does.
     */
    static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /**
     * Waits for a shown dialog, then returns the view with this id from the most recent dialog; it
     * is null if that dialog has no such view.
     */
    static RecyclerView dialogList(int id) {
        waitFor("dialog", () -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog().findViewById(id);
    }

    @Test
    public void launchStoresAppDataAndThePickedCityThenOpensMain() throws Exception {
        Backend backend = backend();
        SplashActivity splash = launch();
        RecyclerView cities = dialogList(R.id.recyclerCity);
        AppPreferences prefs = AppPreferences.getInstance(splash);
        assertEquals("Classifieds Demo", prefs.getAppName());
        // The three cities are stored as a JSON array, while the dialog lists four rows with the
        // all-of row first.
        assertEquals(3, new JSONArray(prefs.getAllCities()).length());
        assertEquals(splash.getString(R.string.all_of) + "\nTehran\nIsfahan\nShiraz\n", texts(cities));

        // Row 2 is Isfahan because row 0 is the all-of row, so the stored city id is 2.
        clickRow(cities, 2);
        assertEquals("2", prefs.getCity());
        assertEquals("Isfahan", prefs.getCityName());
        started(MainActivity.class);
        // The index request carries the picked city, and the stored index holds the six posts the
        // backend returned.
        assertEquals("2", waitForRequest(backend, "getIndex").get("city"));
        assertEquals(6, new JSONObject(prefs.getIndex()).getJSONArray("posts").length());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void singleCityOrSelectAllSkipsTheDialog() throws Exception {
        // With a single city the dialog is skipped and that city is chosen directly.
        Backend backend = backendWith("cities", new JSONArray("[{\"id\":\"3\",\"name\":\"Shiraz\",\"children\":[]}]"));
        SplashActivity splash = launch();
        started(MainActivity.class);
        assertEquals("3", waitForRequest(backend, "getIndex").get("city"));
        assertEquals("Shiraz", AppPreferences.getInstance(splash).getCityName());
        assertNull(latestDialog());

        // With select_all_default on, the dialog is skipped and all cities are chosen, sent as -1;
        // the city is cleared first so the earlier choice is not reused.
        backend = backendWith("select_all_default", "on", "color", "1e8");
        AppPreferences.getInstance(splash).setCity("");
        launch();
        started(MainActivity.class);
        assertEquals("-1", waitForRequest(backend, "getIndex").get("city"));
        assertEquals(splash.getString(R.string.all_of), AppPreferences.getInstance(splash).getCityName());
        // A shorthand colour doubles each digit; a setting stored through a fresh instance persists.
        assertEquals("11ee88", AppPreferences.getInstance(splash).getPrimaryColor());
        AppPreferences.getInstance(splash).setSelectAllDefault("off");
        assertEquals("off", AppPreferences.getInstance(splash).getSelectAllDefault());
        AppPreferences.getInstance(splash).setSupportBtn(new JSONObject().put("title", "Help"));
        assertEquals("Help", AppPreferences.getInstance(splash).getSupportBtn().getString("title"));
        assertNull(latestDialog());
    }

    @Test
    public void cancellingTheOptionalUpdateGoesOnToMain() throws Exception {
        // With version_code set to 300, an update dialog follows the city pick; cancelling it must
        // still open the main screen with the chosen city.
        Backend backend = backendWith("version_code", "300");
        launch();
        // Row 1 is the first named city, whose id is 1.
        clickRow(dialogList(R.id.recyclerCity), 1);
        waitFor("update dialog", () -> latestDialog() instanceof AlertDialog);
        latestDialog().cancel();
        started(MainActivity.class);
        assertEquals("1", waitForRequest(backend, "getIndex").get("city"));
    }

    @Test
    public void backendErrorShowsRetryAndTheTapRetries() {
        // The backend is stopped before launch, so the first getAppData fails.
        backend().stop();
        SplashActivity splash = launch();
        View retry = splash.findViewById(R.id.tryAgain);
        waitFor("retry view", () -> retry.getVisibility() == View.VISIBLE);

        Backend backend = backend();
        retry.performClick();
        // The retry view hides as soon as it is tapped, before the new request is answered.
        assertEquals(View.GONE, retry.getVisibility());
        waitForRequest(backend, "getAppData");
        // Four rows: the all-of row and three cities.
        assertEquals(4, dialogList(R.id.recyclerCity).getAdapter().getItemCount());
    }

    @Test
    public void languageDialogStoresTheLanguageThatLaterRequestsCarry() throws Exception {
        // With wpml true, a language dialog comes before the city dialog.
        Backend backend = backendWith("wpml", "true");
        SplashActivity splash = launch();
        RecyclerView list = dialogList(R.id.recyclerLang);
        Dialog languages = latestDialog();
        assertEquals("فارسی\nEnglish\n", texts(list));
        // The first getAppData carries no app_lg because no language has been chosen yet.
        assertNull(waitForRequest(backend, "getAppData").get("app_lg"));

        clickRow(list, 1);
        assertEquals("en", AppPreferences.getInstance(splash).getLang());
        // The city dialog is a different dialog object, so waiting for one that is not the
        // language dialog marks the switch.
        waitFor("city dialog", () -> latestDialog() != languages && latestDialog() != null);
        clickRow(dialogList(R.id.recyclerCity), 1);
        started(MainActivity.class);
        // getAppData must have been sent again after the choice, since the first one carried no
        // language; both it and the index request must carry the version and the chosen language.
        for (String action : new String[]{"getAppData", "getIndex"}) {
            Map<String, String> request = waitForRequest(backend, action);
            assertEquals("v9", request.get("app_version"));
            assertEquals("en", request.get("app_lg"));
        }
    }
}
