/*
 * Shows help text that arrives in the intent as HTML under HELP_EXTRA, in the app's second font
 * with tappable links, and a contact button that opens TicketActivity. On destroy, drawables under
 * the root view are unbound through BitmapUtils before the base teardown runs.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.delegate.HelpButtonDelegate;

public class HelpActivity extends BaseLockApplicationActivity implements View.OnClickListener {
	
	private Button btnContact;
	private View rootView;
	private SecretDiaryApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_help);
		rootView = findViewById(R.id.root_view);
		
		// Reads the application context as SecretDiaryApplication for its font.
		application = (SecretDiaryApplication)getApplicationContext();
		
		initGui();
	}
	
	@Override
	protected void onDestroy() {
		BitmapUtils.getInstance().unbindDrawables(rootView);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if (v==btnContact) {
			Intent intent = new Intent(this, TicketActivity.class);
			startActivity(intent);
		}
	}
	
	private void initGui() {

		TextView helpText = (TextView)findViewById(R.id.txt_help);
		helpText.setTypeface(application.getFont2());
		helpText.setText(Html.fromHtml(getIntent().getStringExtra(HelpButtonDelegate.HELP_EXTRA)));
		// LinkMovementMethod makes the links in the HTML text respond to taps.
		helpText.setMovementMethod(LinkMovementMethod.getInstance());
		
		btnContact = (Button)findViewById(R.id.btn_contact);
		btnContact.setOnClickListener(this);
	}
}
