// Stand-in for com.pixind.core.inappbilling.InAppBillingHelper (the maker's app framework, not
// served), which talks to the store's billing service. This stand-in is not a store: it answers
// unpaid. purchase() always ends in inAppPurchaseFailed(sku), and the key passed in unlocks
// nothing. The user's purchases are read from a record on the device's shared storage (standing
// for the store account), which is empty unless a test fills it.
//
// TEST HOOK: recordPurchaseForTest(String sku) is for tests only; no main code may call it.
package com.pixind.core.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.pixind.core.iabhelper.Inventory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InAppBillingHelper {
  private static final String TAG = "InAppBillingHelper";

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
    Inventory inventory;
    try {
      inventory = new Inventory(readPurchases());
    } catch (IOException e) {
      Log.e(TAG, "Cannot read purchases", e);
      delegate.inAppProductInventoryFailed();
      delegate.inAppUpdatePurchasesFailed();
      return;
    }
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
    try {
      File file = purchasesFile();
      file.getParentFile().mkdirs();
      FileWriter writer = new FileWriter(file, true);
      writer.write(sku + "\n");
      writer.close();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot record purchase", e);
    }
  }

  private static List<String> readPurchases() throws IOException {
    List<String> purchases = new ArrayList<String>();
    File file = purchasesFile();
    if (file.exists()) {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.trim().length() > 0) purchases.add(line.trim());
        }
      } finally {
        reader.close();
      }
    }
    return purchases;
  }

  private static File purchasesFile() {
    return new File(Environment.getExternalStorageDirectory(), "InAppBilling/purchases");
  }
}
