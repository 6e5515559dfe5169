/*
 * Plays a video from the app's own resources. When it finishes, it opens UnlockActivity if setup
 * is complete or InstallActivity otherwise, then closes itself.
 */
package net.syrevia.secretdiary.frozen.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import net.syrevia.secretdiary.frozen.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.activity.BaseActivity;
import net.syrevia.secretdiarylib.activity.InstallActivity;
import net.syrevia.secretdiarylib.activity.UnlockActivity;

public class SplashScreenActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {

  private SecretDiaryApplication application;
  private VideoView videoView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video);

    application = (SecretDiaryApplication) getApplication();

    videoView = (VideoView) findViewById(R.id.videoview);
    videoView.setOnCompletionListener(this);
    // An android.resource URI pointing into this app's own package.
    Uri video = Uri.parse("android.resource://" + getPackageName() + "/2131034114");
    videoView.setVideoURI(video);
    videoView.start();
  }

  public void onCompletion(MediaPlayer mp) {
    showNextActivity();
  }

  private void showNextActivity() {
    // Setup state comes from the application object, read only once playback completes.
    if (application.isSetupComplete()) {
      Intent intent = new Intent(this, UnlockActivity.class);
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, InstallActivity.class);
      startActivity(intent);
    }
    // Removes the splash from the back stack, so Back from the next screen does not replay the
    // video.
    finish();
  }

}
