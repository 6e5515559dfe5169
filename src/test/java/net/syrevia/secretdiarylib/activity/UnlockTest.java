/*
 * Tests the unlock flow under Robolectric. The unlock screen starts the pass code screen, digits
 * are tapped by their resource names, and each finished screen's result is passed back by hand to
 * the screen that started it. Changing or resetting the code ends in the cloud save screen, and
 * the new code is checked through app.unlock. The last test drives focus loss, pause and resume of
 * a help screen under different screen and task states to see when the unlock screen is started
 * again.
 */
package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.delegate.HelpButtonDelegate;
import net.syrevia.secretdiarylib.gadget.Tones;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Unlock, change code, reset code, PassCodeActivity's modes and locking when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

  private SecretDiaryApplication app;

  @Before
  public void setUp() {
    app = Host.prepare();
    // Every test starts with the code 1234.
    app.resetUnlockCode("1234");
    // With no codes, the microphone from Tones hears only silence, so no gadget code arrives
    // during these tests.
    Tones.play();
  }

  @After
  public void tearDown() {
    Host.close();
  }

  /** Taps the digits of code on the pass code screen. */
  static void type(Activity pass, String code) {
    for (char c : code.toCharArray()) {
      // Each digit is looked up at run time as the id named button_code_ plus that digit, so
      // "1234" taps button_code_1 through button_code_4.
      pass.findViewById(pass.getResources().getIdentifier("button_code_" + c, "id", pass.getPackageName()))
          .performClick();
    }
  }

  static String title(Activity pass) {
    return ((TextView) pass.findViewById(R.id.pass_code_title)).getText().toString();
  }

  /** Hands the finished screen's result to the screen that started it, as Android does. */
  static void result(Activity from, Activity finished) {
    assertTrue(finished.isFinishing());
    shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
        shadowOf(finished).getResultIntent());
  }

  static String nextScreen(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    // Null when the screen started nothing, which the cancel and background checks rely on.
    return intent == null ? null : intent.getComponent().getClassName();
  }

  static String popupText(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(PopupNotificationActivity.class.getName(), intent.getComponent().getClassName());
    // The popup's message is read from the POPUP_TEXT extra of the starting intent, not from a
    // shown screen.
    return intent.getStringExtra(PopupNotificationActivity.POPUP_TEXT);
  }

  /**
   * Clicks or long-presses the button on the unlock screen and returns the screen that this
   * started.
   */
  private Activity passCode(Activity unlock, int button, boolean longPress) {
    View v = unlock.findViewById(button);
    if (longPress) {
      v.performLongClick();
    } else {
      v.performClick();
    }
    return Host.next(unlock);
  }

  @Test
  public void rightCodeUnlocksWrongCodeShowsPopup() {
    Activity unlock = Host.start(UnlockActivity.class, new Intent(app, UnlockActivity.class));
    Activity pass = passCode(unlock, R.id.unlock_button, false);
    // A wrong code shows the popup but leaves the pass code screen open for another try.
    type(pass, "9999");
    assertEquals("Wrong code", popupText(pass));
    assertFalse(pass.isFinishing());
    type(pass, "1234");
    result(unlock, pass);
    assertEquals(AssistantSelectionActivity.class.getName(), nextScreen(unlock));
  }

  @Test
  public void changeCodeAsksOldThenNew() throws Exception {
    Activity unlock = Host.start(UnlockActivity.class, new Intent(app, UnlockActivity.class));
    Activity pass = passCode(unlock, R.id.unlock_button, false);
    pass.findViewById(R.id.button_change).performClick();
    assertEquals("Enter your old code", title(pass));
    type(pass, "1111");
    assertEquals("Wrong code", popupText(pass));
    type(pass, "1234");
    assertEquals("Enter your new code", title(pass));
    type(pass, "5678");
    // After the new code, the pass code screen starts CloudSaveActivity, and by then the cloud
    // copy already holds 5678.
    Activity save = Host.next(pass);
    assertTrue(save instanceof CloudSaveActivity);
    assertEquals("5678", FirstRunTest.cloudCopy().getUnlockCode());
    assertFalse(app.unlock("1234"));
    assertTrue(app.unlock("5678"));
  }

  @Test
  public void longPressOnHeartResetsCode() {
    Activity unlock = Host.start(UnlockActivity.class, new Intent(app, UnlockActivity.class));
    // A long press on the heart opens the pass code screen without the change button. The new code
    // must be typed twice, and after a mismatch the pair is typed again from the start.
    Activity pass = passCode(unlock, R.id.heart_button, true);
    assertEquals(View.GONE, pass.findViewById(R.id.button_change).getVisibility());
    type(pass, "4444");
    assertEquals("Repeat your code", title(pass));
    type(pass, "4445");
    assertEquals("The codes do not match", popupText(pass));
    type(pass, "4444");
    type(pass, "4444");
    Activity save = Host.next(pass);
    // Results pass back in order: the save screen's to the pass code screen, then the pass code
    // screen's to the unlock screen.
    result(pass, save);
    result(unlock, pass);
    assertEquals(AssistantSelectionActivity.class.getName(), nextScreen(unlock));
    assertFalse(app.unlock("1234"));
    assertTrue(app.unlock("4444"));
  }

  @Test
  public void passCodeModes() {
    Activity unlock = Host.start(UnlockActivity.class, new Intent(app, UnlockActivity.class));
    Activity pass = passCode(unlock, R.id.unlock_button, false);
    assertEquals(View.VISIBLE, pass.findViewById(R.id.button_change).getVisibility());
    // Cancel finishes with a result on which the unlock screen starts nothing.
    pass.findViewById(R.id.button_cancel).performClick();
    result(unlock, pass);
    assertNull(nextScreen(unlock));

    app.resetUnlockCode("");
    // A pass code screen started directly after that reset hides both the change and cancel
    // buttons.
    pass = Host.start(PassCodeActivity.class, new Intent(app, PassCodeActivity.class));
    assertEquals(View.GONE, pass.findViewById(R.id.button_change).getVisibility());
    assertEquals(View.GONE, pass.findViewById(R.id.button_cancel).getVisibility());
  }

  @Test
  public void goingToBackgroundLocks() {
    Intent help = new Intent(app, HelpActivity.class).putExtra(HelpButtonDelegate.HELP_EXTRA, "help");
    ActivityController<HelpActivity> screen = Robolectric.buildActivity(HelpActivity.class, help).setup();
    screen.get().onWindowFocusChanged(false);
    screen.pause().resume();
    assertNull("a popup of the app itself does not lock", nextScreen(screen.get()));

    Host.turnScreen(false);
    screen.get().onWindowFocusChanged(false);
    Host.turnScreen(true);
    screen.pause().resume();
    assertEquals(UnlockActivity.class.getName(), nextScreen(screen.get()));

    screen = Robolectric.buildActivity(HelpActivity.class, help).setup();
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false); // its broadcast comes after the focus loss
    screen.get().onWindowFocusChanged(false);
    Host.turnScreen(false);
    Host.turnScreen(true);
    screen.pause().resume();
    assertEquals(UnlockActivity.class.getName(), nextScreen(screen.get()));

    screen = Robolectric.buildActivity(HelpActivity.class, help).setup();
    ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
    other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
    // The only running task reported from now on has another package's activity on top.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
    screen.get().onWindowFocusChanged(false);
    screen.pause().resume();
    assertEquals(UnlockActivity.class.getName(), nextScreen(screen.get()));
  }
}
