/*
 * Feeds gadget codes as ultrasound tones into the microphone that the app's gadget manager reads,
 * then checks the toasts, the stored gadget code and which screen the app starts. Tones.play
 * chooses what the microphone hears from then on. Host.await waits for a condition, and hear waits
 * until every tone has been read, sleeps 600 ms of real time and runs the main looper, so the
 * decoder's reactions are applied before the test checks them.
 */
package net.syrevia.secretdiarylib.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.activity.AssistantSelectionActivity;
import net.syrevia.secretdiarylib.activity.HelpActivity;
import net.syrevia.secretdiarylib.activity.UnlockActivity;
import net.syrevia.secretdiarylib.delegate.HelpButtonDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ultrasound gadget: registration and unlock on the unlock screen, lock on a diary screen, GadgetManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class GadgetTest {

  private SecretDiaryApplication app;

  @Before
  public void setUp() {
    app = Host.prepare();
    app.resetUnlockCode("1234");
  }

  @After
  public void tearDown() {
    Host.close();
  }

  private static void hear(Tones tones) throws InterruptedException {
    Host.await(tones::isOver);
    Thread.sleep(600);
    ShadowLooper.idleMainLooper();
  }

  private Activity unlockScreen() {
    return Host.start(UnlockActivity.class, new Intent(app, UnlockActivity.class));
  }

  private String nextScreen() {
    // The next activity started through the application, or null if there is none.
    Intent intent = shadowOf(app).getNextStartedActivity();
    return intent == null ? null : intent.getComponent().getClassName();
  }

  @Test
  public void codeSentTwiceRegistersAndUnlocks() throws Exception {
    // The same code twice on the unlock screen: the first is announced, the second registers it as
    // 12345 and unlocks.
    Tones.play("12345", "12345");
    Activity unlock = unlockScreen();
    Host.await(unlock::isFinishing);
    assertTrue(ShadowToast.showedToast("Gadget code 12345 received. Send it again to confirm."));
    assertTrue(ShadowToast.showedToast("Gadget code 12345 registered."));
    assertEquals(AssistantSelectionActivity.class.getName(), nextScreen());
    assertEquals(12345, app.getUnlockGadgetCodetime());

    // An unregistered code is heard without unlocking; the registered code then unlocks on its
    // own, and the toast count stays at the two from registration.
    Tones other = Tones.play("54321");
    unlock = unlockScreen();
    hear(other);
    assertFalse(unlock.isFinishing());
    Tones.play("12345");
    Host.await(unlock::isFinishing);
    assertEquals(AssistantSelectionActivity.class.getName(), nextScreen());
    assertEquals(2, ShadowToast.shownToastCount());
  }

  @Test
  public void lockCodeOnDiaryScreenLocks() throws Exception {
    // On a help screen the first code starts nothing, while the second starts the unlock screen.
    Tones other = Tones.play("24680");
    Host.start(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra(HelpButtonDelegate.HELP_EXTRA, "help"));
    hear(other);
    assertNull(nextScreen());
    Tones.play("13579");
    String[] next = new String[1];
    Host.await(() -> (next[0] = nextScreen()) != null);
    assertEquals(UnlockActivity.class.getName(), next[0]);
  }

  @Test
  public void registrationRules() throws Exception {
    // The first two codes bring no toast and 11111 is announced. The first 22222 fails to match
    // it, and the second is announced as a new first sighting. Nothing registers, so the stored
    // code stays 0 and there are three toasts.
    Tones tones = Tones.play("13579", "00000", "11111", "22222", "22222");
    Activity unlock = unlockScreen();
    hear(tones);
    assertFalse(unlock.isFinishing());
    assertEquals(0, app.getUnlockGadgetCodetime());
    assertTrue(ShadowToast.showedToast("Gadget code 11111 received. Send it again to confirm."));
    assertTrue(ShadowToast.showedToast("The gadget codes do not match. Try again."));
    assertEquals("Gadget code 22222 received. Send it again to confirm.", ShadowToast.getTextOfLatestToast());
    assertEquals(3, ShadowToast.shownToastCount());
  }
}
