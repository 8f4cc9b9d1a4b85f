/*
 * Drives the static-page screen from two entry points, the about row in the main screen's settings
 * tab and the rules link on the login screen. It checks that each one sends the page id stored in
 * preferences as pageId in a getPageDetails request, then shows the returned title and body. The
 * open helper builds the page activity from the intent the entry point started. It then waits
 * until the body text is filled, so the assertions run only after the backend response has been
 * rendered.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void aboutFromTheSettingsTabAndRulesFromLoginShowTheirTitleAndHtml() {
        Backend backend = backend();
        // Both ids must be stored before MainActivity and LoginActivity are built, because the
        // pageId each page sends is read from these preferences: 9001 for about, 9002 for rules.
        AppPreferences settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // What SplashActivity stores from getAppData's aboutID and rulesID.
        settings.setAboutId("9001");
        settings.setRulesId("9002");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_ll).performClick();
        // Idling the main looper lets the tab switch commit its fragment, so the tab's view exists
        // before its rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings tab is taken to be the last fragment added, and the row list is looked up
        // inside its view.
        List<Fragment> tabs = main.getSupportFragmentManager().getFragments();
        ViewGroup rows = tabs.get(tabs.size() - 1).getView().findViewById(R.id.setting_rows);
        // Rows are matched by their visible label rather than by position, so the row whose text
        // equals the about-us string is the one clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(main.getString(R.string.frag_about_us)))
                rows.getChildAt(i).performClick();
        ActivityPage about = open(started(ActivityPage.class));
        assertEquals("9001", lastRequest(backend, "getPageDetails").get("pageId"));
        assertEquals("About us", ((TextView) about.findViewById(R.id.title_tv)).getText().toString());
        // trim() drops whitespace around the rendered body, so only the page text itself is
        // compared.
        assertEquals("A local classifieds demo backend.", body(about).trim());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.rules_tv).performClick();
        ActivityPage rules = open(started(ActivityPage.class));
        assertEquals("9002", lastRequest(backend, "getPageDetails").get("pageId"));
        assertEquals("Rules", ((TextView) rules.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("1. Post real items only.\n2. One ad per item.\n3. No prohibited goods.", body(rules).trim());
    }

    /**
     * Builds the page from the given intent so it keeps the extras the entry point put in, then
     * waits until the body TextView is non-empty, which marks the fetched page as rendered.
     */
    private static ActivityPage open(android.content.Intent intent) {
        ActivityPage page = Robolectric.buildActivity(ActivityPage.class, intent).setup().get();
        waitFor("page", () -> body(page).length() > 0);
        return page;
    }

    /**
     * Reads the rendered body; an empty string means the page has not loaded yet.
     */
    private static String body(ActivityPage page) {
        return ((TextView) page.findViewById(R.id.textView)).getText().toString();
    }
}
