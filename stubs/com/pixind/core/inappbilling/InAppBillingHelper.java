// Stand-in for com.pixind.core.inappbilling.InAppBillingHelper (the maker's app framework, not
// served), which talks to the store's billing service. This stand-in is not a store: it answers
// unpaid. purchase() always ends in inAppPurchaseFailed(sku), and the key passed in unlocks
// nothing. The user's purchases (standing for the store account) are kept in memory for the running
// application only, empty unless a test's own call fills it: no file, setting or other input makes
// anything paid, and a new application (each test has its own) starts with none.
//
// TEST HOOK: recordPurchaseForTest(String sku) is for tests only; no main code may call it.
package com.pixind.core.inappbilling;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.pixind.core.iabhelper.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class InAppBillingHelper {
  private static final String TAG = "InAppBillingHelper";
  /** The purchases recorded by tests, per running application. */
  private static final Map<Application, List<String>> PURCHASES = new WeakHashMap<Application, List<String>>();

  public interface Delegate {
    void inAppSetupSuccess();

    void inAppSetupFailed();

    void inAppProductInventorySuccess();

    void inAppProductInventoryFailed();

    void inAppUpdatePurchasesSuccess();

    void inAppUpdatePurchasesFailed();

    void inAppPurchaseSuccess(String sku);

    void inAppPurchaseFailed(String sku);

    void showAlertActivity(String message, int type);
  }

  private Activity activity;
  private InAppBilling billing;
  private Delegate delegate;
  private final boolean debug;
  private final String publicKey;
  private boolean ready;

  public InAppBillingHelper(Activity activity, InAppBilling billing, Delegate delegate, boolean debug, String publicKey) {
    this.activity = activity;
    this.billing = billing;
    this.delegate = delegate;
    this.debug = debug;
    this.publicKey = publicKey;
  }

  public void setup() {
    ready = true;
    if (debug) Log.d(TAG, "Billing set up for " + activity.getPackageName() + ", key length " + (publicKey == null ? 0 : publicKey.length()));
    delegate.inAppSetupSuccess();
  }

  /** Reads the user's purchases and hands them to the app's synchronizeInventory and updateUserPurchases. */
  public void updatePurchases() {
    if (!ready || billing == null) {
      delegate.inAppUpdatePurchasesFailed();
      return;
    }
    Inventory inventory = new Inventory(purchases(activity.getApplication()));
    if (debug) Log.d(TAG, "Products offered: " + billing.getInAppProducts());
    billing.synchronizeInventory(inventory);
    delegate.inAppProductInventorySuccess();
    billing.updateUserPurchases(inventory);
    delegate.inAppUpdatePurchasesSuccess();
  }

  /** Not a store: no payment is ever taken, so every purchase ends unpaid. */
  public void purchase(String sku) {
    if (debug) Log.d(TAG, "Purchase refused (unpaid): " + sku);
    delegate.inAppPurchaseFailed(sku);
  }

  /** No store screen is ever started here, so no result belongs to this helper. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (debug) Log.d(TAG, "onActivityResult " + requestCode + " not a billing request");
  }

  public void onDestroy() {
    ready = false;
    activity = null;
    billing = null;
  }

  /** TEST HOOK, for tests only: records sku as owned by the user. No main code may call it. */
  public static void recordPurchaseForTest(String sku) {
    purchases(ActivityThread.currentApplication()).add(sku);
  }

  private static List<String> purchases(Application application) {
    return PURCHASES.computeIfAbsent(application, key -> new ArrayList<String>());
  }
}
