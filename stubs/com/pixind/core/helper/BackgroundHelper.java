// Stand-in for com.pixind.core.helper.BackgroundHelper (the maker's app framework, not served):
// watches the screen going off/on for an activity and tells whether the app went to the background.
package com.pixind.core.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.pixind.core.utils.TaskUtils;

public class BackgroundHelper {

  public interface Delegate {
    void screenOn();

    void screenOff();
  }

  private Activity activity;
  private Delegate delegate;
  private boolean screenWentOff;

  private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        screenWentOff = true;
        if (delegate != null) delegate.screenOff();
      } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
        screenWentOff = false;
        if (delegate != null) delegate.screenOn();
      }
    }
  };

  public BackgroundHelper(Activity activity, Delegate delegate) {
    this.activity = activity;
    this.delegate = delegate;
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      activity.registerReceiver(screenReceiver, filter);
    }
  }

  /**
   * True while the device is not interactive (its screen-off broadcast may come later), once the
   * screen went off since the last true answer or screen on, or when another app is on top.
   */
  public boolean wentToBackground() {
    if (screenWentOff || activity != null
        && !((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
      screenWentOff = false;
      return true;
    }
    return activity != null && TaskUtils.getInstance().wentToBackground(activity);
  }

  public void onDestroy() {
    if (activity != null) {
      activity.unregisterReceiver(screenReceiver);
    }
    activity = null;
    delegate = null;
  }
}
