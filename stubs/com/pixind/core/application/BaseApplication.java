// Stand-in for com.pixind.core.application.BaseApplication (the maker's app framework, not
// served): an Application that loads its data at start, saves it on request, and leaves the data's
// form and the cloud merge to the subclass.
package com.pixind.core.application;

import android.app.Application;

import com.google.android.gms.appstate.AppStateManager;
import com.pixind.core.data.ApplicationData;

public abstract class BaseApplication extends Application {
  private final boolean cloudEnabled;
  private ApplicationData data;

  /** cloudEnabled: whether the first run looks for a copy saved in the cloud. */
  public BaseApplication(boolean cloudEnabled) {
    this.cloudEnabled = cloudEnabled;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    data = getDataInDevice();
    if (data == null) {
      data = createApplicationData();
    }
  }

  public boolean isCloudEnabled() {
    return cloudEnabled;
  }

  public ApplicationData getData() {
    return data;
  }

  public void saveData() {
    saveDataInDevice();
  }

  /** The current data becomes getData().merge(other). */
  public void mergeData(ApplicationData other) {
    data = getData().merge(other);
  }

  protected abstract ApplicationData createApplicationData();

  /** The data saved on this device, or null when there is none. */
  protected abstract ApplicationData getDataInDevice();

  protected abstract void saveDataInDevice();

  protected abstract String getGooglePlayPackage();

  /** Takes in a copy loaded from the cloud. */
  public abstract void mergeData(AppStateManager.StateLoadedResult result);

  /** The copy to store when the cloud holds another copy than this install's. */
  public abstract byte[] resolve(AppStateManager.StateConflictResult result);
}
