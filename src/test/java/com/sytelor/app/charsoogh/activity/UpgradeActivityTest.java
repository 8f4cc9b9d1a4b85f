/*
 * Tests the ad upgrade screen along its two payment paths. Without the store app, paying opens a
 * dialog where the backend checks coupons, and confirming sends paymentForPremium and opens the
 * gateway page. The order shows as pending in payment history until the backend marks it paid,
 * after which the screen offers the paid-ad upgrades instead of premium. With the store app
 * installed, an unrecorded purchase leads only to the store login. A purchase recorded through
 * IabHelper's test hook is consumed and credited once, through upgradePost and a local history
 * entry. open waits for a new request and the screen's token.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.backendFrom;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.seed;
import static com.sytelor.app.charsoogh.TestSupport.splash;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.HistoryStore;

import java.util.Map;

import lib.app.common.core.billing.IabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The upgrade screen as AdsAdapter opens it, once its data is shown. */
    private static UpgradeActivity open(Backend backend, String postId) {
        // Taking the count before the build makes the wait require this screen's own request.
        int sent = backend.requests().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("postId", postId);
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        // A non-null token, read straight from the screen's field, marks the premium data as
        // loaded.
        waitFor("premium data", () -> backend.requests().size() > sent && screen.token != null);
        return screen;
    }

    /**
     * Returns the view's visibility constant, compared against VISIBLE or GONE.
     */
    private static int shown(UpgradeActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void paysAnUpgradeThroughTheGatewayWithACoupon() throws Exception {
        Backend backend = backend();
        splash(1);
        AppPreferences.getInstance(app).saveLogin("2");
        UpgradeActivity screen = open(backend, "1008"); // Sara's unpaid ad in a category with a premium price
        assertEquals("2", lastRequest(backend, "getPostPremiumData").get("userId"));
        // An unpaid ad offers only premium; the featured and ladder cards stay hidden.
        assertEquals(View.VISIBLE, shown(screen, R.id.outside_premium_card));
        assertEquals(View.GONE, shown(screen, R.id.outside_featured_card));
        assertEquals(View.GONE, shown(screen, R.id.outside_ladder_card));
        assertEquals("100000 Toman", ((TextView) screen.findViewById(R.id.premium_price)).getText().toString());

        screen.findViewById(R.id.card_pay).performClick(); // no store app: the pay dialog
        Dialog pay = latestDialog();
        EditText coupon = pay.findViewById(R.id.coupon_et);
        coupon.setText("NOPE");
        pay.findViewById(R.id.card_apply).performClick();
        // A rejected coupon clears the field, which signals that the backend has answered; its
        // message comes back as the toast.
        waitFor("refusal", () -> coupon.getText().length() == 0);
        assertEquals("Invalid coupon", ShadowToast.getTextOfLatestToast());
        coupon.setText("OFF20");
        pay.findViewById(R.id.card_apply).performClick();
        TextView discount = pay.findViewById(R.id.coupon_desc);
        waitFor("discount", () -> discount.getVisibility() == View.VISIBLE);
        // An accepted coupon shows its percentage followed by the discount word.
        assertEquals("20% " + app.getString(R.string.discount), discount.getText().toString());

        pay.findViewById(R.id.yes).performClick();
        Map<String, String> order = waitForRequest(backend, "paymentForPremium");
        // Joining the fields lets one assertion check post, user, category and coupon together.
        assertEquals("1008 2 201 OFF20", order.get("postId") + " " + order.get("userId") + " "
                + order.get("selectedCat") + " " + order.get("coupon"));
        // The gateway opens as a started activity whose data is the pay URL for the order the
        // backend just created.
        waitFor("gateway page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("http://localhost:8765/pay/" + backend.lastOrderId(),
                shadowOf(screen).getNextStartedActivity().getData().toString());

        String history = historyShown(backend);
        // The new order appears in history with its title, amount and type, still pending.
        assertTrue(history, history.contains("Studio for sale in Eram\n80000\npremium") && history.contains("pending"));
        backend.markOrderPaid(backend.lastOrderId()); // the gateway's callback
        assertTrue(historyShown(backend).contains("completed"));
        UpgradeActivity paid = open(backend, "1008"); // now paid: featured, ladder and both are offered
        assertEquals(View.GONE, shown(paid, R.id.outside_premium_card));
        assertEquals(View.VISIBLE, shown(paid, R.id.outside_ladder_card));
        // texts over the root view collects every text on the screen, so the three prices are
        // found wherever they sit.
        String options = texts(paid.findViewById(R.id.card_pay).getRootView());
        assertTrue(options, options.contains("30000 Toman") && options.contains("50000 Toman") && options.contains("80000 Toman"));

        JSONObject seed = seed();
        seed.getJSONObject("shop").put("featured_price", "0"); // ladder alone: neither featured nor both
        // A backend built from the edited seed serves ad 1007, where only the ladder card remains.
        paid = open(backendFrom(seed), "1007");
        assertEquals(View.VISIBLE, shown(paid, R.id.outside_ladder_card));
        assertEquals(View.GONE, shown(paid, R.id.outside_featured_card));
        assertEquals(View.GONE, shown(paid, R.id.outside_plus_card));
    }

    /**
     * Opens the history screen and returns its rows' text once a fresh request has been sent and
     * the adapter is in place.
     */
    private static String historyShown(Backend backend) {
        int sent = backend.requests().size();
        PaymentHistoryActivity history = Robolectric.buildActivity(PaymentHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_archive);
        waitFor("history", () -> backend.requests().size() > sent && list.getAdapter() != null);
        return texts(list);
    }

    @Test
    public void storeBillingCreditsOnlyAPurchaseTheTestRecorded() throws Exception {
        Backend backend = backend();
        splash(1);
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.saveLogin("2");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        // Installing a package under the store app's name makes it present to the package manager,
        // which moves the screen onto store billing.
        shadowOf(app.getPackageManager()).installPackage(store);

        UpgradeActivity screen = open(backend, "1008");
        // On open, the store's login check fails and shows as a toast.
        assertEquals(app.getString(R.string.please_login_to_bazar), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.card_pay).performClick(); // not logged in to the store: off to its login
        assertEquals(app.getString(R.string.please_register_to_bazar), ShadowToast.getTextOfLatestToast());
        // The store login is started with the store's login URI as its data.
        assertEquals("bazaar://login", shadowOf(screen).getNextStartedActivity().getData().toString());
        assertNull(latestDialog().findViewById(R.id.coupon_et)); // the splash's city dialog is the last one
        // No upgrade is credited without a purchase.
        assertNull(lastRequest(backend, "upgradePost"));

        // Recording a purchase of this product for the stored domain makes the next open find it
        // owned.
        IabHelper.recordPurchaseForTest("premium_apartment", prefs.getDomain(app));
        open(backend, "1008"); // the owned purchase is consumed and credited
        Map<String, String> upgrade = waitForRequest(backend, "upgradePost");
        // The credit marks the post as premium.
        assertEquals("1008 yes", upgrade.get("postId") + " " + upgrade.get("premium"));
        waitFor("success", () -> latestDialog().findViewById(R.id.desc_tv) != null);
        assertEquals(app.getString(R.string.your_payment_successfully_done),
                ((TextView) latestDialog().findViewById(R.id.desc_tv)).getText().toString());
        // The credited purchase is also kept in local history under the ad's title.
        assertTrue(new HistoryStore(app).getItems().toString().contains("Studio for sale in Eram"));

        // Requests from here on belong only to the third open.
        int upgrades = backend.requests().size();
        screen = open(backend, "1008"); // consumed, so nothing is credited twice; the ad is now paid
        assertEquals(View.GONE, shown(screen, R.id.outside_premium_card));
        // The slice of requests after the mark must hold no upgradePost, so the consumed purchase
        // is not credited again.
        assertFalse(backend.requests().subList(upgrades, backend.requests().size()).toString().contains("upgradePost"));
    }
}
