/*
 * Walks the app's first screens as a user would. It prepares the host, starts the manifest's
 * launcher activity, ends the intro video, then follows each activity the previous one started.
 * Each screen's visible texts go to standard output, and a 320 by 470 drawing of it goes to
 * target/screens/N.png.
 */
package net.syrevia.secretdiary.frozen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android does (the manifest's Application, then its launcher), ends the intro video
 * and follows the first-run screens, printing each and saving it as target/screens/N.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    SecretDiaryApplication app = Host.prepare();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked")
    Activity screen = Host.start((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
    show(screen, 1);
    VideoView video = screen.findViewById(R.id.videoview);
    // Calls the completion listener directly so the intro ends without waiting for playback.
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    // Host.next runs before the n check, so the loop ends after screen 4 or when a screen started
    // nothing; at n = 5 a fifth screen is still started but not shown.
    for (int n = 2; (screen = Host.next(screen)) != null && n < 5; n++) {
      show(screen, n);
    }
  }

  private static void show(Activity activity, int n) throws Exception {
    System.out.println(Host.screen(activity));
    View root = activity.getWindow().getDecorView();
    // A view that is never measured and laid out has zero size and would draw nothing, so the
    // whole window is fixed at exactly 320 by 470.
    root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 320, 470);
    Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    // With the class's NATIVE graphics mode the canvas produces real pixels to save.
    root.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    // An existing directory is fine; the result of mkdirs is not checked.
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, n + ".png"))) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
