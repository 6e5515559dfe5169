// Stand-in for com.pixind.core.data.ApplicationData (the maker's app framework, not served):
// the application's saved data; subclasses give its form, this class holds the cloud sync flag.
package com.pixind.core.data;

import android.content.SharedPreferences;

public abstract class ApplicationData {
  /** True once this copy has been stored in the cloud. */
  private boolean sync;

  public abstract void save(SharedPreferences sp, String key);

  public abstract byte[] toBytes();

  public abstract void loadFromJson(String data) throws DataException;

  /** Returns a new copy made of this data and the other one. */
  public abstract ApplicationData merge(ApplicationData other);

  public boolean isSync() {
    return sync;
  }

  public void setSync(boolean sync) {
    this.sync = sync;
  }
}
