/*
 * Checks which screen the launcher opens once its intro video ends: Install on a first run, or
 * Unlock once an unlock code is set.
 */
package net.syrevia.secretdiary.frozen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.activity.InstallActivity;
import net.syrevia.secretdiarylib.activity.UnlockActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launcher: the manifest's launcher plays the intro video, then opens Install (first run) or Unlock (code set). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  private static String afterVideo(SecretDiaryApplication app) throws Exception {
    // Takes the launcher class from the manifest's launch intent, so the test follows the manifest
    // rather than a fixed class.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked")
    Activity splash = Host.start((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
    VideoView video = splash.findViewById(R.id.videoview);
    // Ends the video at once by calling its completion listener directly, with no player behind
    // it.
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    // Returns only the class name of the activity the splash asked to start; that activity is
    // never built.
    return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
  }

  @After
  public void tearDown() {
    // Pauses and stops the started screens and stops the gadget, so the next test begins with
    // nothing running.
    Host.close();
  }

  @Test
  public void firstRunOpensInstall() throws Exception {
    assertEquals(InstallActivity.class.getName(), afterVideo(Host.prepare()));
  }

  @Test
  public void codeSetOpensUnlock() throws Exception {
    SecretDiaryApplication app = Host.prepare();
    // Setting a code before launch is what sends the launcher to Unlock.
    app.resetUnlockCode("1234");
    assertEquals(UnlockActivity.class.getName(), afterVideo(app));
  }
}
