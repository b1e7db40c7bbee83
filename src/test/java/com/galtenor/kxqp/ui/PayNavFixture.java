/*
 * Gives each Robolectric test a fresh PlayStore binder as the answer to the app's Play billing
 * bindService, plus helpers to buy in it, fake Play services, open PayNavActivity with launch
 * extras and run the main looper. A test adds products to store, may call own or playServices,
 * opens the screen, then calls settle or idleFor so that posted and delayed work runs.
 */
package com.galtenor.kxqp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The host's part: the Play store stand-in bound as the billing service, and the screen opened with extras. */
public abstract class PayNavFixture {

    static final String MONTHLY = "com.galtenor.multiaccounts.b64.subs0";
    static final String YEARLY = "com.galtenor.multiaccounts.b64.subs1";
    /**
     * The shadow answers a bindService whose intent has this action and package with the store
     * binder set in bind.
     */
    static final Intent BIND =
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    Application app;
    PlayStore store;
    ActivityController<PayNavActivity> controller;

    @Before
    public void bindStore() {
        app = RuntimeEnvironment.getApplication();
        bind(new PlayStore(app));
    }

    void bind(PlayStore playStore) {
        store = playStore;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** A test's own purchase in the store, as if made earlier. */
    String own(String sku) throws Exception {
        // Paying stays on afterwards, so any later purchase in the same test goes through too.
        store.setPaying(true);
        // The sku must already be added with type subs, or the store refuses this buy request.
        store.getBuyIntent(3, app.getPackageName(), sku, "subs", "product0");
        Intent data = new Intent();
        store.answerPurchase(data);
        return new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
    }

    /** Play services installed, with a Google account or without. */
    void playServices(boolean withAccount) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        if (withAccount) {
            shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        }
    }

    PayNavActivity open(String targetActivity, int entrance, int enterTab) {
        Intent intent = new Intent(app, PayNavActivity.class).putExtra("targetActivity", targetActivity)
                .putExtra("entrance", entrance).putExtra("enterTab", enterTab);
        // setup runs create, start, resume and visible; controller is kept for later lifecycle
        // steps.
        controller = Robolectric.buildActivity(PayNavActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper while the billing helper's query thread answers. */
    static void settle() throws InterruptedException {
        // Twenty rounds of idling and a 10 ms sleep give a background thread about 200 ms to post
        // its results; idle runs posted work without moving the fake clock.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Advances the main looper's fake clock, running each delayed task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String string(String name) {
        // An unknown name gives id 0, and getString then throws.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }
}
