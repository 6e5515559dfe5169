/*
 * Adds background music to the base purchase-update screen: a BackgroundMusicHelper is created in
 * onCreate, receives each lifecycle and focus callback, and is released in onDestroy. The billing
 * helper is built with this activity, the application and the key stored in string resources.
 */
package net.syrevia.secretdiarylib.activity;

import android.os.Bundle;

import com.pixind.core.activity.SimpleInAppUpdatePurchasesActivity;
import com.pixind.core.inappbilling.InAppBillingHelper;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.music.BackgroundMusicHelper;

public class InAppUpdatePurchasesActivity extends SimpleInAppUpdatePurchasesActivity 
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
		// The helper is released before the base teardown, while onStart calls it only after the
		// base start.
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
	protected InAppBillingHelper createInAppBillingHelper() 
	{
		// The key comes from the RSA_KEY string resource.
		return new InAppBillingHelper(
												this, 
												(SecretDiaryApplication)getApplication(),
												this, 
												false, 
												getString(R.string.RSA_KEY));
	}	
	
}
