// Stand-in for com.pixind.core.activity.SimpleCloudSaveActivity (the maker's app framework, not
// served): stores the application's data in the cloud slot (letting the application resolve a
// conflict with another install's copy), marks the data synced, saves it and finishes with
// RESULT_OK.
package com.pixind.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.appstate.AppStateManager;
import com.pixind.core.application.BaseApplication;
import com.pixind.core.data.ApplicationData;

import java.io.IOException;

public abstract class SimpleCloudSaveActivity extends Activity {
  private static final String TAG = "SimpleCloudSaveActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new ProgressBar(this));
    BaseApplication application = (BaseApplication) getApplication();
    ApplicationData data = application.getData();
    AppStateManager cloud = new AppStateManager(this);
    try {
      AppStateManager.StateConflictResult conflict = cloud.update(data.toBytes());
      while (conflict != null) {
        byte[] resolved = application.resolve(conflict);
        // An unreadable cloud copy is replaced by this install's own.
        conflict = cloud.resolve(conflict, resolved != null ? resolved : conflict.getLocalData());
      }
      data.setSync(true);
      application.saveData();
    } catch (IOException e) {
      Log.e(TAG, "Cannot write the cloud slot", e);
    }
    setResult(RESULT_OK);
    finish();
  }
}
