/*
 * Welcome screen where a tap anywhere opens PassCodeActivity for a result. When that returns
 * RESULT_OK, it starts AssistantSelectionActivity and finishes itself. Any other result leaves the
 * welcome screen up, so it can be tapped again.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class WelcomeActivity extends BaseActivity {

	/**
	 * Compared only within this activity's onActivityResult.
	 */
	public static final int SETPASSWORD_REQUEST_CODE = 1341;
    private View rootView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_welcome);
        rootView = findViewById(R.id.welcome_screen);
	    configGui();
	}

    @Override
    protected void onDestroy() {
        // Releases drawables held by the welcome layout before the activity goes away.
        BitmapUtils.getInstance().unbindDrawables(rootView);
        super.onDestroy();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SETPASSWORD_REQUEST_CODE && resultCode == RESULT_OK) {
			showAssistantSelectionActivity();
		}
	}
	
	private void configGui() {
		// The whole root view is the tap target, not a single button.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetPasswordActivity();
			}
		});
		
		TextView textViewTitle = (TextView) findViewById(R.id.welcome_message_title);
		// The cast requires the application context to be a SecretDiaryApplication.
		textViewTitle.setTypeface(((SecretDiaryApplication)getApplicationContext()).getFont1());
		
		TextView textViewMessage = (TextView)findViewById(R.id.welcome_message);
		textViewMessage.setTypeface(((SecretDiaryApplication)getApplicationContext()).getFont1());
	}

    private void showSetPasswordActivity() {
        Intent newIntent = new Intent(this, PassCodeActivity.class);
        // Opened without extras, unlike the reset path in UnlockActivity.
        startActivityForResult(
                newIntent,
                SETPASSWORD_REQUEST_CODE);
    }

    private void showAssistantSelectionActivity() {
        Intent newIntent = new Intent(this, AssistantSelectionActivity.class);
        startActivity(newIntent);
        // Finishing means Back from assistant selection does not return to the welcome screen.
        finish();
    }

}
