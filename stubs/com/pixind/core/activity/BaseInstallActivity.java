// Stand-in for com.pixind.core.activity.BaseInstallActivity (the maker's app framework, not
// served): the first-run screen; it goes on to the cloud load screen when the cloud holds a saved
// copy, or to the application's own setup when it does not.
package com.pixind.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.appstate.AppStateManager;
import com.pixind.core.application.BaseApplication;

public abstract class BaseInstallActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BaseApplication application = (BaseApplication) getApplication();
    if (application.isCloudEnabled() && new AppStateManager(this).hasData()) {
      showCloudLoadActivity();
    } else {
      setupApplication();
    }
  }

  protected abstract void showCloudLoadActivity();

  protected abstract void setupApplication();
}
