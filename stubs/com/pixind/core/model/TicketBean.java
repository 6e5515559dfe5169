// Stand-in for com.pixind.core.model.TicketBean (the maker's app framework, not served):
// a support ticket to send.
package com.pixind.core.model;

public class TicketBean {
  private final String email;
  private final String subject;
  private final String message;

  public TicketBean(String email, String subject, String message) {
    this.email = email;
    this.subject = subject;
    this.message = message;
  }

  public String getEmail() {
    return email;
  }

  public String getSubject() {
    return subject;
  }

  public String getMessage() {
    return message;
  }
}
