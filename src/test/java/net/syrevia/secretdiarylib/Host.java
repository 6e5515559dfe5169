package net.syrevia.secretdiarylib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import net.syrevia.secretdiarylib.service.BackgroundMusicService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part that Robolectric leaves to the caller: media, bound service, next screen. */
public final class Host {

  private static final List<ActivityController<?>> STARTED = new ArrayList<>();

  private Host() {
  }

  public static SecretDiaryApplication app() {
    return (SecretDiaryApplication) RuntimeEnvironment.getApplication();
  }

  /** Media files play for a second; the music service binds with its real binder. */
  public static SecretDiaryApplication prepare() {
    ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    SecretDiaryApplication app = app();
    BackgroundMusicService service = Robolectric.buildService(BackgroundMusicService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BackgroundMusicService.class), service.onBind(null));
    return app;
  }

  /** Lets other threads and the main looper run until done (at most 15 seconds); the looper's clock stays. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
  }

  /** The phone's screen goes off or on: the device stops or starts being interactive at once, then says so by broadcast. */
  public static void turnScreen(boolean on) {
    shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(on);
    app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    ShadowLooper.idleMainLooper();
  }

  /** Starts the activity as Android does: created, started, resumed, focused. */
  public static <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent);
    STARTED.add(controller);
    T activity = controller.setup().get();
    activity.onWindowFocusChanged(true);
    ShadowLooper.idleMainLooper();
    return activity;
  }

  /**
   * Ends what a test left running, as leaving the app does: the screens it started are paused and stopped (their
   * timers stop) and the gadget stops listening (the native decoder is one per JVM).
   */
  public static void close() {
    for (int i = STARTED.size() - 1; i >= 0; i--) {
      try {
        STARTED.get(i).pause().stop();
      } catch (RuntimeException alreadyStopped) {
        // a screen that finished or went to the back is stopped already
      }
    }
    STARTED.clear();
    app().getGadgetManager().stopGadget();
  }

  /** Builds the activity that {@code from} started last; null when it started none. */
  @SuppressWarnings("unchecked")
  public static Activity next(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null) {
      intent = shadowOf(app()).getNextStartedActivity();
    }
    if (intent == null) {
      return null;
    }
    try {
      return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The visible texts of the screen, one a line. */
  public static String screen(Activity activity) {
    StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
    texts(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append("  ").append(view.getClass().getSimpleName()).append(": ")
          .append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts(group.getChildAt(i), out);
      }
    }
  }
}
