/*
 * Checks the popup screens. A notification shows its title and text extras, ignores back, and
 * finishes with RESULT_OK on its button. A confirmation shows a title and text given as string
 * resources and answers RESULT_OK for accept and RESULT_CANCELED for cancel. A custom dialog
 * closes with its OK button. A timeout screen finishes with RESULT_OK after its duration or at a
 * touch.
 */
package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

  @After
  public void tearDown() {
    Host.close();
  }

  /**
   * getText gives a CharSequence, and toString lets it compare equal to the String literals and
   * resource strings below.
   */
  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void notificationClosesOnlyWithItsButtonAndConfirmationAnswersOkOrCancel() {
    Host.prepare();
    Activity note = Host.start(PopupNotificationActivity.class, new Intent()
        .putExtra(PopupNotificationActivity.POPUP_TITLE, "Info").putExtra(PopupNotificationActivity.POPUP_TEXT, "Hi"));
    assertEquals("Info", text(note, R.id.popup_title));
    assertEquals("Hi", text(note, R.id.popup_message));
    // Back is tried first: the screen must still be open afterwards, since only its own button
    // closes it.
    note.onBackPressed();
    assertFalse(note.isFinishing());
    note.findViewById(R.id.popup_button).performClick();
    assertTrue(note.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());

    // The buttons and results are paired by index, so the first pass accepts and the second
    // cancels.
    int[] buttons = {R.id.accept, R.id.cancel};
    int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
    for (int i = 0; i < 2; i++) {
      // Unlike the notification, the confirmation takes resource ids as extras and resolves them
      // itself.
      Activity ask = Host.start(PopupConfirmationActivity.class, new Intent()
          .putExtra(PopupConfirmationActivity.POPUP_TITLE_ID, R.string.record_confirmation)
          .putExtra(PopupConfirmationActivity.POPUP_TEXT_ID, R.string.record_tip));
      assertEquals(ask.getString(R.string.record_confirmation), text(ask, R.id.popup_title));
      assertEquals(ask.getString(R.string.record_tip), text(ask, R.id.popup_message));
      ask.findViewById(buttons[i]).performClick();
      assertTrue(ask.isFinishing());
      assertEquals(results[i], shadowOf(ask).getResultCode());
    }
  }

  @Test
  public void customDialogClosesWithOkAndTimeoutAfterItsDurationOrAtATouch() {
    ShadowChoreographer.setPaused(true); // else the circle's frames move the clock on during start
    Host.prepare();
    Activity dialog = Host.start(CustomDialogActivity.class,
        new Intent().putExtra(CustomDialogActivity.DIALOG_TEXT_ID, R.string.record_tip));
    assertEquals(dialog.getString(R.string.record_tip), text(dialog, R.id.custom_dialog_text));
    dialog.findViewById(R.id.custom_dialog_ok_button).performClick();
    assertTrue(dialog.isFinishing());

    Activity timeout = Host.start(TimeoutActivity.class,
        new Intent().putExtra(TimeoutActivity.TIMEOUT_TEXT_ID, "Playing").putExtra(TimeoutActivity.TIMEOUT_DURATION, 3));
    assertEquals("Playing", text(timeout, R.id.notification_message));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(timeout.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(timeout.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(timeout).getResultCode());

    // No duration is given here, and no looper time passes before the touch, so only the touch can
    // close it.
    Activity touched = Host.start(TimeoutActivity.class, new Intent().putExtra(TimeoutActivity.TIMEOUT_TEXT_ID, "x"));
    // The event times come from the same uptime clock Robolectric advances, so the screen sees a
    // current touch.
    long now = SystemClock.uptimeMillis();
    touched.findViewById(R.id.timeout).dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertTrue(touched.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(touched).getResultCode());
  }
}
