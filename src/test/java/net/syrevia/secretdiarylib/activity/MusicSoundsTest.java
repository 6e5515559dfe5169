/*
 * Checks the app's background music and click sounds. prepare pauses the choreographer, builds a
 * BackgroundMusicService and registers its binder, so the app's binding reaches that same
 * instance, then picks the first assistant. player reads the service's private player field by
 * reflection. The tests check that music plays once a screen has focus, stops when another
 * package's task is on top as the screen stops, and comes back on return. It also pauses for an
 * audio playback and while the record confirmation is open. A player error drops the player and
 * shows a toast, and editor tool buttons play button_sfx_01.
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.service.BackgroundMusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicSoundsTest {

  private BackgroundMusicService service;

  @After
  public void tearDown() {
    Host.close();
  }

  /** Host.prepare with the music service kept at hand. */
  private SecretDiaryApplication prepare() {
    ShadowChoreographer.setPaused(true); // the clock moves only by idleFor
    SecretDiaryApplication app = Host.prepare();
    // Built by Robolectric rather than started through the app, so the test holds the very service
    // whose player it inspects.
    service = Robolectric.buildService(BackgroundMusicService.class).create().get();
    // Binding to this component name hands over the service's own binder, which ties the app to
    // the instance above.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BackgroundMusicService.class), service.onBind(null));
    app.setCurrentAssistant(app.getAssistants().get(0));
    return app;
  }

  private MediaPlayer player() {
    // Returns null once the service has released its player, as the error test expects.
    return ReflectionHelpers.getField(service, "player");
  }

  private static void idle(long millis) { // the service connection arrives a frame later
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Replaces the running task list with one task whose top activity lies in the given package.
   * This lets the test tell leaving the app apart from moving between its own screens.
   */
  private static void topActivityOf(String packageName) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(packageName, packageName + ".Main");
    ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setTasks(Collections.singletonList(task));
  }

  @Test
  public void musicPlaysInFrontStopsInBackgroundAndPausesForARecording() {
    SecretDiaryApplication app = prepare();
    ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
    unlock.get().onWindowFocusChanged(true);
    idle(1000);
    assertTrue(player().isPlaying());
    unlock.get().onWindowFocusChanged(false); // another screen of the app comes in front
    assertTrue("the music service stays bound", shadowOf(app).getUnboundServiceConnections().isEmpty());

    // The foreign task is put on top before pause, focus loss and stop, so the stop is seen as
    // leaving the app.
    topActivityOf("com.other.app");
    unlock.pause();
    unlock.get().onWindowFocusChanged(false);
    unlock.stop();
    assertFalse(player().isPlaying());
    // The app's own package is back on top before restart, so returning counts as coming back to
    // the front.
    topActivityOf(app.getPackageName());
    unlock.restart().resume();
    unlock.get().onWindowFocusChanged(true);
    idle(1000);
    assertTrue(player().isPlaying());

    PostEditorActivity editor = Host.start(PostEditorActivity.class, new Intent());
    idle(1000);
    // The music stays silent through the first 1.5 s after this call and plays again by 2.5 s.
    editor.playAudio(Uri.fromFile(new File(app.getFilesDir(), "recording.3gp")));
    assertFalse(player().isPlaying());
    idle(1500);
    assertFalse(player().isPlaying());
    idle(1000);
    assertTrue(player().isPlaying());

    // once the page images are made, the microphone button pauses the music to ask; a "no" brings it back
    MediaEditorTest.settle(40);
    editor.findViewById(R.id.button_micro).performClick();
    assertFalse(player().isPlaying());
    Activity ask = Host.start(PopupConfirmationActivity.class, shadowOf(editor).getNextStartedActivity());
    ask.findViewById(R.id.cancel).performClick();
    // Cancel answers with no data intent, and that "no" alone must bring the music back.
    shadowOf(editor).receiveResult(ask.getIntent(), shadowOf(ask).getResultCode(), null);
    assertTrue(player().isPlaying());
  }

  @Test
  public void musicErrorReleasesThePlayer() {
    prepare();
    MediaPlayer player = player();
    // A reported MEDIA_ERROR_UNKNOWN must make the service drop its player and show the toast
    // checked below.
    shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertNull(player());
    assertEquals("music player failed", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void editorToolButtonsPlayTheClickSound() {
    SecretDiaryApplication app = prepare();
    PostEditorActivity editor = Host.start(PostEditorActivity.class, new Intent());
    int[] tools = {R.id.button_emo, R.id.button_princess, R.id.button_save};
    for (int tool : tools) {
      // Cleared before each click so that a sound from an earlier button cannot satisfy the check.
      shadowOf(app.getSoundEffectManager().getSoundPool()).clearPlayed();
      editor.findViewById(tool).performClick();
      assertTrue(shadowOf(app.getSoundEffectManager().getSoundPool()).wasResourcePlayed(R.raw.button_sfx_01));
    }
    View save = editor.findViewById(R.id.button_save);
    // Without its listener the button's performClick returns false, which shows the click was
    // handled by the listener set on it.
    save.setOnClickListener(null);
    assertFalse(save.performClick());
  }
}
