// Stand-in for com.pixind.core.tickets.TicketHelper (the maker's app framework, not served):
// checks a support ticket, adds the app version and device to it, and tells the user how it went.
package com.pixind.core.tickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.pixind.core.model.TicketBean;

public class TicketHelper {
  private final Activity activity;

  public TicketHelper(Activity activity) {
    this.activity = activity;
  }

  /** False, with a message to the user, when a field is empty or the e-mail has no '@'. */
  public boolean validate(TicketBean ticket) {
    String message = null;
    if (isEmpty(ticket.getEmail()) || isEmpty(ticket.getSubject()) || isEmpty(ticket.getMessage())) {
      message = "Please fill in every field";
    } else if (ticket.getEmail().indexOf('@') < 0) {
      message = "Please enter a valid e-mail address";
    }
    if (message != null) {
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /** The ticket to send: the message with the app's version and the device model added. */
  public TicketBean prepare(TicketBean ticket) {
    String version;
    try {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      version = null;
    }
    if (version == null) version = "unknown";
    String message = ticket.getMessage()
        + "\n\n--\nApp: " + activity.getPackageName() + " " + version
        + "\nDevice: " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    return new TicketBean(ticket.getEmail().trim(), ticket.getSubject(), message);
  }

  public void notifyTicketSent(DialogInterface.OnClickListener listener) {
    new AlertDialog.Builder(activity)
        .setMessage("Your ticket has been sent. Thank you!")
        .setPositiveButton(android.R.string.ok, listener)
        .setCancelable(false)
        .show();
  }

  public void notifyErrorSendingTicket(String error) {
    new AlertDialog.Builder(activity)
        .setTitle("Error")
        .setMessage(error)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  private static boolean isEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }
}
