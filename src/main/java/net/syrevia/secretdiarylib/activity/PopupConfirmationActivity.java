/*
 * Shows a two-button confirmation whose title and message arrive as string resource ids in int
 * extras, and returns RESULT_OK for accept or RESULT_CANCELED for cancel. The push-up transition
 * is chosen before the parent's onCreate, and each button calls setTransition right after finish.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class PopupConfirmationActivity extends TransitionActivity {

	/**
	 * These keys carry resource ids as ints, whereas the same key strings in
	 * PopupNotificationActivity carry ready-made text.
	 */
	public static final String POPUP_TEXT_ID = "popupText";
	public static final String POPUP_TITLE_ID = "popupTitle";

	private SecretDiaryApplication application;
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Chosen before the parent's onCreate runs, so the transition is set by the time that code
		// executes.
		mTransition = Transition.pushUp;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_confirmation);
		rootView = findViewById(R.id.root_view);
		application = (SecretDiaryApplication)getApplication();
		initGui();
	}

	@Override
	protected void onDestroy() {
		BitmapUtils.getInstance().unbindDrawables(rootView);
		super.onDestroy();
	}

	private void initGui() {
		// The font index comes from an integer resource, so each build can choose its own popup
		// font.
		Typeface font = application
				.getFont(getResources().getInteger(
						R.integer.popup_confirmation_font));
		TextView textViewTitle = (TextView) findViewById(R.id.popup_title);
		textViewTitle.setTypeface(font);
		// Callers must pass extras; a missing key yields 0, which getString cannot resolve to a
		// string.
		String titleText = getResources().getString(
				getIntent().getExtras().getInt(
						POPUP_TITLE_ID));
		textViewTitle.setText(titleText);

		TextView textViewMessage = (TextView) findViewById(R.id.popup_message);
		textViewMessage.setTypeface(font);
		String messageText = getResources()
				.getString(
						getIntent().getExtras().getInt(
								POPUP_TEXT_ID));
		textViewMessage.setText(messageText);

		ImageButton okButton = (ImageButton) findViewById(R.id.accept);
		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
				setTransition();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				setTransition();
			}
		});
	}
}
