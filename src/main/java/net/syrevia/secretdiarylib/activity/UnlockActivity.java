/*
 * Lock screen that leads to the assistant selection screen once the user is verified. The unlock
 * button opens PassCodeActivity for a result, and a long press on the heart opens it in reset
 * mode. A RESULT_OK from either unlocks. When the application runs in gadget mode, the gadget
 * manager listens in unlock mode while this screen is resumed, and its unlock signal also unlocks.
 * Unlocking stops the gadget, starts AssistantSelectionActivity and finishes this screen.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.gadget.GadgetListener;
import net.syrevia.secretdiarylib.gadget.GadgetManager;

public class UnlockActivity extends BaseActivity implements GadgetListener,
		View.OnClickListener, View.OnLongClickListener {

	/**
	 * Both the normal and the reset passcode paths use this code, so onActivityResult treats their
	 * OK results alike.
	 */
	public static final int PASSCODE_ACTIVITY_REQUEST_CODE = 1341;
	private ImageButton unlockButton;
	private ImageView heartButton;
	private SecretDiaryApplication application;
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		rootView = findViewById(R.id.root_view);
		application = (SecretDiaryApplication) getApplication();

		configControls();
	}

	@Override
	protected void onDestroy() {
		// Releases drawables across the whole layout, then clears both button backgrounds and the
		// root reference.
		BitmapUtils.getInstance().unbindDrawables(rootView);
		if(unlockButton != null) {
			unlockButton.setBackground(null);
		}
		if(heartButton != null) {
			heartButton.setBackground(null);
		}
		rootView = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is set before the gadget starts, so its first event is delivered here;
		// stopped again in onPause.
		if (application.isGadget()) {
			application.getGadgetManager().setListener(this);
			application.getGadgetManager().startGadget(GadgetManager.MODE_UNLOCK);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the gadget before detaching the listener, mirroring onResume.
		if (application.isGadget()) {
			application.getGadgetManager().stopGadget();
			application.getGadgetManager().setListener(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PASSCODE_ACTIVITY_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			doUnlock();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean consumed = false;
		// Only the heart consumes a long press, because the unlock button only has a click
		// listener.
		if (v == heartButton) {
			clickHeartButton();
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onClick(View v) {
		if (v == unlockButton) {
			clickUnlockButton();
		}
	}

	@Override
	public String getHelp() {
		return getString(R.string.unlockHelp);
	}

	/**
	 * Of the gadget callbacks, only the unlock signal acts on this screen.
	 */
	@Override
	public void applicationLockedByGadget() {
	}

	@Override
	public void applicationUnlockedByGadget() {
		doUnlock();
	}

	@Override
	public void receivingGadgetFrequence(int receivedCode, int storedCode) {
	}

	@Override
	public void gadgetFrequenceCodeNotMatch(int receivedCode, int storedCode) {
	}

	@Override
	public void clickedGadgetLockButton() {
	}

	@Override
	public void clickedGadgetUnlockButton() {
	}

	private void configControls() {
		unlockButton = (ImageButton) findViewById(R.id.unlock_button);
		unlockButton.setOnClickListener(this);

		heartButton = (ImageView) findViewById(R.id.heart_button);
		heartButton.setOnLongClickListener(this);
	}

	private void doUnlock() {
		// The gadget is stopped before leaving, then this screen finishes so Back from the next
		// screen does not return to the lock.
		application.getGadgetManager().stopGadget();
		Intent newIntent = new Intent(this, AssistantSelectionActivity.class);
		startActivity(newIntent);
		finish();
	}

	private void clickUnlockButton() {
		// Stopped before the passcode screen opens; onResume starts it again if the user comes
		// back here.
		application.getGadgetManager().stopGadget();
		Intent newIntent = new Intent(this, PassCodeActivity.class);
		startActivityForResult(newIntent, PASSCODE_ACTIVITY_REQUEST_CODE);
	}

	private void clickHeartButton() {
		application.getGadgetManager().stopGadget();
		Intent newIntent = new Intent(this, PassCodeActivity.class);
		// The flag opens PassCodeActivity in reset mode, and its OK result still unlocks here.
		newIntent.putExtra(PassCodeActivity.RESET_CODE_KEY, true);
		startActivityForResult(newIntent, PASSCODE_ACTIVITY_REQUEST_CODE);
	}

}
