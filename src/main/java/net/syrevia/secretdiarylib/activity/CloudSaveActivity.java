/*
 * Adds background music to the inherited cloud saving screen by forwarding lifecycle and
 * window-focus callbacks to a BackgroundMusicHelper. The helper is created after super.onCreate,
 * and it is released and nulled before super.onDestroy. It is started after super.onStart, while
 * stop and pause reach it before the matching superclass calls.
 */
package net.syrevia.secretdiarylib.activity;

import android.os.Bundle;

import com.pixind.core.activity.SimpleCloudSaveActivity;

import net.syrevia.secretdiarylib.music.BackgroundMusicHelper;

public class CloudSaveActivity extends SimpleCloudSaveActivity {
	
	private BackgroundMusicHelper mBgMusicHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBgMusicHelper = new BackgroundMusicHelper(this);
    }

    @Override
    protected void onDestroy() {
        mBgMusicHelper.onDestroy();
        mBgMusicHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	mBgMusicHelper.onWindowFocusChanged(hasFocus);
    }
}
