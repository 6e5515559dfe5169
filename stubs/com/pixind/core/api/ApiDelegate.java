// Stand-in for com.pixind.core.api.ApiDelegate (the maker's app framework, not served):
// the callbacks an API request reports to.
package com.pixind.core.api;

import android.os.AsyncTask;

public interface ApiDelegate {
  void setRequestTask(AsyncTask<?, ?, ?> requestTask);

  void requestSucceded(Object result, int requestType);

  void requestFailed(String message, int requestType);

  void requestStatus(int requestType, long status);

  void requestCancelled(int requestType);
}
