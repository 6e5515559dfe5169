/*
 * Shows a notice with one button, whose title and message arrive as ready-made strings in the
 * intent extras. It closes with RESULT_OK only through that button, because back presses are
 * ignored.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class PopupNotificationActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String POPUP_TEXT = "popupText";
	public static final String POPUP_TITLE = "popupTitle";
	/**
	 * Request code offered to callers that start this popup for a result.
	 */
	public static final int POPUP_NOTIFICATION_RC = 1007;

	private SecretDiaryApplication application;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_notification);
		application = (SecretDiaryApplication) getApplication();
		initGui();
	}

	// Back is ignored; the popup is closed only with its button
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initGui() {
		Typeface font = application
				.getFont(getResources().getInteger(
						R.integer.popup_notification_font));
		TextView textViewTitle = (TextView) findViewById(R.id.popup_title);
		textViewTitle.setTypeface(font);
		// Read with getString, so callers must pass resolved text, as PassCodeActivity does.
		// getExtras must be non-null, or this line throws.
		String titleText = getIntent().getExtras().getString(POPUP_TITLE);
		textViewTitle.setText(titleText);

		TextView textViewMessage = (TextView) findViewById(R.id.popup_message);
		textViewMessage.setTypeface(font);
		String messageText = getIntent().getExtras().getString(
				POPUP_TEXT);
		textViewMessage.setText(messageText);

		button = (Button) findViewById(R.id.popup_button);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares the view itself, so only the popup button closes the activity.
		if (v == button) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
