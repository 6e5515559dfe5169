// Stand-in for com.pixind.core.data.DataException (the maker's app framework, not served):
// thrown when saved application data cannot be read.
package com.pixind.core.data;

public class DataException extends Exception {
  private static final long serialVersionUID = 1L;

  public DataException(String message, Throwable cause) {
    super(message, cause);
  }
}
