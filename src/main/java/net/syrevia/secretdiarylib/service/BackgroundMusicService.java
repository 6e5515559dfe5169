/*
 * Plays one raw audio resource on a loop at low volume for as long as the service lives, and lets
 * bound clients control it through the binder that onBind returns. onCreate builds the player.
 * playMusic, pauseMusic, stopMusic and resumeMusic move it between playing and paused, saving the
 * playback position on each pause so the next resume continues from it. The paused flag separates
 * an explicit pause from a stop: playMusic only resumes when the last call was not pauseMusic.
 * After destroyMusic or a player error the player is null, and the control methods no longer touch
 * it.
 */
package net.syrevia.secretdiarylib.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import net.syrevia.secretdiarylib.R;

public class BackgroundMusicService extends Service {
    private static final String LOG_TAG = "BackgroundMusicService";
    private MediaPlayer player;
    /**
     * Playback position in milliseconds, saved on pause or stop and sought to on resume.
     */
    private int currentPosition = 0;
    private final IBinder mBinder = new BackgroundMusicServiceBinder();
    /**
     * Set only by pauseMusic and cleared by stopMusic and resumeMusic, so playMusic stays silent
     * after an explicit pause until resumeMusic or stopMusic is called.
     */
    private boolean paused = false;

    //------------------------------------------------------------------------------------------------//
    //-- THIS IS THE BINDER FOR VIEW
    public class BackgroundMusicServiceBinder extends Binder {
        /**
         * Gives a bound client this service instance so it can call the control methods directly.
         */
        public BackgroundMusicService getService() {
            return BackgroundMusicService.this;
        }
    }
    //------------------------------------------------------------------------------------------------//

    @Override
    public void onCreate() {
        super.onCreate();
        player = MediaPlayer.create(this, R.raw.background_music);
        player.setLooping(true); // Set looping
        player.setVolume(0.05f, 0.05f);
        // On a playback error, onMusicError shows a toast and releases the player.
        player.setOnErrorListener(this::onMusicError);
    }

    @Override
    public void onDestroy() {
        destroyMusic();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent is not
        // read.
        return START_STICKY;
    }

    public void playMusic() {
        if (!paused) {
            resumeMusic();
        }
    }

    public void stopMusic() {
        paused = false;
        if (player != null) {
            player.pause();
            currentPosition = player.getCurrentPosition();
        }
    }

    public void pauseMusic() {
        Log.d(LOG_TAG, "Pause background music");
        paused = true;
        if (player != null) {
            player.pause();
            currentPosition = player.getCurrentPosition();
        }
    }

    public void resumeMusic() {
        Log.d(LOG_TAG, "Resume background music");
        paused = false;
        // The seek is skipped while already playing, so repeated calls do not jump back to the
        // saved position.
        if (player != null && !player.isPlaying()) {
            player.seekTo(currentPosition);
            player.start();
        }
    }

    public void destroyMusic() {
        Log.d(LOG_TAG, "Stop background music");
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            // Nulling the field makes every later control call skip the player.
            player = null;
        }
    }

    private boolean onMusicError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, "music player failed", Toast.LENGTH_SHORT).show();
        destroyMusic();
        // Returning false reports the error as not handled by this listener.
        return false;
    }

}
