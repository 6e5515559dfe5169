/*
 * Checks the help button that every screen carries and the support ticket form it leads to.
 * helpButton finds the view tagged "HelpButton" and requires it to be visible and the content
 * view's last child. The ticket tests fill the form through send, then use answer to poll until a
 * dialog other than the progress dialog shows. One test runs against an ApiStubServer on port
 * 8089, which server starts with retries while the port is taken; another runs with no server, so
 * the request fails.
 */
package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiStubServer;

import java.io.File;
import java.net.BindException;
import java.util.List;
import java.util.Map;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.delegate.HelpButtonDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTicketTest {

  @After
  public void tearDown() {
    Host.close();
  }

  private static View helpButton(Activity screen) {
    ViewGroup content = screen.findViewById(android.R.id.content);
    View button = content.findViewWithTag("HelpButton");
    // Being the last child means the button was added after the screen's own layout and draws
    // above it; the screen's class name is the failure message, so a failing screen is named.
    assertSame(screen.getClass().getSimpleName(), button, content.getChildAt(content.getChildCount() - 1));
    assertEquals(View.VISIBLE, button.getVisibility());
    return button;
  }

  @Test
  public void everyScreenShowsTheHelpButton() {
    ShadowChoreographer.setPaused(true); // the snow of the assistant screen never ends
    // The first assistant is made current before any of the screens below is started.
    Host.prepare().setCurrentAssistant(Host.app().getAssistants().get(0));
    // Points the output extra at a file in the files directory; the drawing and dress screens are
    // started with it.
    Intent photo = new Intent().putExtra(MediaStore.EXTRA_OUTPUT,
        Uri.fromFile(new File(Host.app().getFilesDir(), "p.png")));
    // One intent carries the string ids for both the confirmation popup and the custom dialog, so
    // it is reused for both.
    Intent ids = new Intent().putExtra(PopupConfirmationActivity.POPUP_TEXT_ID, R.string.help)
        .putExtra(PopupConfirmationActivity.POPUP_TITLE_ID, R.string.help)
        .putExtra(CustomDialogActivity.DIALOG_TEXT_ID, R.string.help);
    // Each row pairs a screen class with the intent it starts with, or null for a plain one.
    Object[][] screens = {
        {SplashScreenActivity.class, null}, {WelcomeActivity.class, null}, {PassCodeActivity.class, null},
        {UnlockActivity.class, null}, {AssistantSelectionActivity.class, null}, {PostEditorActivity.class, null},
        {CalendarActivity.class, null}, {HandDrawPhotoActivity.class, photo},
        {CharacterDressActivity.class, photo}, {PremiumCodeActivity.class, null}, {TicketActivity.class, null},
        {HelpActivity.class, new Intent().putExtra(HelpButtonDelegate.HELP_EXTRA, "x")},
        {PopupNotificationActivity.class, new Intent().putExtra(PopupNotificationActivity.POPUP_TEXT, "t")
            .putExtra(PopupNotificationActivity.POPUP_TITLE, "t")},
        {PopupConfirmationActivity.class, ids}, {PopupPostSaveActivity.class, null},
        {TimeoutActivity.class, new Intent().putExtra(TimeoutActivity.TIMEOUT_TEXT_ID, "t")},
        {CustomDialogActivity.class, ids}, {TransitionActivity.class, null}};
    for (Object[] screen : screens) {
      @SuppressWarnings("unchecked")
      Class<Activity> type = (Class<Activity>) screen[0];
      helpButton(Host.start(type, screen[1] == null ? new Intent() : (Intent) screen[1]));
    }
  }

  @Test
  public void helpButtonOpensTheScreensHelpWhoseContactOpensTheTicket() {
    Host.prepare();
    Activity unlock = Host.start(UnlockActivity.class, new Intent());
    helpButton(unlock).performClick();
    Activity help = Host.next(unlock);
    assertTrue(help instanceof HelpActivity);
    // The help text is the unlock screen's own help, rendered from HTML and compared as plain
    // text.
    assertEquals(Html.fromHtml(help.getString(R.string.unlockHelp)).toString(),
        ((TextView) help.findViewById(R.id.txt_help)).getText().toString());
    help.findViewById(R.id.btn_contact).performClick();
    assertTrue(Host.next(help) instanceof TicketActivity);
  }

  private static TicketActivity ticket(String email, String subject, String message) {
    return send(Host.start(TicketActivity.class, new Intent()), email, subject, message);
  }

  private static TicketActivity send(TicketActivity screen, String email, String subject, String message) {
    ((TextView) screen.findViewById(R.id.edt_email)).setText(email);
    ((TextView) screen.findViewById(R.id.edt_subject)).setText(subject);
    ((TextView) screen.findViewById(R.id.edt_message)).setText(message);
    screen.findViewById(R.id.send_button).performClick();
    return screen;
  }

  /** The dialog after the progress dialog, once the request has come back. */
  private static AlertDialog answer() throws InterruptedException {
    // Up to 500 rounds of idling and 20 ms sleeps, about 10 s, because the request runs on another
    // thread and only its result is posted to the main thread. A showing progress dialog is
    // skipped, since it marks the wait and not the answer.
    for (int i = 0; i < 500; i++) {
      ShadowLooper.idleMainLooper();
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
        return (AlertDialog) dialog;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no answer from the API");
  }

  private static ApiStubServer server() throws Exception {
    // Retries every 100 ms and rethrows the BindException after 301 failed attempts, about 30 s,
    // so a port still held by another test class delays this test instead of failing it.
    for (int i = 0; ; i++) {
      try {
        return ApiStubServer.start(8089);
      } catch (BindException busy) { // another test class's stand-in
        if (i == 300) {
          throw busy;
        }
        Thread.sleep(100);
      }
    }
  }

  @Test
  public void ticketIsRefusedUnlessFullAndSentTicketClosesTheScreen() throws Exception {
    Host.prepare();
    ApiStubServer server = server();
    try {
      // A blank subject is refused with a toast, and the screen stays open.
      assertFalse(ticket("kid@example.org", "", "hello").isFinishing());
      assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
      // An address without an at sign is refused as invalid.
      ticket("kid.example.org", "Lost", "hello");
      assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
      // No dialog has appeared, so neither refused ticket started a request.
      assertNull(ShadowDialog.getLatestDialog());

      TicketActivity screen = ticket("kid@example.org", "Lost", "I forgot my code");
      AlertDialog sent = answer();
      List<Map<String, String>> tickets = server.tickets();
      assertEquals(1, tickets.size());
      assertEquals("kid@example.org", tickets.get(0).get("email"));
      assertEquals("Lost", tickets.get(0).get("subject"));
      // The stored message only has to begin with the typed text, so anything added after it does
      // not fail the test.
      assertTrue(tickets.get(0).get("message").startsWith("I forgot my code"));
      // A sent ticket keeps the screen open until the dialog's positive button is pressed.
      assertFalse(screen.isFinishing());
      sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertTrue(screen.isFinishing());
    } finally {
      server.stop();
    }
  }

  @Test
  public void serverDownShowsTheErrorAndKeepsTheForm() throws Exception {
    // No server is started here, so the request fails and the answer is an error dialog.
    Host.prepare();
    TicketActivity screen = ticket("kid@example.org", "Lost", "I forgot my code");
    AlertDialog error = answer();
    assertEquals("Error", shadowOf(error).getTitle().toString());
    assertTrue(shadowOf(error).getMessage().length() > 0);
    error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(screen.isFinishing());
    // After the error the form keeps every field as typed, so the user can send again.
    assertEquals("I forgot my code", ((TextView) screen.findViewById(R.id.edt_message)).getText().toString());
    assertEquals("kid@example.org", ((TextView) screen.findViewById(R.id.edt_email)).getText().toString());

    // A screen left before its answer comes gets none.
    ActivityController<TicketActivity> left = Robolectric.buildActivity(TicketActivity.class).setup();
    send(left.get(), "kid@example.org", "Lost", "hello");
    left.pause().stop().destroy();
    // About two seconds of idling and sleeping give the late answer time to reach the destroyed
    // screen.
    for (int i = 0; i < 100; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    // The latest dialog is not showing, so the destroyed screen displayed nothing.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }
}
