/*
 * Checks the splash screen under Robolectric. After it starts, six assistant views sit at design
 * offsets scaled from a 1200 px width, and the logo shows. The screen then finishes and starts the
 * install screen on the first pass, and the unlock screen on the second pass once an unlock code
 * is set. A second test pauses the choreographer and starts the animation by giving the window
 * focus. It then destroys the screen and checks that two more seconds of looper time leave the
 * fifth assistant where it was.
 */
package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibrarySplashTest {

  @After
  public void tearDown() {
    Host.close();
  }

  @Test
  public void splashRunsItsThreeStepsThenOpensInstallOrUnlock() {
    Host.prepare();
    // where step 2 leaves aurora, rapunzel, ariel, cinderella, snowwhite, belle (on a 1200 px design)
    int[][] places = {{-100, -200}, {0, -150}, {100, 0}, {-250, 0}, {200, 100}, {-100, 150}};
    // The order matters: the first pass runs with no code set, and the code set at the end of it
    // sends the second pass to the unlock screen.
    Class<?>[] next = {InstallActivity.class, UnlockActivity.class};
    for (Class<?> expected : next) {
      // the frames of the finite animations run while the screen starts
      Activity splash = Host.start(SplashScreenActivity.class, new Intent());
      Point size = new Point();
      splash.getWindowManager().getDefaultDisplay().getSize(size);
      // The expected places scale with the display width: on a 600 px wide display the factor is
      // 0.5, so aurora's (-100, -200) becomes (-50, -100).
      float factor = size.x / 1200f;
      ViewGroup assistants = splash.findViewById(R.id.assistants);
      for (int i = 0; i < places.length; i++) {
        View assistant = assistants.getChildAt(i);
        assertEquals((int) (places[i][0] * factor), assistant.getTranslationX(), 0.5f);
        assertEquals((int) (places[i][1] * factor), assistant.getTranslationY(), 0.5f);
        // The 680 design width is scaled and cut to an int before the sixth assistant's 1.2 is
        // applied. At factor 0.5 that gives 340 px, and 408 px for belle, within 1 px.
        assertEquals((int) (680 * factor) * (i == 5 ? 1.2f : 1f), assistant.getLayoutParams().width, 1f);
      }
      assertEquals(View.VISIBLE, splash.findViewById(R.id.logo).getVisibility());
      assertEquals(expected.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
      assertTrue(splash.isFinishing());
      // The code is set after the checks so that only the next start sees it.
      Host.app().resetUnlockCode("1234");
    }
  }

  @Test
  public void leavingDuringTheAnimationEndsItsSteps() {
    Host.prepare();
    // With frames paused, the animation moves only when the looper is idled, so it cannot finish
    // during setup.
    ShadowChoreographer.setPaused(true);
    ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
    splash.get().onWindowFocusChanged(true); // step 1 begins
    View fifth = ((ViewGroup) splash.get().findViewById(R.id.assistants)).getChildAt(4);
    // The screen is destroyed mid-animation, before any frame time passes, so any later movement
    // would come from steps that outlived it.
    splash.pause().stop().destroy();
    float x = fifth.getTranslationX();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("nothing moves on", x, fifth.getTranslationX(), 0f);
  }
}
