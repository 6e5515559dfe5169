/*
 * Collects a four-digit pass code from ten digit buttons and, depending on the mode, unlocks the
 * application, sets a first code, changes the existing code or resets it. onCreate picks the mode
 * from the resetCode extra and from whether a code is already set, and adjustGui wires the
 * buttons. Each digit press goes through incrementCounter, and the fourth digit calls
 * onCodeEntered. Setting, changing and resetting take two entries, with the first kept in
 * firstCode between presses. Once a code is stored, CloudSaveActivity is started, and its return
 * makes this activity finish with RESULT_OK.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class PassCodeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Boolean extra; when true the activity starts in reset mode whether or not a code is already
	 * set.
	 */
	public static final String RESET_CODE_KEY = "resetCode";

	// Request code used when starting CloudSaveActivity
	private static final int SAVE_TO_CLOUD_RC = 19400;

	/**
	 * unlock checks a single entry; setCode and resetCode ask for the code twice and compare the
	 * two; changeCode asks first for the old code and then for the new one.
	 */
	private enum InputMode {
		unlock, changeCode, setCode, resetCode
	}

	/**
	 * Chosen in onCreate; afterwards only the Change button alters it.
	 */
	private InputMode currentMode;

	private TextView title;

	/**
	 * First entry of a two-step mode; null means the next four digits are taken as the first
	 * entry, and it is set back to null when the pair fails.
	 */
	private String firstCode = null;
	/**
	 * Digits typed so far, built from the button labels; resetIndicators empties it.
	 */
	private String code = "";
	/**
	 * Digits in the current attempt; onCodeEntered runs only when it reaches exactly 4.
	 */
	private int counter;

	private SecretDiaryApplication application;

	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_code);
		rootView = findViewById(R.id.root_view);
		application = (SecretDiaryApplication) getApplicationContext();

		// Without extras the flag stays false, so the mode depends only on whether a code exists.
		boolean resetCode = false;
		if (getIntent().getExtras() != null) {
			resetCode = getIntent().getExtras().getBoolean(RESET_CODE_KEY,
					false);

		}

		if (resetCode) {
			currentMode = InputMode.resetCode;
		} else {
			currentMode = application.isCodeSetted() ? InputMode.unlock
					: InputMode.setCode;
		}

		adjustGui();
	}

	@Override
	protected void onDestroy() {
		BitmapUtils.getInstance().unbindDrawables(rootView);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the cloud save screen, including a cancel, ends this activity with
		// RESULT_OK, because the code calls have already run before that screen opens.
		if (requestCode == SAVE_TO_CLOUD_RC) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_code_0 || id == R.id.button_code_1
				|| id == R.id.button_code_2 || id == R.id.button_code_3
				|| id == R.id.button_code_4 || id == R.id.button_code_5
				|| id == R.id.button_code_6 || id == R.id.button_code_7
				|| id == R.id.button_code_8 || id == R.id.button_code_9) {

			// The counter is raised before the digit is appended, so after pressing 1, 2, 3, 4 the
			// fourth indicator is filled, code is "1234", and counter is 4.
			incrementCounter();

			String numberString = ((Button) v).getText().toString();

			code = code + numberString;

			if (counter == 4) {
				onCodeEntered();
			}

		} else if (id == R.id.button_change) {
			// Drops any partial entry so the old code is typed from scratch; the button hides, so
			// the switch to change mode can happen only once.
			resetIndicators();
			currentMode = InputMode.changeCode;
			v.setVisibility(View.GONE);
			title = ((TextView) findViewById(R.id.pass_code_title));
			title.setText(R.string.enter_old_code);
		} else if (id == R.id.button_cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Starts a fresh attempt: empties code, zeroes counter, and returns all four position
	 * indicators to the empty drawable.
	 */
	private void resetIndicators() {
		code = "";
		counter = 0;
		findViewById(R.id.code_pos_1).setBackgroundResource(
				R.drawable.passcode_pos);
		findViewById(R.id.code_pos_2).setBackgroundResource(
				R.drawable.passcode_pos);
		findViewById(R.id.code_pos_3).setBackgroundResource(
				R.drawable.passcode_pos);
		findViewById(R.id.code_pos_4).setBackgroundResource(
				R.drawable.passcode_pos);
	}

	private void adjustGui() {
		title = ((TextView) findViewById(R.id.pass_code_title));
		title.setTypeface(application.getFont1());

		Button change = ((Button) findViewById(R.id.button_change));
		change.setTypeface(application.getFont1());

		Button cancelBt = ((Button) findViewById(R.id.button_cancel));
		cancelBt.setTypeface(application.getFont1());

		// In setCode both Change and Cancel are hidden, so a first code must be entered;
		// changeCode never reaches this switch because only the Change button sets it.
		switch (currentMode) {
		case setCode:
			title.setText(R.string.enter_code);
			change.setVisibility(View.GONE);
			cancelBt.setVisibility(View.GONE);
			break;
		case unlock:
			title.setText(R.string.enter_code);
			change.setVisibility(View.VISIBLE);
			break;
		case resetCode:
			title.setText(R.string.enter_code);
			change.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
		counter = 0;

		((Button) findViewById(R.id.button_code_0)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_0)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_1)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_1)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_2)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_2)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_3)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_3)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_4)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_4)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_5)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_5)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_6)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_6)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_7)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_7)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_8)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_8)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_code_9)).setOnClickListener(this);
		((Button) findViewById(R.id.button_code_9)).setTypeface(application
				.getFont1());
		((Button) findViewById(R.id.button_change)).setOnClickListener(this);
		((Button) findViewById(R.id.button_cancel)).setOnClickListener(this);
	}

	/**
	 * Builds the view id name at runtime, so counter 2 fills code_pos_2; counts above 4 only raise
	 * the counter.
	 */
	private void incrementCounter() {
		++counter;
		if (counter > 0 && counter <= 4) {
			int id = getResources().getIdentifier("code_pos_" + counter, "id",
					getPackageName());
			ImageView img = (ImageView) findViewById(id);
			img.setBackgroundResource(R.drawable.passcode_pos_full);
		}
	}

	private void onCodeEntered() {
		switch (currentMode) {
		case unlock:
			// A wrong code shows a popup and clears the input for a retry, and the mode stays
			// unlock.
			if (application.unlock(code)) {
				setResult(RESULT_OK);
				finish();
			} else {
				showPopup(R.string.wrong_code);
				resetIndicators();
			}
			break;
		case changeCode:
			// In change mode the first entry is the old code; it stays in firstCode only if unlock
			// accepts it, so after a failure the next entry is again treated as the old code.
			if (firstCode == null) {

				firstCode = code;
				if (application.unlock(code)) {
					title.setText(R.string.new_code);
					resetIndicators();
				} else {
					showPopup(R.string.wrong_code);
					firstCode = null;
					resetIndicators();
				}

			} else {
				// The second entry becomes the new code and is stored together with the verified
				// old one, without being asked for twice.
				application.changeUnlockCode(firstCode, code);
				startSaveToCloudActivity();
			}
			break;
		case setCode:
			if (firstCode == null) {
				firstCode = code;
				title.setText(R.string.repeat_code);
				resetIndicators();
			} else {
				// Only a matching repeat goes on; a mismatch restarts the whole pair from the
				// first entry.
				if (code.equals(firstCode)) {
					application.unlock(code);
					startSaveToCloudActivity();
				} else {
					showPopup(R.string.code_missmatch);
					title.setText(R.string.enter_code);
					firstCode = null;
					resetIndicators();
				}
			}

			break;
		case resetCode:
			if (firstCode == null) {
				firstCode = code;
				title.setText(R.string.repeat_code);
				resetIndicators();
			} else {
				if (code.equals(firstCode)) {
					// Same double-entry check as setCode, but the confirmed code goes to
					// resetUnlockCode.
					application.resetUnlockCode(code);
					startSaveToCloudActivity();
				} else {
					showPopup(R.string.code_missmatch);
					title.setText(R.string.enter_code);
					firstCode = null;
					resetIndicators();
				}
			}
			break;
		default:
			break;
		}
	}

	private void startSaveToCloudActivity() {
		Intent intent = new Intent(this, CloudSaveActivity.class);
		// The result comes back through onActivityResult under SAVE_TO_CLOUD_RC.
		startActivityForResult(intent, SAVE_TO_CLOUD_RC);
	}

	/**
	 * Resolves the resource to text here, because PopupNotificationActivity reads both extras with
	 * getString. The popup is started without a request code, so its result is not observed.
	 */
	private void showPopup(final int resourceId) {
		Intent intent = new Intent(this, PopupNotificationActivity.class);
		intent.putExtra(PopupNotificationActivity.POPUP_TITLE,
				getString(R.string.info));
		intent.putExtra(PopupNotificationActivity.POPUP_TEXT,
				getString(resourceId));
		startActivity(intent);
	}

}
