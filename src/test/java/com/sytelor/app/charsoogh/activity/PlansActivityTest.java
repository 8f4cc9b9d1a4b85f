/*
 * Exercises the plans screen: the plan list, the logged-in user's remaining days and ads, and the
 * two purchase paths. Without the store app, buying only shows a toast. With the store package
 * installed but no recorded purchase, the store's login check refuses. Only after a purchase is
 * recorded through IabHelper's test hook does reopening the screen send setUserPlan and show the
 * success dialog, after which the status shows the bought plan. Each open waits for a new backend
 * request and an attached adapter, then lays out the list so rows have view holders.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.layOut;
import static com.sytelor.app.charsoogh.TestSupport.splash;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import java.util.Map;

import lib.app.common.core.billing.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PlansActivityTest {
    /**
     * JUnit makes a fresh test instance for each test, so this holds the application of the
     * current run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The plans screen once the plans and the user's status are shown. */
    private static PlansActivity open(Backend backend) {
        // Counting requests first makes the wait require a request sent by this screen, not one
        // left over from an earlier open.
        int sent = backend.requests().size();
        PlansActivity screen = Robolectric.buildActivity(PlansActivity.class).setup().get();
        RecyclerView plans = screen.findViewById(R.id.recyclerView);
        waitFor("plans", () -> backend.requests().size() > sent && plans.getAdapter() != null);
        // Without a layout pass the list has no row views, and findViewHolderForAdapterPosition in
        // buy() would find no holder.
        layOut(plans);
        return screen;
    }

    private static String status(PlansActivity screen) {
        return ((TextView) screen.findViewById(R.id.plan_status)).getText().toString();
    }

    /**
     * Clicks the buy button inside the row at this adapter position; that row must already be laid
     * out or the holder lookup fails.
     */
    private static void buy(PlansActivity screen, int row) {
        RecyclerView plans = screen.findViewById(R.id.recyclerView);
        plans.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.plan_buy).performClick();
    }

    @Test
    public void showsThePlansAndTheUsersStatusAndBuyingStaysClosed() {
        Backend backend = backend();
        splash(1);
        AppPreferences.getInstance(app).saveLogin("1"); // Silver, 25 days and 17 ads left
        PlansActivity screen = open(backend);
        // The plans request must carry the logged-in user's id.
        assertEquals("1", lastRequest(backend, "getPlansData").get("userId"));
        String plans = texts(screen.findViewById(R.id.recyclerView));
        // The contains checks allow other plans and formatting between the asserted parts; the
        // unlimited string must appear in parentheses for at least one plan.
        assertTrue(plans, plans.contains("Bronze\n5 ads in 10 days\n20000 Toman") && plans.contains("Gold")
                && plans.contains("(" + app.getString(R.string.unlimited) + ")"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_if_buy).getVisibility());
        // Both status lines come from resource templates with xx replaced, here 25 days and 17 ads
        // for user 1, joined by a newline.
        assertEquals(app.getString(R.string.days_left_from_plan).replace("xx", "25") + "\n"
                + app.getString(R.string.amount_of_ads_left).replace("xx", "17"), status(screen));

        buy(screen, 2); // no store app, no purchase
        assertEquals(app.getString(R.string.please_login_to_bazar), ShadowToast.getTextOfLatestToast());
        // Null here means no setUserPlan request was sent at all.
        assertNull(lastRequest(backend, "setUserPlan"));

        AppPreferences.getInstance(app).saveLogin("2"); // no plan
        // Reopening rebuilds the screen, so the status is read again for the new login.
        screen = open(backend);
        assertEquals(app.getString(R.string.no_plan_desc), status(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.card_if_buy).getVisibility());
    }

    @Test
    public void storeBillingSetsOnlyAPlanTheTestRecorded() {
        Backend backend = backend();
        splash(1);
        AppPreferences.getInstance(app).saveLogin("2");
        // Installing a package under the store app's name makes it present to the package manager,
        // which moves the screen onto store billing.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        shadowOf(app.getPackageManager()).installPackage(store);

        PlansActivity screen = open(backend); // setup, nothing owned, the store's login check says no
        // The toast arrives asynchronously after setup, so it is awaited first; reset then clears
        // it, so the check after the tap sees only a toast raised by the tap.
        waitFor("login check", () -> app.getString(R.string.please_login_to_bazar).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        buy(screen, 2);
        assertEquals(app.getString(R.string.please_login_to_bazar), ShadowToast.getTextOfLatestToast());
        assertNull(lastRequest(backend, "setUserPlan"));

        // Records an owned purchase of plan_gold for the domain kept in preferences, so the next
        // open finds it.
        IabHelper.recordPurchaseForTest("plan_gold", AppPreferences.getInstance(app).getDomain(app));
        open(backend);
        Map<String, String> set = waitForRequest(backend, "setUserPlan");
        // The data field arrives encrypted; once decrypted it must be user id 2, the EXTRA
        // separator, then 2.
        assertEquals("2" + app.getString(R.string.EXTRA) + "2", General.decryptDeep(app, set.get("data")));
        waitFor("success", () -> latestDialog().findViewById(R.id.desc_tv) != null);
        assertEquals(app.getString(R.string.your_plan_successfully_done),
                ((TextView) latestDialog().findViewById(R.id.desc_tv)).getText().toString());
        // Closes the success dialog through its yes button before the screen is opened again.
        latestDialog().findViewById(R.id.yes).performClick();

        // Once the plan is set, the ads-left line should carry the unlimited string, so the status
        // must end with that line.
        String gold = app.getString(R.string.amount_of_ads_left).replace("xx", app.getString(R.string.unlimited));
        assertTrue(status(open(backend)).endsWith(gold));
    }
}
