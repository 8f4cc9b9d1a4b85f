// Stand-in for the app store's (Cafe Bazaar) in-app billing helper, which no registry serves.
// There is no billing service here, so nothing is ever paid: setup succeeds, the inventory is
// empty, and every purchase flow ends unpaid with a failure result and no Purchase. Only a test
// may mark a sku as owned, through recordPurchaseForTest. As with the store's own helper, setup,
// inventory and consume answer later on the main thread; the purchase flow answers at once.
package lib.app.common.core.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    private static final Map<String, Purchase> owned = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The public key is ignored here; the store's own helper keeps it to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * FOR TESTS ONLY: records that the store holds an unconsumed purchase of sku with the given
     * developer payload, as if the user had paid. It stays owned until consumeAsync consumes it.
     * The app itself never calls this.
     */
    public static synchronized void recordPurchaseForTest(String sku, String developerPayload) {
        owned.put(sku, new Purchase(sku, developerPayload));
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(true, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(new HashMap<>(owned));
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        listener.onIabPurchaseFinished(new IabResult(false, "No billing service: " + sku + " not purchased."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This always returns false, so no activity result is ever handled, whereas the store's
        // helper returns true for the purchase flow's request code and answers the purchase
        // listener from that result.
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean consumed;
        synchronized (IabHelper.class) {
            consumed = owned.remove(purchase.getSku()) != null;
        }
        IabResult result = consumed
                ? new IabResult(true, "Successful consume of sku " + purchase.getSku())
                : new IabResult(false, "Item not owned: " + purchase.getSku());
        handler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
    }
}
