/*
 * Drives MainActivity after a full splash launch, through its tabs, category drill-down, settings
 * rows, bottom-bar styles, new-ad gating, city switch and toolbar search. launch stores a city and
 * runs SplashActivityTest.launch, so app data and index are loaded before MainActivity is built.
 * open builds whatever screen the app last started with the app's own intent, so it sees the same
 * extras. tap idles the main looper after each click so fragment changes are done before
 * assertions. The city switches also restart the splash, and the test runs that restart by hand
 * before reopening MainActivity.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.backendWith;
import static com.sytelor.app.charsoogh.TestSupport.clickRow;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.TestSupport;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import app.core.ui.main.fragment.BlogFragment;
import app.core.ui.main.fragment.HomeFragment;
import app.core.ui.main.fragment.PremiumFragment;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());

    /** Builds the activity the app has started, with the app's intent. */
    static <T extends Activity> T open(Class<T> cls) {
        // started(cls) supplies the intent the app used to start cls, so the built screen gets the
        // same extras.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** A returning user whose city is stored: the splash loads app data and index, then MainActivity opens. */
    private MainActivity launch(String city, String name) {
        // The city must be stored before the splash runs, since its getIndex request carries the
        // stored city, as the city-header test checks.
        prefs.setCity(city);
        prefs.setCityName(name);
        SplashActivityTest.launch();
        return open(MainActivity.class);
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Clicks on tabs post fragment work, so idling here lets it finish before the caller looks
        // at views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(MainActivity main, int id) {
        // Looks only in the current fragment's view, so an id used by several tabs, such as
        // list_recycler, resolves to the visible list.
        return main.currentFragment.getView().findViewById(id);
    }

    @Test
    public void homeListsTheIndexAdsAndCategoriesDrillDownAndBack() throws Exception {
        backend();
        MainActivity main = launch("2", "Isfahan");
        // The index the splash stored gives the expected rows: one row per post, with every title
        // shown.
        JSONArray posts = new JSONObject(prefs.getIndex()).getJSONArray("posts");
        RecyclerView home = list(main, R.id.list_recycler);
        String shown = texts(home);
        assertEquals(posts.length(), home.getAdapter().getItemCount());
        for (int i = 0; i < posts.length(); i++) assertTrue(shown.contains(posts.getJSONObject(i).getString("title")));
        // Row 1 opens the ad whose ID is the second post's.
        clickRow(home, 1);
        assertEquals(posts.getJSONObject(1).getString("ID"), started(ActivitySingleAdvertise.class).getStringExtra("postId"));

        tap(main, R.id.category_ll);
        RecyclerView cats = list(main, R.id.category_recycler);
        // Top-level categories; clicking row 0 swaps this same list to its children, and clicking
        // Motorcycles opens the archive with catId 102 and its title.
        assertEquals("Vehicles\nReal estate\nElectronics\nServices\n", texts(cats));
        clickRow(cats, 0);
        assertEquals("Cars\nMotorcycles\n", texts(cats));
        clickRow(cats, 1);
        Intent archive = started(ActivityCatArchive.class);
        assertEquals("102", archive.getStringExtra("catId"));
        assertEquals("Motorcycles", archive.getStringExtra("title"));
        // The first back only takes the list up to the top level; the second returns to home
        // without finishing the activity.
        main.onBackPressed();
        assertEquals("Vehicles\nReal estate\nElectronics\nServices\n", texts(cats));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof HomeFragment && main.currentFragment.isVisible());
        assertFalse(main.isFinishing());
        // A tab that is left gives its fragment up; only home's is kept.
        tap(main, R.id.setting_ll);
        tap(main, R.id.category_ll);
        tap(main, R.id.setting_ll);
        // After settings, categories and settings again, only two fragments remain: home and the
        // current tab.
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void settingsTabOpensItsScreensAndBackReturnsHome() {
        backend();
        // With a stored login, row 0 acts as logout, and rows 1 onward open the screens listed
        // below in order.
        prefs.saveLogin("1");
        MainActivity main = launch("1", "Tehran");
        tap(main, R.id.setting_ll);
        LinearLayout rows = main.findViewById(R.id.setting_rows);
        Class<?>[] screens = {ProfileActivity.class, MyAdsActivity.class, PlansActivity.class,
                PaymentHistoryActivity.class, ActivityPage.class, ActivityPage.class, ActivityFullWidthMapWeb.class};
        // Only the two ActivityPage rows carry a pageId, 9001 and 9002. getNextStartedActivity
        // consumes each intent, so every pass sees the intent from its own click.
        String[] pages = {null, null, null, null, "9001", "9002", null};
        for (int i = 0; i < screens.length; i++) {
            rows.getChildAt(i + 1).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(pages[i], next.getStringExtra("pageId"));
        }
        // Row 0 logs out and relabels itself as login; a second click then starts LoginActivity.
        rows.getChildAt(0).performClick();
        assertFalse(prefs.isLogged());
        assertEquals(main.getString(R.string.login), ((TextView) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        started(LoginActivity.class);

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof HomeFragment && main.currentFragment.isVisible());
    }

    @Test
    public void eachBottomBarStyleBuildsAndOpensItsThirdTab() throws Exception {
        // Each pair is a footer style and a third-button kind. The expected add-button classes
        // line up by index, and "sharp" has no civNewAdv view, so its class is compared as null.
        String[][] styles = {{"square", "featured"}, {"sharp", "blog"}, {"circle", "featured"}};
        Class<?>[] addButtons = {CardView.class, null, CircleImageView.class};
        for (int i = 0; i < styles.length; i++) {
            // Each pass launches against a Backend built with that footer and third_button
            // setting.
            Backend backend = backendWith("footer", styles[i][0], "third_button", styles[i][1]);
            MainActivity main = launch("1", "Tehran");
            View add = main.findViewById(R.id.civNewAdv);
            assertEquals(addButtons[i], add == null ? null : add.getClass());
            assertEquals("Tehran", ((TextView) main.findViewById(R.id.home_text)).getText().toString());
            tap(main, R.id.third_button_ll);
            // A featured third tab shows the premiums label and PremiumFragment; a blog one shows
            // "Blog" and BlogFragment.
            boolean featured = styles[i][1].equals("featured");
            assertEquals(featured ? main.getString(R.string.premiums) : "Blog",
                    ((TextView) main.findViewById(R.id.third_button_text)).getText().toString());
            assertEquals(featured ? PremiumFragment.class : BlogFragment.class, main.currentFragment.getClass());
            RecyclerView third = list(main, R.id.list_recycler);
            waitFor("third tab", () -> third.getAdapter() != null);
            Map<String, String> request = TestSupport.lastRequest(backend, featured ? "getCatPosts" : "getBlogPosts");
            String shown = texts(third);
            if (featured) {
                // Featured posts come from getCatPosts with featured=true and the stored city 1;
                // the iPhone is listed but the Kia is not, so the filter is applied.
                assertEquals("true", request.get("featured"));
                assertEquals("1", request.get("city"));
                assertTrue(shown.contains("iPhone 13, 128 GB") && !shown.contains("Kia Cerato 2016"));
            } else {
                assertTrue(shown.startsWith("New categories added\n"));
            }
        }
    }

    @Test
    public void newAdButtonAsksForLoginThenCityThenOpensCategories() {
        backend();
        // City "-1" with the all_of label leaves no city chosen, which the new-ad button checks
        // after login.
        MainActivity main = launch("-1", RuntimeEnvironment.getApplication().getString(R.string.all_of));
        tap(main, R.id.add_civ);
        started(LoginActivity.class);

        prefs.saveLogin("2");
        tap(main, R.id.add_civ);
        // Once logged in, the button asks for a city: a notice plus a city dialog with the three
        // cities.
        assertEquals(main.getString(R.string.please_select_city_first), ShadowToast.getTextOfLatestToast());
        RecyclerView cities = SplashActivityTest.dialogList(R.id.recyclerCity);
        assertEquals("Tehran\nIsfahan\nShiraz\n", texts(cities));
        // Row 2, Shiraz, is stored as "3". The restart starts SplashActivity with exactly NEW_TASK
        // and CLEAR_TASK.
        clickRow(cities, 2);
        assertEquals("3", prefs.getCity());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // Running the restarted splash and reopening main goes on to category selection on its
        // own; after that, a tap goes straight there.
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        main = open(MainActivity.class);
        started(ActivitySelectCategory.class);

        tap(main, R.id.add_civ);
        started(ActivitySelectCategory.class);
    }

    @Test
    public void cityHeaderSwitchesCityAndToolbarSearchListsMatches() {
        Backend backend = backend();
        MainActivity main = launch("1", "Tehran");
        assertEquals("Tehran", ((TextView) main.findViewById(R.id.city_name_tv)).getText().toString());
        tap(main, R.id.header_city_ll);
        RecyclerView cities = SplashActivityTest.dialogList(R.id.recyclerCity);
        // This dialog has four rows, and row 2 selects Isfahan (city 2), so its extra row comes
        // before the three cities.
        assertEquals(4, cities.getAdapter().getItemCount());
        clickRow(cities, 2);
        Intent restart = started(SplashActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        main = open(MainActivity.class);
        // The restarted splash asks for the index of the new city.
        assertEquals("2", TestSupport.lastRequest(backend, "getIndex").get("city"));
        assertEquals("Isfahan", ((TextView) main.findViewById(R.id.city_name_tv)).getText().toString());

        tap(main, R.id.search_iv);
        EditText search = main.findViewById(R.id.search_edt);
        search.setText("samsung");
        // The search action starts SearchActivity, which holds the typed term.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivity results = open(SearchActivity.class);
        assertEquals("samsung", results.term);
        // postsAdapter is set once results arrive; the request carries the term and the current
        // city 2, and one result comes back.
        waitFor("results", () -> results.postsAdapter != null);
        Map<String, String> request = TestSupport.lastRequest(backend, "getCatPosts");
        assertEquals("samsung", request.get("search"));
        assertEquals("2", request.get("city"));
        assertTrue(texts(results.findViewById(R.id.recycler_archive)).startsWith("Samsung Galaxy A52\n"));
        assertEquals(1, results.postsAdapter.getItemCount());
    }
}
