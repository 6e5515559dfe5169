// Stand-in for com.pixind.core.activity.SimpleInAppUpdatePurchasesActivity (the maker's app
// framework, not served): sets billing up through the subclass's helper, hands the user's
// purchases to the application (updateUserPurchases) and finishes with RESULT_OK either way.
package com.pixind.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.pixind.core.inappbilling.InAppBillingHelper;

public abstract class SimpleInAppUpdatePurchasesActivity extends Activity implements InAppBillingHelper.Delegate {
  private InAppBillingHelper inAppBillingHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new ProgressBar(this));
    inAppBillingHelper = createInAppBillingHelper();
    inAppBillingHelper.setup();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    inAppBillingHelper.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    inAppBillingHelper.onDestroy();
    super.onDestroy();
  }

  protected abstract InAppBillingHelper createInAppBillingHelper();

  private void done() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void inAppSetupSuccess() {
    inAppBillingHelper.updatePurchases();
  }

  @Override
  public void inAppSetupFailed() {
    done();
  }

  @Override
  public void inAppProductInventorySuccess() {
  }

  @Override
  public void inAppProductInventoryFailed() {
  }

  @Override
  public void inAppUpdatePurchasesSuccess() {
    done();
  }

  @Override
  public void inAppUpdatePurchasesFailed() {
    done();
  }

  @Override
  public void inAppPurchaseSuccess(String sku) {
  }

  @Override
  public void inAppPurchaseFailed(String sku) {
  }

  @Override
  public void showAlertActivity(String message, int type) {
  }
}
