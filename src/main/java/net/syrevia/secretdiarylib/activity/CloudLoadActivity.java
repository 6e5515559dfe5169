/*
 * Adds background music and onward navigation to the inherited cloud loading screen. Every
 * lifecycle and focus callback is forwarded to a BackgroundMusicHelper that is created in onCreate
 * and released in onDestroy. Whether or not the cloud configuration was updated, the inherited
 * in-app purchase update step runs next. A result for request code 1 then sends the user to
 * UnlockActivity if cloud settings were loaded, or to WelcomeActivity otherwise.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pixind.core.activity.SimpleCloudLoadActivity;

import net.syrevia.secretdiarylib.music.BackgroundMusicHelper;

public class CloudLoadActivity extends SimpleCloudLoadActivity implements View.OnClickListener {
	
	private BackgroundMusicHelper mBgMusicHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBgMusicHelper = new BackgroundMusicHelper(this);
    }

    @Override
    protected void onDestroy() {
        // The helper is released before the superclass tears down, and the reference is then
        // dropped.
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is handled here whatever the result code; every other request goes to the
        // superclass.
        if (requestCode == 1) {
            if (mCloudSettingsLoaded) {
                showUnlockActivity();
            }
            else {
                showConfigurationActivity();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected Class getInAppUpdatePurchasesActivityClass() {
        return InAppUpdatePurchasesActivity.class;
    }

    @Override
    public void configurationUpdatedFromCloud() {
        super.configurationUpdatedFromCloud();
        showUpdateInAppPurchasesActivity();
    }

    @Override
    public void configurationNotUpdatedFromCloud() {
        super.configurationNotUpdatedFromCloud();
        showUpdateInAppPurchasesActivity();
    }

    private void showConfigurationActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Because finish() follows, the loader leaves the back stack, so Back does not return to
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showUnlockActivity() {
        Intent appIntent = new Intent(this, UnlockActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(appIntent);
        finish();
    }

}
