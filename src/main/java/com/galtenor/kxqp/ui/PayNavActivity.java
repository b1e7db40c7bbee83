/*
 * Shows a subscription screen with a yearly and a monthly option, loads prices and owned
 * subscriptions from BillingHelper, and starts or blocks a purchase. onCreate binds the views,
 * then calls startBillingSetup. Once setup succeeds, it registers a purchase-update receiver and
 * queries inventory. The inventory listener fills the price labels and the owned-state fields that
 * startPurchase later reads. Failed setups and queries are retried through the shared handler,
 * with queryRetryCount capping the attempts. Page views and taps are reported through
 * UploadstaticData, either at once or 25 seconds later depending on the stored tJSdkInitTime, and
 * a finished subscription purchase stores its order, broadcasts the billing type and returns to
 * the target activity.
 */
package com.galtenor.kxqp.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.kxqp.util.billing.BillingHelper;
import com.galtenor.kxqp.util.billing.BillingResult;
import com.galtenor.kxqp.util.billing.IabBroadcastReceiver;
import com.galtenor.kxqp.util.billing.Inventory;
import com.galtenor.kxqp.util.billing.Purchase;
import com.galtenor.kxqp.util.billing.SkuDetails;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 支付路由界面
 */
public class PayNavActivity extends Activity implements View.OnClickListener, IabBroadcastReceiver.BroadcastListener {

    /** Debug tag, for logging */
    private static final String TAG = "PayNavActivity";

    /** The helper object */
    private BillingHelper billingHelper;

    // Set to 4 once a subscription is owned
    int billingState;

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;

    // Does the user own a verified subscription?
    boolean subscribed = false;

    // Whether the owned subscription is active
    boolean subscriptionActive = false;

    // Name of the owned subscription plan
    String subscriptionType = "";

    private ImageView backImage;

    private RadioGroup radioGroup;
    private RadioButton yearRadio;
    private RadioButton monthRadio;
    private TextView yearOption;
    private TextView monthOption;
    private Button payButton;
    private TextView annualPriceText;
    private TextView monthlyPriceText;
    private LinearLayout infoLayout;
    private ImageView checkedIcon;
    private ImageView checkedIcon1;
    private ImageView checkedIcon2;
    private ImageView checkedIcon3;
    /**
     * Image next to the yearly choice; the radio group listener grows it when yearly is picked and
     * shrinks it when monthly is picked.
     */
    private ImageView animImage;
    /**
     * Replaced with a new ScaleAnimation on every selection change, after the previous one is
     * cleared from animImage.
     */
    private Animation scaleAnimation;
    /**
     * Set to this activity in onCreate before bindViews runs, and used for resources, toasts,
     * preferences and starting activities.
     */
    private Context context;
    /**
     * The "extractInfo" preferences, assigned in onResume; onClick checks for null before reading
     * tJSdkInitTime from it.
     */
    private SharedPreferences sharedPrefs;

    /**
     * Used for every resource lookup by name through getIdentifier.
     */
    private String packageName;
    /**
     * Both read from the intent in every onResume, defaulting to -1 when the extra is absent;
     * enterTab travels as arg1 of the delayed report messages.
     */
    int entrance;
    int enterTab;
    /**
     * entrance as a decimal string, or null when entrance is -1; it is sent as a report argument
     * and as obj of the delayed messages.
     */
    String entranceText;

    /**
     * Static, so one value is shared across instances; onCreate overwrites it from the launching
     * intent, and it is read as a fallback wherever the current intent has no targetActivity
     * extra.
     */
    private static String targetActivityName = null;

    /**
     * Time of the previous startPurchase call; 0 before the first call, so the first tap always
     * passes the 2-second guard.
     */
    private long lastClickTime = 0;
    /**
     * Shared by setup and inventory retries and reset to 0 when either succeeds; the third
     * consecutive failure with response 2 or 6 stops retrying and shows check_network.
     */
    private int queryRetryCount = 0;
    /**
     * Created while the activity is constructed, so messages run on that thread's looper; all
     * delayed retries, the post-purchase exit and delayed reports go through it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // what 1 retries setup, 2 retries the inventory query, 3 leaves to the target
            // activity, and 4 to 6 send delayed reports.
            switch (msg.what) {
                case 1:
                    startBillingSetup();
                    break;

                case 2:
                    queryInventory();
                    break;

                // Posted 2 seconds after a subscription purchase succeeds, in purchaseListener.
                case 3:
                    String targetActivity = getIntent().getStringExtra("targetActivity");

                    // Falls back to the static name when the current intent carries no target.
                    if(targetActivity == null) {
                        targetActivity = targetActivityName;
                    }

                    if (targetActivity != null) {
                        // A failure to start the target is swallowed, so finish below still runs.
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(context.getPackageName(), targetActivity));
                            intent.setPackage(context.getPackageName());
                            context.startActivity(intent);
                        } catch(Exception e) {
                        }
                    }

                    // Runs whether or not a target was found, so the screen always closes on this
                    // message.
                    PayNavActivity.this.finish();
                    break;

                // Cases 4, 5 and 6 are the delayed forms of the reports in onResume and onClick;
                // arg1 carries enterTab and obj carries entranceText.
                case 4:
                    UploadstaticData.uploadDataForBase(context,"460",null,"pay_page_c000","1",null,msg.arg1+"",(String) msg.obj,null,null);
                    break;

                case 5:
                    UploadstaticData.uploadDataForBase(context,"460",null,"pay_page_c000_bu","1","1",msg.arg1+"",(String) msg.obj,null,null);
                    break;

                case 6:
                    UploadstaticData.uploadDataForBase(context,"460",null,"pay_page_c000_bu","1","2",msg.arg1+"",(String) msg.obj,null,null);
                    break;
            }
        }
    };

    /**
     * Receives the result of queryInventoryAsync: on failure it may schedule a retry, on success
     * it sets owned state, updates both price labels and records new orders.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Incremented before any check, so every finished query counts; setup success resets
            // the counter to 0, then failures bring it to 1 and 2, which retry, and 3, which shows
            // check_network.
            queryRetryCount++;

            // onDestroy nulls billingHelper, so callbacks arriving after disposal are dropped
            // here.
            if (billingHelper == null) return; // if we were disposed of in the meantime, quit.

            if (result.isFailure()) {
                Log.d(TAG, "Failed to query: " + result.getResponse());

                // Stays 0 when no string applies or the named resource is not found, and then no
                // toast is shown.
                int errorInfoResId = 0;
                int errorCode = result.getResponse();
                if (errorCode == 3) {
                    errorInfoResId = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
                } else if (errorCode == 4) {
                    errorInfoResId = context.getResources().getIdentifier("billing_item_unavailable", "string", packageName);
                }
                // Responses 2 and 6 retry after 2 seconds through message 2; removeMessages keeps
                // at most one retry pending.
                if (errorCode == 2 || errorCode == 6) {
                    if (queryRetryCount < 3) {
                        handler.removeMessages(2);
                        Message msg = handler.obtainMessage(2);
                        handler.sendMessageDelayed(msg, 2000);
                    } else {
                        errorInfoResId = context.getResources().getIdentifier("check_network", "string", packageName);
                    }
                }
                if (errorInfoResId != 0) {
                    Toast.makeText(context, context.getResources().getString(errorInfoResId), Toast.LENGTH_SHORT).show();
                }

                return;
            }

            queryRetryCount = 0;
            // If both subscriptions are owned, subs0 is the one used for ownedProductCode and
            // order reporting.
            Purchase premiumPurchase = inventory.getPurchase("com.galtenor.multiaccounts.b64.subs0");
            if(premiumPurchase == null) {
                premiumPurchase = inventory.getPurchase("com.galtenor.multiaccounts.b64.subs1");
            }

            SkuDetails skuMonthly = inventory.getSkuDetails("com.galtenor.multiaccounts.b64.subs0");
            SkuDetails skuYearly = inventory.getSkuDetails("com.galtenor.multiaccounts.b64.subs1");

            mIsPremium = (premiumPurchase != null && verifyPurchase(premiumPurchase));
            // ownedProductCode uses the same codes as startPurchase: 10001 for subs0 and 10002 for
            // subs1.
            if(mIsPremium) {
                if("com.galtenor.multiaccounts.b64.subs0".equals(premiumPurchase.getSku())) {
                    ownedProductCode = 10001;
                } else if("com.galtenor.multiaccounts.b64.subs1".equals(premiumPurchase.getSku())) {
                    ownedProductCode = 10002;
                }

                int messageId = context.getResources().getIdentifier("billing_item_already_owned", "string", packageName);
                if(messageId != 0) {
                    Toast.makeText(context, context.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
                }

                // MODE_MULTI_PROCESS from API 11 lets other processes that share "extractInfo"
                // reload values written here.
                SharedPreferences preferences = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ?
                        Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                String currOrder = preferences.getString("currOrder", null);
                String newOrder = premiumPurchase.getOrderId();
                // Only replaces a stored non-empty order that differs, for example stored "A" and
                // new "B" writes "B" and reports it; with nothing stored, nothing is written here,
                // and purchaseListener writes the first order instead.
                if(currOrder != null && currOrder.length() > 0 && newOrder != null && newOrder.length() > 0 &&
                        !newOrder.equals(currOrder)) {
                    preferences.edit().putString("currOrder", newOrder).commit();

                    if("com.galtenor.multiaccounts.b64.subs0".equals(premiumPurchase.getSku())) {
                        UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccounts.b64.subs0", "j005",
                                "1", null, null, newOrder, null, null);
                    } else if("com.galtenor.multiaccounts.b64.subs1".equals(premiumPurchase.getSku())) {
                        UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccounts.b64.subs1", "j005",
                                "1", null, null, newOrder, null, null);
                    }
                }
            }

            if(skuMonthly != null) {
                int messageId = context.getResources().getIdentifier("pay_nav_month_price", "string", context.getPackageName());
                // The regex drops leading non-digits before the first dollar sign, so a price of
                // "US$3.99" is shown as the price prefix plus "$3.99".
                monthlyPriceText.setText(String.format(context.getResources().getString(messageId), skuMonthly.getPricePrefix() + skuMonthly.getPrice().replaceFirst("^\\D*\\$", "\\$")));
                monthlyPriceText.setVisibility(View.VISIBLE);
            }

            if(skuYearly != null) {
                int messageId = context.getResources().getIdentifier("pay_nav_year_price", "string", context.getPackageName());

                // Monthly share of the yearly price: 11,990,000 micros gives 11.99 / 12 = 0.99917,
                // plus 0.005 gives 1.00417, formatted "1.00".
                String strYearly = String.format("%.2f", (skuYearly.getPriceAmountMicros()/1000000.0f)/12.0f + 0.005f);
                String yearlyAmount = skuYearly.getPrice();
                String strPrice = "";
                // Keeps only digits and dots, so "$1,234.00" becomes "1234.00".
                yearlyAmount = yearlyAmount.replaceAll("[^0-9\\.]", "");

                // "#,###.00" re-adds grouping, so 1234.00 formats as "1,234.00" and matches the
                // store's text.
                DecimalFormat priceFormatter = new DecimalFormat("#,###.00");
                try {
                    // If parsing or replacing throws, strYearly keeps whatever value it held when
                    // the exception occurred, and that value is shown.
                    strPrice = priceFormatter.format(Double.valueOf(yearlyAmount));
                    strYearly = priceFormatter.format(Double.valueOf(strYearly));
                    // The formatted yearly amount in the store string is swapped for the monthly
                    // share, so "$11.99" with share "1.00" becomes "$1.00" and keeps its currency
                    // text.
                    strYearly = skuYearly.getPrice().replaceAll(strPrice, strYearly);
                } catch (Exception e) {
                }
                annualPriceText.setText(String.format(context.getResources().getString(messageId), skuYearly.getPricePrefix() + strYearly.replaceFirst("^\\D*\\$", "\\$")));
                annualPriceText.setVisibility(View.VISIBLE);
            }

            // The active flag and type below come from isActive alone, checked for subs0 before
            // subs1, while subscribed below depends on verifyPurchase.
            Purchase infiniteGasPurchase0 = inventory.getPurchase("com.galtenor.multiaccounts.b64.subs0");
            Purchase infiniteGasPurchase1 = inventory.getPurchase("com.galtenor.multiaccounts.b64.subs1");
            if (infiniteGasPurchase0 != null && infiniteGasPurchase0.isActive()) {
                subscriptionType = "infinite_gas_monthly";
                subscriptionActive = true;
            } else if (infiniteGasPurchase1 != null && infiniteGasPurchase1.isActive()) {
                subscriptionType = "infinite_gas_yearly";
                subscriptionActive = true;
            } else {
                subscriptionType = "";
                subscriptionActive = false;
            }

            subscribed = (infiniteGasPurchase0 != null && verifyPurchase(infiniteGasPurchase0))
                    || (infiniteGasPurchase1 != null && verifyPurchase(infiniteGasPurchase1));
            // billingState is only ever set to 4, here and in purchaseListener; nothing in this
            // class resets it.
            if (subscribed) {
                billingState = 4;
            }
            // Check for single purchase items
            Purchase consumedPurchase = inventory.getPurchase("gas");
            // When a verified "gas" purchase exists, the price refresh and progress hide are
            // skipped; both methods have empty bodies in this class.
            if (consumedPurchase == null || !verifyPurchase(consumedPurchase)) {
                onPricesUpdated();
                setProgressVisible(false);
            }
        }
    };

    /**
     * 0 until the inventory query finds an owned, verified subscription; startPurchase compares
     * the chosen code with it.
     */
    private int ownedProductCode = 0;
    /**
     * Handles the end of a purchase flow launched by startPurchase; only the two subscription SKUs
     * change state, and any other SKU passes through with no effect.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return; // if we were disposed of in the meantime, quit.

            if (result.isFailure()) {
                logBillingError("Error purchasing: " + result.getResponse());
                setProgressVisible(false);
                return;
            }
            // Stops here, with the progress hidden, if verifyPurchase returns false.
            if (!verifyPurchase(purchase)) {
                logBillingError("Error purchasing. Authenticity verification failed.");
                setProgressVisible(false);
                return;
            }

            int skuType;
            if (purchase.getSku().equals("com.galtenor.multiaccounts.b64.subs0") || purchase.getSku().equals("com.galtenor.multiaccounts.b64.subs1")) {
                subscribed = true;
                subscriptionActive = purchase.isActive();
                subscriptionType = purchase.getSku();
                billingState = 4;
                onPricesUpdated();
                if (purchase.getSku().equals("com.galtenor.multiaccounts.b64.subs0")) {
                    skuType = 1;
                } else {
                    skuType = 2;
                }
                // Stores 1 for subs0 and 2 for subs1, broadcasting only when the stored type
                // changes.
                saveBillingType(skuType);
                setProgressVisible(false);
                // Clearing first leaves a single pending exit message, which opens the target
                // activity after 2 seconds and finishes.
                handler.removeMessages(3);
                Message msg = handler.obtainMessage(3);
                handler.sendMessageDelayed(msg, 2000);

                String orderId = purchase.getOrderId();
                if("com.galtenor.multiaccounts.b64.subs0".equals(purchase.getSku())) {
                    UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccounts.b64.subs0", "j005", "1",
                            null, null, orderId, null, null);
                } else if("com.galtenor.multiaccounts.b64.subs1".equals(purchase.getSku())) {
                    UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccounts.b64.subs1", "j005", "1",
                            null, null, orderId, null, null);
                }

                SharedPreferences preferences = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ?
                        Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                String currOrder = preferences.getString("currOrder", null);
                // Writes the order when nothing is stored, the stored value is empty or it
                // differs, and only when the new order id is non-empty, for example stored null
                // and order "X" stores "X".
                if((currOrder == null || currOrder.length() == 0 || !currOrder.equals(orderId)) && orderId != null
                        && orderId.length() > 0) {
                    preferences.edit().putString("currOrder", orderId).commit();
                }
            }
        }
    };

    BillingHelper.NoOpListener placeholderListener = new BillingHelper.NoOpListener() {
    };

    /** Accepts every purchase; the developer payload is read but not checked. */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return true;
    }

    private String pendingProductId = "";
    private String pendingToken = "";
    private String pendingOrder = "";

    /**
     * itemSel is 10001 for monthly (subs0) and 10002 for yearly (subs1). It checks the tap
     * interval, Play services and a Google account, then either launches a new subscription or
     * handles an owned one.
     */
    private void startPurchase(int itemSel) {
        // Interval guard: taps at 10,000 ms and 11,500 ms differ by 1,500, so the second returns;
        // lastClickTime is updated even on a dropped tap, so taps every 1.5 s keep being dropped.
        long currClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        if(Math.abs(lastClickTime-currClickTime) < 2000) {
            return;
        }

        boolean needGoogleLogon = false;
        // Starts true, so if getPackageInfo throws because Play services are absent, the catch
        // leaves it true.
        boolean noPlayService = true;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if(pi != null) {
                noPlayService = false;

                // No google account account active
                AccountManager manager = AccountManager.get(context);
                // An empty list of "com.google" accounts means a Google login is needed before
                // billing.
                Account[] accounts = manager.getAccountsByType("com.google");
                if (accounts == null || accounts.length == 0)
                    needGoogleLogon = true;
            }
        } catch(Exception e) {
        }

        // The login message takes priority, and it falls back to billing_unavailable when
        // login_google_first is not defined.
        if(needGoogleLogon) {
            int messageId = context.getResources().getIdentifier("login_google_first", "string", packageName);
            if(messageId == 0) {
                messageId = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
            }

            if(messageId != 0) {
                Toast.makeText(context, context.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
            }
        } else if(noPlayService) { // billing service is unavailable
            int messageId = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
            Toast.makeText(context, context.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
        } else {
            // Without an owned subscription, the chosen SKU is launched as a plain subscription;
            // itemSel is the request code and the payload is "product0" or "product1".
            if(!mIsPremium) {
                try {
                    String prodId = itemSel == 10001 ? "com.galtenor.multiaccounts.b64.subs0" :
                            "com.galtenor.multiaccounts.b64.subs1";
                    billingHelper.launchSubscriptionPurchaseFlow(this, prodId, itemSel, purchaseListener, "product" + (itemSel == 10001 ? 0 : 1));
                } catch (Exception e) {
                    Log.d(TAG, "launchSubscriptionPurchaseFlow exception ");
                    e.printStackTrace();
                }
            } else {
                // Picking the subscription already owned only shows billing_item_already_owned.
                if(itemSel == ownedProductCode) {
                    int messageId = context.getResources().getIdentifier("billing_item_already_owned", "string", packageName);
                    if(messageId != 0) {
                        Toast.makeText(context, context.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                // An owner of the yearly plan who picks monthly gets already_had, formatted with
                // the pay_nav_buy_year text.
                if(itemSel == 10001) {
                    int messageId = context.getResources().getIdentifier("already_had", "string", packageName);
                    if(messageId != 0) {
                        String productItem = context.getResources().getString(context.getResources().getIdentifier("pay_nav_buy_year", "string", packageName));
                        Toast.makeText(context, String.format(context.getResources().getString(messageId), productItem), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                // Remaining case: subs0 is owned and yearly is picked, so the purchase is launched
                // with type "subs" and subs0 as the old SKU list.
                List<String> oldSkuList = new ArrayList<String>();
                oldSkuList.add("com.galtenor.multiaccounts.b64.subs0");
                try {
                    String prodId = itemSel == 10001 ? "com.galtenor.multiaccounts.b64.subs0" :
                            "com.galtenor.multiaccounts.b64.subs1";
                    billingHelper.launchPurchaseFlow(this, prodId, "subs", oldSkuList, itemSel, purchaseListener,
                            "product" + (itemSel == 10001 ? 0 : 1));
                } catch (Exception e) {
                    Log.d(TAG, "launchPurchaseFlow exception ");
                }
            }
        }
    }

    /**
     * Every view and drawable is looked up by name; each named id must exist in pay_nav_activity,
     * because a name that is not found yields id 0, a null view and an exception on the next call.
     */
    private void bindViews() {
        backImage = findViewById(getResources().getIdentifier("pay_nav_back", "id", packageName));
        int backImageResId = getResources().getIdentifier("button_back_normal", "drawable", packageName);
        backImage.setImageResource(backImageResId);
        backImage.setOnClickListener(this);
        backImage.setTag("payNavBack");
        yearRadio = findViewById(getResources().getIdentifier("pay_nav_rb1", "id", packageName));
        monthRadio = findViewById(getResources().getIdentifier("pay_nav_rb2", "id", packageName));
        // Checked before the radio group listener is attached, so no animation runs at start and
        // animImage stays at its full size.
        yearRadio.setChecked(true);
        payButton = findViewById(getResources().getIdentifier("pay_now_bt", "id", packageName));
        payButton.setOnClickListener(this);
        payButton.setTag("upgradeVip");

        yearOption = findViewById(getResources().getIdentifier("pay_nav_year", "id", packageName));
        yearOption.setOnClickListener(this);
        yearOption.setTag("pay_year_tv");
        monthOption = findViewById(getResources().getIdentifier("pay_nav_month", "id", packageName));
        monthOption.setOnClickListener(this);
        monthOption.setTag("pay_month_tv");

        infoLayout = findViewById(getResources().getIdentifier("pay_nav_info_ll", "id", packageName));
        checkedIcon = findViewById(getResources().getIdentifier("pay_checked", "id", packageName));
        checkedIcon1 = findViewById(getResources().getIdentifier("pay_checked1", "id", packageName));
        checkedIcon2 = findViewById(getResources().getIdentifier("pay_checked2", "id", packageName));
        checkedIcon3 = findViewById(getResources().getIdentifier("pay_checked3", "id", packageName));
        int tickResId = getResources().getIdentifier("tick", "drawable", packageName);
        checkedIcon.setImageResource(tickResId);
        checkedIcon1.setImageResource(tickResId);
        checkedIcon2.setImageResource(tickResId);
        checkedIcon3.setImageResource(tickResId);

        animImage = findViewById(getResources().getIdentifier("anim_img", "id", packageName));
        int priceoffId = getResources().getIdentifier("priceoff", "drawable", packageName);
        animImage.setImageResource(priceoffId);

        annualPriceText = findViewById(getResources().getIdentifier("annual_price", "id", packageName));
        int payNavYearPriceResId = context.getResources().getIdentifier("pay_nav_year_price", "string", context.getPackageName());
        // Starting labels with fixed amounts, replaced when the inventory query returns SKU
        // details.
        annualPriceText.setText(String.format(context.getResources().getString(payNavYearPriceResId), "US$1.99"));
        monthlyPriceText = findViewById(getResources().getIdentifier("monthly_price", "id", packageName));
        int payNavMonthPriceResId = context.getResources().getIdentifier("pay_nav_month_price", "string", context.getPackageName());
        monthlyPriceText.setText(String.format(context.getResources().getString(payNavMonthPriceResId), "US$3.99"));

        radioGroup = findViewById(getResources().getIdentifier("pay_nav_radiogroup", "id", packageName));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == yearRadio.getId()) {
                    animImage.clearAnimation();
                    // Grows animImage from 0 to full size around its centre for 300 ms with
                    // overshoot tension 3; fillAfter keeps the final scale.
                    scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setInterpolator(new OvershootInterpolator(3));
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setFillAfter(true);
                    animImage.setAnimation(scaleAnimation);
                } else if(checkedId == monthRadio.getId()) {
                    animImage.clearAnimation();
                    // Shrinks animImage to nothing with an anticipating start; fillAfter keeps it
                    // hidden until yearly is picked again.
                    scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setInterpolator(new AnticipateInterpolator(3));
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setFillAfter(true);
                    animImage.setAnimation(scaleAnimation);
                }
            }
        });
    }

    // 标记是否向用户展示过促销入口
    private void markPromoShown() {
        // Writes "pronav" only when it is not already true, so repeated calls commit once.
        SharedPreferences helloPrefs = getSharedPreferences("hello",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean showed = helloPrefs.getBoolean("pronav", false);
        if(!showed) {
            SharedPreferences.Editor editor = helloPrefs.edit();
            editor.putBoolean("pronav", true);
            editor.commit();
        }
    }

    /**
     * Called from onCreate and from handler message 1; it counts the attempt before setup so
     * failed setups feed the same retry cap as queries.
     */
    private void startBillingSetup() {
        if (billingHelper != null) {
            queryRetryCount++;

            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onIabSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Log.d(TAG, "setting error: " + result.getResponse() + ", msg = " + result.getMessage());

                        int errorInfoResId = 0;
                        int errorCode = result.getResponse();
                        // Response 3 toasts login_google_first when Play services can be launched
                        // but no Google account exists, and billing_unavailable otherwise.
                        if(errorCode == 3) {
                            boolean needGoogleLogon = false;

                            try {
                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gms");
                                if (launchIntent != null) {
                                    // No google account account active
                                    AccountManager manager = AccountManager.get(context);
                                    Account[] accounts = manager.getAccountsByType("com.google");
                                    if (accounts == null || accounts.length == 0)
                                        needGoogleLogon = true;
                                }
                            } catch (Exception e) {
                            }

                            if(needGoogleLogon) {
                                errorInfoResId = context.getResources().getIdentifier("login_google_first", "string", packageName);
                                if(errorInfoResId == 0) {
                                    errorInfoResId = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
                                }
                            } else {
                                errorInfoResId = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
                            }
                        } else if (errorCode == 2 || errorCode == 6) {
                            // Responses 2 and 6 retry setup through message 1 after 2 seconds; the
                            // attempts started by onCreate and two retries, counted as 1, 2 and 3,
                            // reach check_network on the third failure.
                            if(queryRetryCount < 3) {
                                handler.removeMessages(1);
                                Message msg = handler.obtainMessage(1);
                                handler.sendMessageDelayed(msg, 2000);
                            } else {
                                errorInfoResId = context.getResources().getIdentifier("check_network", "string", packageName);
                            }
                        }
                        if (errorInfoResId != 0) {
                            Toast.makeText(context, context.getResources().getString(errorInfoResId), Toast.LENGTH_SHORT).show();
                        }

                        return;
                    }

                    queryRetryCount = 0;
                    // The activity may have been destroyed during setup, in which case the helper
                    // is null and nothing is registered.
                    if (billingHelper == null) return;

                    // Listen for purchase updates while this screen is alive.
                    broadcastReceiver = new IabBroadcastReceiver(PayNavActivity.this);
                    // The receiver is registered only here, after a successful setup, and
                    // onDestroy unregisters it.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(broadcastReceiver, broadcastFilter);

                    // Query the subscriptions we own.
                    try {
                        List<String> skuList = new ArrayList<String>();
                        skuList.add("com.galtenor.multiaccounts.b64.subs0");
                        skuList.add("com.galtenor.multiaccounts.b64.subs1");

                        // true requests SKU details as well as purchases, which inventoryListener
                        // needs for both price labels.
                        billingHelper.queryInventoryAsync(true, null, skuList, inventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
    }

    /**
     * Used by inventory retries and purchase-update broadcasts; any exception, including an async
     * operation already running, is only logged.
     */
    private void queryInventory() {
        if (billingHelper != null) {
            try {
                List<String> skuList = new ArrayList<String>();
                skuList.add("com.galtenor.multiaccounts.b64.subs0");
                skuList.add("com.galtenor.multiaccounts.b64.subs1");

                billingHelper.queryInventoryAsync(true, null, skuList, inventoryListener);
            } catch (Exception e) {
                Log.d(TAG, "Error querying inventory. Another async operation in progress.");
            }
        }
    }

    /**
     * Called after prices or purchase state change; it does nothing in this class.
     */
    public void onPricesUpdated() {
    }

    void setProgressVisible(boolean visible) {}

    /**
     * Writes only on change and then broadcasts "<package>.action.billing_changed" with the type;
     * the default of -1 means the first save, for example type 2, always broadcasts.
     */
    void saveBillingType(int billingType) {
        SharedPreferences preferences = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ?
                Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int old = preferences.getInt("gameCenterBillingType", -1);
        if(old != billingType) {
            preferences.edit().putInt("gameCenterBillingType", billingType).commit();
            Log.d("lyl", "commit:" + preferences.getInt("gameCenterBillingType", -1));
            Intent intent = new Intent(context.getPackageName() + ".action.billing_changed");
            intent.putExtra("type", billingType);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Logs at error level with the activity tag.
     */
    void logBillingError(String msg) {
        Log.e(TAG, "**** Billing Error: " + msg);
    }

    // Release the receiver and the billing helper.
    @Override
    protected void onDestroy() {
        // Releases the receiver and the billing helper.
        super.onDestroy();

        // Non-null only after a successful setup, so unregisterReceiver is reached only for a
        // receiver that was registered.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        if (billingHelper != null) {
            billingHelper.dispose();
            // Nulling the helper makes late setup, inventory and purchase callbacks return early.
            billingHelper = null;
        }
    }

    /**
     * Created and registered in onIabSetupFinished.
     */
    IabBroadcastReceiver broadcastReceiver;

    /**
     * Re-runs queryInventory so inventoryListener refreshes prices and owned state.
     */
    @Override
    public void onBroadcastReceived() {
        // Received a broadcast notification that the inventory of items has changed
        queryInventory();
    }

    /**
     * The result goes to super only when a helper exists and declines it; with no helper the
     * result is not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * context and packageName must be set before bindViews, which reads both; with layout id 0 no
     * content is set, and the view lookups fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        packageName = getPackageName();

        int layoutId = getResources().getIdentifier("pay_nav_activity", "layout", packageName);
        if (layoutId > 0) {
            setContentView(layoutId);
        }

        if (getIntent() != null) {
            // Overwrites the shared static name with this launch's extra, or null if the extra is
            // absent.
            targetActivityName = getIntent().getStringExtra("targetActivity");
        }

        bindViews();
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Setup needs the helper to exist, since startBillingSetup does nothing when billingHelper
        // is null.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        startBillingSetup();
    }

    /**
     * Dispatches by the tags set in bindViews: back, year label, month label and pay button.
     */
    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();

        if("payNavBack".equals(tag)) {            
            String targetActivity = getIntent().getStringExtra("targetActivity");
            if (targetActivity == null) {
                targetActivity = targetActivityName;
            }

            // Only StartActivity or MainActivity targets are reopened, as a new task; any other
            // target just closes this screen.
            if (targetActivity != null && ("com.galtenor.kxqp.ui.StartActivity".equals(targetActivity) ||
                    "com.galtenor.kxqp.ui.MainActivity".equals(targetActivity))) {
                try {
                    markPromoShown();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), targetActivity));
                    intent.setPackage(context.getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }

            finish();
        } else if("pay_year_tv".endsWith(tag)) {
            yearRadio.setChecked(true);
        } else if("pay_month_tv".equals(tag)) {
            monthRadio.setChecked(true);
        } else if("upgradeVip".equals(tag)) {
            if(yearRadio.isChecked()) {
                int productCode = 10002;

                // tJSdkInitTime older than 30 seconds reports now; when it is absent, the default
                // is now, the difference is 0 and the report is delayed 25 seconds through message
                // 5.
                if(sharedPrefs != null && Math.abs(System.currentTimeMillis() -
                        sharedPrefs.getLong("tJSdkInitTime", System.currentTimeMillis())) > 1000*30) {
                    UploadstaticData.uploadDataForBase(context,"460",null,"pay_page_c000_bu","1","1",enterTab+"",entranceText,null,null);
                } else {
                    handler.removeMessages(5);
                    Message msg = new Message();
                    msg.what = 5;
                    msg.arg1 = enterTab;
                    msg.obj = entranceText;
                    handler.sendMessageDelayed(msg, 1000*25);
                }

                // Reported before startPurchase, so it is sent even when the purchase is later
                // blocked.
                UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccounts.b64.subs1", "j005", "0");

                // 10002 selects the yearly subs1 subscription in startPurchase.
                startPurchase(productCode);
            } else if(monthRadio.isChecked()) {
                int productCode = 10001;

                // Same timing rule as the yearly branch, using message 6 and argument "2".
                if(sharedPrefs != null && Math.abs(System.currentTimeMillis() -
                        sharedPrefs.getLong("tJSdkInitTime", System.currentTimeMillis())) > 1000*30) {
                    UploadstaticData.uploadDataForBase(context,"460",null,"pay_page_c000_bu","1","2",enterTab+"",entranceText,null,null);
                } else {
                    handler.removeMessages(6);
                    Message msg = new Message();
                    msg.what = 6;
                    msg.arg1 = enterTab;
                    msg.obj = entranceText;
                    handler.sendMessageDelayed(msg, 1000*25);
                }

                UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccounts.b64.subs0", "j005", "0");

                // 10001 selects the monthly subs0 subscription.
                startPurchase(productCode);
            }
        } 
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so the reports always use the current intent's values.
        enterTab = getIntent().getIntExtra("enterTab", -1);
        entrance = getIntent().getIntExtra("entrance", -1);
        if(entrance == -1) {
            entranceText = null;
        } else {
            entranceText = entrance+"";
        }

        sharedPrefs = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ?
                Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // Page-view report, sent now if tJSdkInitTime is over 30 seconds old and otherwise through
        // message 4 after 25 seconds.
        if(Math.abs(System.currentTimeMillis() - sharedPrefs.getLong("tJSdkInitTime", System.currentTimeMillis())) > 1000*30) {
            UploadstaticData.uploadDataForBase(context,"460",null,"pay_page_c000","1",null,null,entranceText,null,null);
        } else {
            handler.removeMessages(4);
            Message msg = new Message();
            msg.what = 4;
            msg.arg1 = enterTab;
            msg.obj = entranceText;
            handler.sendMessageDelayed(msg, 1000*25);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key follows the back button's rule, reopening StartActivity or MainActivity and
        // then finishing, but this intent has no NEW_TASK flag or explicit package.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String targetActivity = getIntent().getStringExtra("targetActivity");
            if (targetActivity == null) {
                targetActivity = targetActivityName;
            }

            if (targetActivity != null && ("com.galtenor.kxqp.ui.StartActivity".equals(targetActivity) ||
                    "com.galtenor.kxqp.ui.MainActivity".equals(targetActivity))) {
                try {
                    markPromoShown();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), targetActivity));
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }

            finish();
        }

        // The key is still passed to super after finish has been called.
        return super.onKeyDown(keyCode, event);
    }
}
