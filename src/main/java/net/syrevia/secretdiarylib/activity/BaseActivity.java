/*
 * Base for the app's plain activities: it ties a help-button delegate, a background helper and a
 * background-music helper to the activity lifecycle and relocks the app after it has been in the
 * background. When focus is lost, checkBackground asks the background helper whether the app went
 * to the background and, unless this is the unlock screen, sets a flag. The next onResume then
 * starts UnlockActivity on a cleared task and finishes this activity. The helpers are created in
 * onCreate and released and nulled in onDestroy, so nothing may use them afterwards.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pixind.core.helper.BackgroundHelper;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.SoundEffectManagerProvider;
import net.syrevia.secretdiarylib.delegate.HelpButtonDelegate;
import net.syrevia.secretdiarylib.delegate.HelpButtonProvider;
import net.syrevia.secretdiarylib.music.BackgroundMusicHelper;
import net.syrevia.secretdiarylib.music.SoundEffectManager;

public abstract class BaseActivity extends Activity implements
		SoundEffectManagerProvider, HelpButtonProvider, BackgroundHelper.Delegate {

	private HelpButtonDelegate mHelpButtonDelegate;

	private BackgroundHelper mBackgroundHelper;

	private BackgroundMusicHelper mBackgroundMusicHelper;

	/**
	 * Set by checkBackground and consumed, then cleared, by the next onResume, so each trip to the
	 * background triggers at most one lock.
	 */
	private boolean mLockOnResume = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHelpButtonDelegate = new HelpButtonDelegate(this);
		mBackgroundHelper = new BackgroundHelper(this, this);
		mBackgroundMusicHelper = new BackgroundMusicHelper(this);
	}

	@Override
	protected void onDestroy() {
		mHelpButtonDelegate.onDestroy();
		mHelpButtonDelegate = null;
		mBackgroundMusicHelper.onDestroy();
		mBackgroundMusicHelper = null;
		mBackgroundHelper.onDestroy();
		mBackgroundHelper = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The help delegate's onCreate runs from onStart, so it is repeated on every start and not
		// only at creation.
		mHelpButtonDelegate.onCreate();
		mBackgroundMusicHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mBackgroundMusicHelper.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBackgroundMusicHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLockOnResume) {
			lock();
			mLockOnResume = false;
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mBackgroundMusicHelper.onWindowFocusChanged(hasFocus);
		// The background check happens only when focus is lost, the moment the app may be leaving
		// the foreground.
		if (!hasFocus) {
			checkBackground();
		}
	}

	@Override
	public void screenOn() {
	}

	@Override
	public void screenOff() {
	}

	@Override
	public SoundEffectManager provideSoundEffectManager() {
		// Sound effects come from the single manager held by the application object, shared by all
		// activities.
		return ((SecretDiaryApplication) getApplicationContext())
				.getSoundEffectManager();
	}

	@Override
	public String getHelp() {
		return getString(R.string.help);
	}

	protected void pauseMusic() {
		mBackgroundMusicHelper.pauseMusic();
	}

	protected void resumeMusic() {
		mBackgroundMusicHelper.resumeMusic();
	}

	protected void checkBackground() {
		if (mBackgroundHelper.wentToBackground()
				&& !getClass().equals(UnlockActivity.class)) {
			mLockOnResume = true;
		}
	}

	protected void lock() {
		Intent intent = new Intent(this, UnlockActivity.class);
		// Clearing the task leaves the unlock screen as the only activity, so back cannot return
		// to the diary behind it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
