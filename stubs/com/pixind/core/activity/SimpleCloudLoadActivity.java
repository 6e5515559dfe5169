// Stand-in for com.pixind.core.activity.SimpleCloudLoadActivity (the maker's app framework, not
// served): a screen with a button that loads the copy kept in the cloud slot and merges it into the
// application's data; then the purchases screen is started for a result (request code 1).
package com.pixind.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appstate.AppStateManager;
import com.pixind.core.application.BaseApplication;

import java.io.IOException;

public abstract class SimpleCloudLoadActivity extends Activity implements View.OnClickListener {
  private static final String TAG = "SimpleCloudLoadActivity";

  /** True once a copy from the cloud was merged into the application's data. */
  protected boolean mCloudSettingsLoaded;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    TextView message = new TextView(this);
    message.setId(android.R.id.message);
    message.setText("A diary saved in the cloud was found.");
    layout.addView(message);
    Button button = new Button(this);
    button.setId(android.R.id.button1);
    button.setText("Load");
    button.setOnClickListener(this);
    layout.addView(button);
    setContentView(layout);
  }

  @Override
  public void onClick(View v) {
    AppStateManager.StateLoadedResult result = null;
    try {
      result = new AppStateManager(this).load();
    } catch (IOException e) {
      Log.e(TAG, "Cannot read the cloud slot", e);
    }
    if (result != null && result.getLocalData() != null) {
      ((BaseApplication) getApplication()).mergeData(result);
      mCloudSettingsLoaded = true;
      configurationUpdatedFromCloud();
    } else {
      mCloudSettingsLoaded = false;
      configurationNotUpdatedFromCloud();
    }
  }

  public void configurationUpdatedFromCloud() {
    Log.d(TAG, "Configuration updated from cloud");
  }

  public void configurationNotUpdatedFromCloud() {
    Log.d(TAG, "Nothing to load from cloud");
  }

  protected void showUpdateInAppPurchasesActivity() {
    startActivityForResult(new Intent(this, getInAppUpdatePurchasesActivityClass()), 1);
  }

  @SuppressWarnings("rawtypes")
  protected abstract Class getInAppUpdatePurchasesActivityClass();
}
