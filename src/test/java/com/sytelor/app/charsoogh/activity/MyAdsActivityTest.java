/*
 * Drives the user's own-ads screen against a stubbed backend, checking the paged list, the
 * load-more button, the reload after leaving and coming back, the city filter and the row actions
 * that open an ad or its upgrade. Two helpers build the data: one adds extra ads of user 1 to the
 * seed before the backend starts, and another posts one more ad over HTTP the way the new-ad form
 * does. The test then logs user 1 in and reads each request the screen sends to check the city,
 * user and page values it asked for.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backendFrom;
import static com.sytelor.app.charsoogh.TestSupport.clickRow;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.layOut;
import static com.sytelor.app.charsoogh.TestSupport.seed;
import static com.sytelor.app.charsoogh.TestSupport.splash;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MyAdsActivityTest {

    /** The seed plus n more ads of user 1 in Tehran. */
    private static Backend withMoreAds(int n) throws Exception {
        // Each extra ad gets an id counting up from 3000, so the ids never repeat, and a distinct
        // hours value, all in category 302 and city 1.
        JSONObject seed = seed();
        for (int i = 0; i < n; i++)
            seed.getJSONArray("ads").put(new JSONObject().put("id", "" + (3000 + i)).put("title", "Extra " + i)
                    .put("cat", "302").put("city", "1").put("user", "1").put("price", "1000").put("hours", 1000 + i));
        return backendFrom(seed);
    }

    /** Scrolls to the bottom of the list, which offers load more after a full page, and taps it. */
    private static void loadMore(MyAdsActivity screen, RecyclerView list) {
        // The button's visibility is checked both before and after the tap, so its reference is
        // taken first.
        View more = screen.findViewById(R.id.load_more_fab);
        // Rows and scroll state only exist after a layout pass.
        layOut(list);
        // Fires the tree observer's scroll-changed callbacks so the screen's scroll handling runs
        // without a real scroll; it is called reflectively because the method is not public API.
        ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // 56 is the first page of 50 plus the 6 ads left over, the total set up by the test.
        waitFor("second page", () -> list.getAdapter().getItemCount() == 56);
        // The second page is not full, so the screen hides the button once it has shown it.
        assertEquals(View.GONE, more.getVisibility());
    }

    /** Posts an ad of user 1 in Isfahan as the new-ad screen does. */
    private static void post(String title) throws Exception {
        String json = new JSONObject().put("title", title).put("content", "New").put("category", "302")
                .put("user_id", "1").put("price", "5").put("city", "2").put("metas", new JSONArray()).toString();
        // Uses the same endpoint URL the app builds, so the ad lands in the running stub backend
        // like a real post.
        HttpURLConnection c = (HttpURLConnection) new URL(General.getInstance().buildUrl()).openConnection();
        c.setDoOutput(true);
        // A form-encoded body: the action name, an empty main image and the ad as URL-encoded
        // JSON.
        c.getOutputStream().write(("action=postingData&main_image=&json=" + URLEncoder.encode(json, "UTF-8")).getBytes());
        // The reply must report success, or the test's later counts would be off by one.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"state\":\"true\""));
    }

    @Test
    public void listsPagesFiltersByCityAndOpensRows() throws Exception {
        Backend backend = withMoreAds(44);
        splash(0);
        post("Just posted"); // user 1 then has 56 ads: a full page and 6 more
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveLogin("1");
        ActivityController<MyAdsActivity> controller = Robolectric.buildActivity(MyAdsActivity.class).setup();
        MyAdsActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler_archive);
        waitFor("first page", () -> list.getAdapter() != null);
        Map<String, String> asked = lastRequest(backend, "getUserAds");
        // The first request carries city "-1", user 1 and page 1. The city is the stored "all"
        // choice described further down.
        assertEquals("-1 1 1", asked.get("city") + " " + asked.get("userId") + " " + asked.get("page"));
        // Only the first page of 50 is shown, even though 56 ads exist.
        assertEquals(50, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("2-room apartment in Vanak"));
        loadMore(screen, list);
        assertEquals("2", lastRequest(backend, "getUserAds").get("page"));

        ShadowActivity shadow = shadowOf(screen);
        // Row 0 is the ad with id 10001.
        clickRow(list, 0); // a row opens its ad; back on the list, it reloads from page 1
        Intent ad = shadow.getNextStartedActivity();
        assertEquals(ActivitySingleAdvertise.class.getName(), ad.getComponent().getClassName());
        assertEquals("10001", ad.getStringExtra("postId"));
        // Recording the request count lets the wait below tell a fresh load apart from the
        // requests already made.
        int sent = backend.requests().size();
        // Walking the lifecycle back to resumed stands in for returning from the ad screen. The
        // list must drop back to one page of 50 and page again from there.
        controller.pause().stop().restart().resume();
        waitFor("reload", () -> backend.requests().size() > sent && list.getAdapter().getItemCount() == 50);
        loadMore(screen, list);

        screen.findViewById(R.id.card_select_city).performClick(); // the city filter: Isfahan
        // In this dialog row 0 is the "all" entry, so row 2 is Isfahan, city 2.
        clickRow(latestDialog().findViewById(R.id.recyclerCity), 2);
        // Isfahan holds 3 of user 1's ads, including the one posted above.
        waitFor("Isfahan's ads", () -> list.getAdapter().getItemCount() == 3);
        asked = lastRequest(backend, "getUserAds");
        // Changing the filter starts again from page 1.
        assertEquals("2 1", asked.get("city") + " " + asked.get("page"));
        assertEquals("Isfahan", ((TextView) screen.findViewById(R.id.city_text_view)).getText().toString());
        // The newest post comes first in the filtered list.
        assertTrue(texts(list).matches("(?s)Just posted\n.*Asus gaming laptop\n.*"));

        // The upgrade button on the third row starts the upgrade screen for a result, carrying
        // that ad's id.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_upgrade).performClick();
        ShadowActivity.IntentForResult upgrade = shadow.getNextStartedActivityForResult();
        assertEquals(UpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        assertEquals("1025", upgrade.intent.getStringExtra("postId"));

        // "all" is stored, so a new ad first asks for a city, without an "all" row
        screen.findViewById(R.id.card_new_ad).performClick();
        // With the stored city being "all", the new-ad button asks for a city first.
        RecyclerView cities = latestDialog().findViewById(R.id.recyclerCity);
        assertFalse(texts(cities).contains(screen.getString(R.string.all_of)));
        // This dialog has no "all" row, so the same position 2 now maps to city 3, which is stored
        // before the category screen opens.
        clickRow(cities, 2);
        assertEquals(ActivitySelectCategory.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", AppPreferences.getInstance(screen).getCity());
    }
}
