/*
 * Install screen with background music kept in step with the lifecycle through
 * BackgroundMusicHelper. Its two exits, cloud load and application setup, each start the next
 * activity as a new task with CLEAR_TOP and then finish this one.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pixind.core.activity.BaseInstallActivity;

import net.syrevia.secretdiarylib.music.BackgroundMusicHelper;

public class InstallActivity extends BaseInstallActivity
{
	private BackgroundMusicHelper mBgMusicHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mBgMusicHelper = new BackgroundMusicHelper(this);
	}
	
	protected void onDestroy() 
	{
		// The helper is released and its reference cleared before the base teardown.
		mBgMusicHelper.onDestroy();
		mBgMusicHelper = null;
		
		super.onDestroy();
	}
	
	protected void onStart() 
	{
		super.onStart();
		mBgMusicHelper.onStart();
	}
		
	protected void onStop() 
	{
		mBgMusicHelper.onStop();
		
		super.onStop();
	}
		
	protected void onPause() 
	{
		mBgMusicHelper.onPause();
		super.onPause();
	}
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		mBgMusicHelper.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void showCloudLoadActivity() 
	{
		Intent intent = new Intent(this, CloudLoadActivity.class);
		// NEW_TASK with CLEAR_TOP starts the cloud load screen fresh, and finish removes the
		// install screen so it is not returned to.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		// close this activity
		finish();
		
	}

	@Override
	protected void setupApplication() 
	{
		// start to use application
		Intent intent = new Intent(this, WelcomeActivity.class);
		// Same launch flags as the cloud path, leading to the welcome screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		// close this activity
		finish();
	}

}
