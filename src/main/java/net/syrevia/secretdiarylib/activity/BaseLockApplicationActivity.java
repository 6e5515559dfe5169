/*
 * Adds gadget lock handling to BaseActivity: while the activity is resumed and the application
 * reports a gadget, it registers itself as the gadget listener and runs the gadget manager in lock
 * mode. On pause it stops the gadget and removes the listener. Of the listener callbacks, only
 * applicationLockedByGadget acts, by locking the application.
 */
package net.syrevia.secretdiarylib.activity;

import android.os.Bundle;

import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.gadget.GadgetListener;
import net.syrevia.secretdiarylib.gadget.GadgetManager;

public abstract class BaseLockApplicationActivity extends BaseActivity
		implements GadgetListener {

	private SecretDiaryApplication application;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onResume and onPause, which both depend on it being set here first.
		application = (SecretDiaryApplication) getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (application.isGadget()) {
			application.getGadgetManager().setListener(this);
			application.getGadgetManager().startGadget(GadgetManager.MODE_LOCK);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (application.isGadget()) {
			// The gadget is stopped before the listener is cleared, so no callback arrives for a
			// paused activity.
			application.getGadgetManager().stopGadget();
			application.getGadgetManager().setListener(null);
		}
	}

	@Override
	public void receivingGadgetFrequence(final int frequence,
			final int selectedFrequency) {
	}

	@Override
	public void gadgetFrequenceCodeNotMatch(final int frequence,
			final int selectedFrequency) {
	}

	@Override
	public void applicationLockedByGadget() {
		application.lockApplication();
	}

	@Override
	public void applicationUnlockedByGadget() {
	}

	@Override
	public void clickedGadgetLockButton() {
	}

	@Override
	public void clickedGadgetUnlockButton() {
	}
}
