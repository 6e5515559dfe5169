/*
 * Shared lifecycle base for fragment activities: it owns a background music helper, a help button
 * delegate and a background detector, creates them in onCreate and releases and clears them in
 * onDestroy. Losing window focus after the app has gone to the background sets a flag, and the
 * next onResume replaces the whole task with the unlock screen.
 */
package net.syrevia.secretdiarylib.fragmentactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pixind.core.helper.BackgroundHelper;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.SoundEffectManagerProvider;
import net.syrevia.secretdiarylib.activity.UnlockActivity;
import net.syrevia.secretdiarylib.delegate.HelpButtonDelegate;
import net.syrevia.secretdiarylib.delegate.HelpButtonProvider;
import net.syrevia.secretdiarylib.music.BackgroundMusicHelper;
import net.syrevia.secretdiarylib.music.SoundEffectManager;

/**
 * Base fragment activity class for the application
 * It assigned HelpButtonDelegate to removing boilerplate code from child classes
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements SoundEffectManagerProvider, HelpButtonProvider, BackgroundHelper.Delegate {

    private BackgroundMusicHelper mBgMusicHelper;
    private BackgroundHelper mBackgroundHelper;
	private HelpButtonDelegate mHelpButtonDelegate;
	private boolean mLockOnResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mBgMusicHelper = new BackgroundMusicHelper( this );
		mHelpButtonDelegate = new HelpButtonDelegate(this);
        mBackgroundHelper = new BackgroundHelper(this, this);
	}

	@Override
	protected void onDestroy() {

        mBgMusicHelper.onDestroy();
        mBgMusicHelper = null;

		mHelpButtonDelegate.onDestroy();
		mHelpButtonDelegate = null;

        mBackgroundHelper.onDestroy();
        mBackgroundHelper = null;

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The help button is added in onStart rather than onCreate, so it is added again each time
		// the activity returns from being stopped.
		mHelpButtonDelegate.onCreate(); //Add Help Button
        mBgMusicHelper.onStart();
	}

    @Override
    protected void onStop() {
        mBgMusicHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mBgMusicHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
		// The flag is set in checkBackground and cleared only after lock() has started the unlock
		// screen and finished this activity.
		if (mLockOnResume) {
			lock();
			mLockOnResume = false;
		}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mBgMusicHelper.onWindowFocusChanged( hasFocus );
        if (!hasFocus)
        	checkBackground();
    }

    @Override
    public SoundEffectManager provideSoundEffectManager() {
        return ((SecretDiaryApplication)getApplicationContext()).getSoundEffectManager();
    }

	@Override
	public String getHelp() {
		return getString( R.string.help );
	}

	/**
	 * Empty implementations of the BackgroundHelper callbacks; subclasses may override them.
	 */
	@Override
	public void screenOn() {
	}

	@Override
	public void screenOff() {
	}

	protected void checkBackground() {
		// The comparison is on the exact class, so only UnlockActivity itself is exempt, which
		// keeps the unlock screen from relaunching itself.
		if (mBackgroundHelper.wentToBackground() && !getClass().equals(UnlockActivity.class)) {
			mLockOnResume = true;
		}
	}

	protected void lock() {
		Intent intent = new Intent(this, UnlockActivity.class);
		// NEW_TASK combined with CLEAR_TASK discards the existing task, so UnlockActivity becomes
		// its only activity and Back cannot return to the diary.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TASK |
						Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
