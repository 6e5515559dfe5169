package net.syrevia.secretdiarylib.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.pixind.core.utils.TaskUtils;

import java.lang.ref.WeakReference;

import net.syrevia.secretdiarylib.service.BackgroundMusicService;

/**
 * Binds to BackgroundMusicService from the activity's focus until it is destroyed or the app goes
 * to the background. Music starts on the first connection after the app was in background. The
 * activity is held weakly so this helper does not keep it alive.
 */
public class BackgroundMusicHelper {

	private static final String LOG_TAG = "BackgroundMusicHelper";

	private boolean isBound = false;
	private BackgroundMusicService musicService;
	private ServiceConnection mServiceConnection;
	private WeakReference<Activity> activityReference;
	/**
	 * Starts true so that the first connection starts the music.
	 */
	private boolean isBackground = true; 

	public BackgroundMusicHelper(Activity activity) {
		this.activityReference = new WeakReference<Activity>(activity);
		createServiceConnection();
	}

	public void onDestroy() {
		doUnbindService();
		mServiceConnection = null;
	}

	public void onStart() {
		Activity activity = activityReference.get(); 
		Log.d(LOG_TAG, String.format("On start %s", activity));
	}

	public void onStop() {
		Activity activity = activityReference.get(); 
		Log.d(LOG_TAG, String.format("On stop %s", activity));
		checkBackground();
	}

	public void onPause() {
		Activity activity = activityReference.get(); 
		Log.d(LOG_TAG, String.format("On pause %s", activity));
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Activity activity = activityReference.get(); 
		Log.d(LOG_TAG, String.format("On windows focus changed %b %s", hasFocus, activity));
		// turns on service if in foreground 
		if (hasFocus) {
			// Binds again on every focus gain; onServiceConnected decides whether to play.
			doBindService();
		} else {
			checkBackground();
		}
	}

	// verifies if application is in background
	private void checkBackground() {
		Activity activity = activityReference.get();
		if (activity != null) {
			// Music stops and the service is unbound only when the whole task left the foreground.
			// Moving between the app's own activities keeps the binding, so the service and its
			// player live on; onDestroy unbinds.
			if (TaskUtils.getInstance().wentToBackground(activity)) {
				if (musicService != null)
					musicService.stopMusic();
				isBackground = true;
				doUnbindService();
			}
		}
	}

	public void doBindService() {
		Activity activity = activityReference.get(); 
		if (activity != null) {
			// isBound keeps doUnbindService from unbinding a connection that was never bound;
			// unbindService throws IllegalArgumentException for that.
			isBound = true;
			activity.bindService(new Intent(activity, BackgroundMusicService.class),
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void doUnbindService() {
		Activity activity = activityReference.get();
		if (activity != null && isBound) {
			activity.unbindService(mServiceConnection);
			isBound = false;
		}
	}

	public void pauseMusic() {
		if (musicService != null) {
			musicService.pauseMusic();
		}
	}

	public void resumeMusic() {
		if (musicService != null) {
			musicService.resumeMusic();
		}
	}

	public BackgroundMusicService getMusicService() {
		return musicService;
	}

	// create connection to service. it is use by doBindService
	private void createServiceConnection() {

		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(LOG_TAG, "Background Music Service connected");
				musicService = ((BackgroundMusicService.BackgroundMusicServiceBinder) service).getService();
				// Plays only on the background-to-foreground change. Reconnecting while already in
				// foreground leaves playback alone.
				if (isBackground) {
					Log.d(LOG_TAG, "Application is going to foreground");
					isBackground = false;
					musicService.playMusic();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(LOG_TAG, "Background Music Service disconnected");
				// Called only when the connection is lost, not on unbindService, so musicService
				// stays set after a normal unbind.
				musicService = null;
			}
		};

	}
	
}
