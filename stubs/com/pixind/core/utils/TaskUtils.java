// Stand-in for com.pixind.core.utils.TaskUtils (the maker's app framework, not served):
// tells whether the app's task has left the foreground.
package com.pixind.core.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class TaskUtils {
  private static TaskUtils instance;

  public static synchronized TaskUtils getInstance() {
    if (instance == null) {
      instance = new TaskUtils();
    }
    return instance;
  }

  /** True when the top running task's top activity belongs to another package. */
  @SuppressWarnings("deprecation")
  public boolean wentToBackground(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
    if (tasks != null && !tasks.isEmpty()) {
      ComponentName top = tasks.get(0).topActivity;
      return top != null && !top.getPackageName().equals(context.getPackageName());
    }
    return false;
  }
}
