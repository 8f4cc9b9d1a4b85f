/*
 * Checks that the payment history screen lists locally stored store payments together with the
 * orders the backend returns, and that it recovers from a failed load through its retry button.
 * The local item is written first and the backend is stopped so the first load fails. A backend is
 * then started again before retry is tapped, and the rows are checked in order.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.splash;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.HistoryStore;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryActivityTest {

    @Test
    public void listsStorePaymentsAndOrdersAndRetriesAfterAnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = backend();
        splash(1);
        AppPreferences.getInstance(app).saveLogin("1");
        // a store payment, as UpgradeActivity records it after a credited purchase
        new HistoryStore(app).addItem("Kia Cerato 2016", "30000", app.getString(R.string.payment_for_ladder));

        backend.stop(); // the backend is down
        // The screen is built after the stop, so its first load meets an unavailable backend and
        // shows the error view.
        PaymentHistoryActivity screen = Robolectric.buildActivity(PaymentHistoryActivity.class).setup().get();
        View error = screen.findViewById(R.id.error_ll);
        waitFor("retry", () -> error.getVisibility() == View.VISIBLE);

        // A fresh backend is started and the returned instance is not needed; the retry only needs
        // something answering.
        backend();
        screen.findViewById(R.id.retry).performClick();
        RecyclerView list = screen.findViewById(R.id.recycler_archive);
        waitFor("history", () -> list.getAdapter() != null);
        // A successful retry must hide the error view again.
        assertEquals(View.GONE, error.getVisibility());
        String shown = texts(list);
        // The pattern pins the order: the local entry comes first, then each backend order as
        // title, amount, type, a free date line and status. The anchors reject any extra rows
        // before or after.
        assertTrue(shown, Pattern.compile("^Kia Cerato 2016\n30000\n" + app.getString(R.string.payment_for_ladder)
                + "\n.+\ncompleted\n2-room apartment in Vanak\n100000\npremium\n.+\ncompleted\nPayment received\n$").matcher(shown).find());
    }
}
