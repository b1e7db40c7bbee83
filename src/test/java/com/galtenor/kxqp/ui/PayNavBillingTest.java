/*
 * These tests run PayNavActivity against the PlayStore class that the fixture binds as the billing
 * service, then check its toasts, prices, saved preferences and started screens. FailingStore
 * scripts the response codes of getPurchases and counts setup and query calls, so that the retry
 * limits can be checked. settle and idleFor move the asynchronous work and the delayed retries
 * forward between assertions. The purchase tests make the store answer the purchase screen and
 * pass that answer to the activity's onActivityResult.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.galtenor.kxqp.util.billing.IabBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen through BillingHelper and the Play store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayNavBillingTest extends PayNavFixture {

    /** A store that answers getPurchases with the given codes in turn, then as usual, counting the calls. */
    static class FailingStore extends PlayStore {
        /**
         * Used up front to back, one code for each getPurchases call, until the list is empty.
         */
        final List<Integer> codes = new ArrayList<Integer>();
        /**
         * setups counts isBillingSupported calls and queries counts getPurchases calls.
         */
        int setups = 0;
        int queries = 0;

        FailingStore(Context context, Integer... codes) {
            super(context);
            this.codes.addAll(Arrays.asList(codes));
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            setups++;
            return super.isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            queries++;
            if (codes.isEmpty()) {
                return super.getPurchases(apiVersion, packageName, type, token);
            }
            Bundle bundle = new Bundle();
            // The scripted bundle holds only a code, and queryPurchases reads
            // INAPP_PURCHASE_DATA_LIST only on 0, so codes given here should be nonzero.
            bundle.putInt("RESPONSE_CODE", codes.remove(0));
            return bundle;
        }
    }

    /**
     * Counts only the receivers registered as IabBroadcastReceiver.
     */
    private int registeredReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof IabBroadcastReceiver) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void setupRegistersTheReceiverAndQueriesAndDestroyReleasesThem() throws Exception {
        FailingStore counting = new FailingStore(app);
        bind(counting);
        open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        assertEquals(1, registeredReceivers());
        // Two calls: one successful inventory query reads the inapp purchases and then the
        // subscriptions.
        assertEquals(2, counting.queries);

        // Destroying the screen has to unregister the receiver and unbind the service.
        controller.destroy();
        assertEquals(0, registeredReceivers());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void setupWithoutTheStoreSaysBillingIsUnavailable() {
        // Binding the store fails, so setup answers 3 synchronously and the screen shows
        // billing_unavailable.
        shadowOf(app).declareActionUnbindable(BIND.getAction());
        open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        assertEquals(string("billing_unavailable"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupRetriesAnUnavailableServiceThreeTimes() {
        // Setup fails on every attempt because subscriptions are never reported as supported.
        FailingStore down = new FailingStore(app) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                setups++;
                return 6;
            }
        };
        bind(down);
        open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The first attempt happens on open, and each idleFor(2) brings one more.
        assertEquals(1, down.setups);
        idleFor(2);
        assertEquals(2, down.setups);
        // No toast until the third failed attempt; after that no fourth attempt is made.
        assertNull(ShadowToast.getTextOfLatestToast());
        idleFor(2);
        assertEquals(3, down.setups);
        assertEquals(string("check_network"), ShadowToast.getTextOfLatestToast());
        idleFor(2);
        assertEquals(3, down.setups);
    }

    @Test
    public void storePricesReplaceTheDefaults() throws Exception {
        store.addProduct(MONTHLY, "subs", "$4.99", 4990000, "USD");
        store.addProduct(YEARLY, "subs", "$23.88", 23880000, "CAD");
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        // The monthly price of 4.99 USD gets the "US" prefix from getPricePrefix.
        assertEquals("US$4.99 per month", ((TextView) view(activity, "monthly_price")).getText().toString());
        // The yearly price of 23.88 CAD is divided over 12 months to give 1.99, with the "CA"
        // prefix.
        assertEquals("CA$1.99 per month, billed yearly",
                ((TextView) view(activity, "annual_price")).getText().toString());
    }

    @Test
    public void anOwnedSubscriptionIsToldAndItsNewOrderKept() throws Exception {
        store.addProduct(MONTHLY, "subs", "$4.99", 4990000, "USD");
        // own returns the new order id, which replaces the earlier currOrder once the owned
        // subscription is found.
        String order = own(MONTHLY);
        prefs("extractInfo").edit().putString("currOrder", "GPA.earlier").commit();
        open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        assertEquals(string("billing_item_already_owned"), ShadowToast.getTextOfLatestToast());
        assertEquals(order, prefs("extractInfo").getString("currOrder", null));
    }

    @Test
    public void failedQueriesAreRetriedOrTold() throws Exception {
        // Each attempt stops at its failed inapp query, so subscriptions are never queried and
        // three attempts make three calls.
        FailingStore flaky = new FailingStore(app, 2, 2, 2);
        bind(flaky);
        open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        idleFor(2);
        settle();
        // Two failures bring a retry and no toast; the third failure brings check_network.
        assertNull(ShadowToast.getTextOfLatestToast());
        idleFor(2);
        settle();
        assertEquals(3, flaky.queries);
        assertEquals(string("check_network"), ShadowToast.getTextOfLatestToast());

        // Code 4 is reported at once as billing_item_unavailable, with no retry.
        bind(new FailingStore(app, 4));
        open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        assertEquals(string("billing_item_unavailable"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payButtonNeedsPlayServicesAndAnAccount() throws Exception {
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        view(activity, "pay_now_bt").performClick();
        view(activity, "pay_now_bt").performClick();
        // The second click shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(string("billing_unavailable"), ShadowToast.getTextOfLatestToast());

        // Without Play services the screen asks for a Google login and starts no purchase screen.
        playServices(false);
        activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        view(activity, "pay_now_bt").performClick();
        assertEquals(string("login_google_first"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void paidYearlyPlanIsSavedAndHandsOver() throws Exception {
        store.addProduct(YEARLY, "subs", "$23.88", 23880000, "USD");
        playServices(true);
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        view(activity, "pay_now_bt").performClick();

        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The default yearly plan uses request code 10002; the monthly plan uses 10001.
        assertEquals(10002, request.requestCode);
        // Makes the store complete the purchase; without this call its answer is a cancel, as the
        // next test relies on.
        store.setPaying(true);
        Intent data = new Intent();
        int resultCode = store.answerPurchase(data);
        JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals(YEARLY, purchase.getString("productId"));
        // The screen passes "product1" as the extra data, and the store returns it as
        // developerPayload.
        assertEquals("product1", purchase.getString("developerPayload"));

        shadowOf(activity).callOnActivityResult(10002, resultCode, data);
        // A completed yearly purchase saves billing type 2 and the order id, and broadcasts
        // billing_changed with type 2.
        assertEquals(2, prefs("extractInfo").getInt("gameCenterBillingType", -1));
        assertEquals(purchase.getString("orderId"), prefs("extractInfo").getString("currOrder", null));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (app.getPackageName() + ".action.billing_changed").equals(i.getAction())
                        && i.getIntExtra("type", 0) == 2));
        // The screen stays open until idleFor(2), then starts MainActivity and finishes.
        assertFalse(activity.isFinishing());

        idleFor(2);
        assertEquals("com.galtenor.kxqp.ui.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPurchaseLeavesTheScreenOpen() throws Exception {
        store.addProduct(MONTHLY, "subs", "$4.99", 4990000, "USD");
        playServices(true);
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        view(activity, "pay_nav_month").performClick();
        view(activity, "pay_now_bt").performClick();
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        Intent data = new Intent();
        shadowOf(activity).callOnActivityResult(10001, store.answerPurchase(data), data);
        // Even after idleFor(3), a cancel saves nothing and leaves the screen open.
        idleFor(3);
        assertEquals(-1, prefs("extractInfo").getInt("gameCenterBillingType", -1));
        assertNull(prefs("extractInfo").getString("currOrder", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ownedPlansLimitWhatCanBeBought() throws Exception {
        store.addProduct(MONTHLY, "subs", "$4.99", 4990000, "USD");
        store.addProduct(YEARLY, "subs", "$23.88", 23880000, "USD");
        own(MONTHLY);
        playServices(true);
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        view(activity, "pay_now_bt").performClick();
        Intent data = new Intent();
        // Buying yearly while monthly is owned replaces it, so the store lists only the yearly
        // subscription afterwards.
        shadowOf(activity).callOnActivityResult(10002, store.answerPurchase(data), data);
        Bundle owned = store.getPurchases(3, app.getPackageName(), "subs", null);
        assertEquals(1, owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0).contains(YEARLY));

        activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        // With yearly owned, choosing monthly shows already_had with the yearly plan's name.
        view(activity, "pay_nav_month").performClick();
        view(activity, "pay_now_bt").performClick();
        assertEquals(String.format(string("already_had"), string("pay_nav_buy_year")),
                ShadowToast.getTextOfLatestToast());
        activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        // Choosing yearly again shows billing_item_already_owned.
        view(activity, "pay_now_bt").performClick();
        assertEquals(string("billing_item_already_owned"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() throws Exception {
        PayNavActivity activity = open("com.galtenor.kxqp.ui.MainActivity", 1, 2);
        settle();
        store.addProduct(MONTHLY, "subs", "$4.99", 4990000, "USD");
        // The store's purchases-updated broadcast makes the screen query again, and the price
        // added after the first query appears.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();
        assertEquals("US$4.99 per month", ((TextView) view(activity, "monthly_price")).getText().toString());
    }
}
