/*
 * Shows one message over an optional background and closes when its OK button is pressed. The
 * message is read as a string resource id from the "text" extra and the background as a resource
 * id from the "background" extra.
 */
package net.syrevia.secretdiarylib.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class CustomDialogActivity extends TransitionActivity {

    public static final String DIALOG_TEXT_ID = "text";
    public static final String DIALOG_BACKGROUND = "background";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the push-right transition is already set when the
        // superclass's onCreate runs.
        mTransition = Transition.pushRight;
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_passcode);
        
        // The intent must carry extras. A missing text id reads as 0, which getString cannot
        // resolve.
        int textResourceId = getIntent().getExtras().getInt(DIALOG_TEXT_ID);
        int backgroundResourceId = getIntent().getExtras().getInt(DIALOG_BACKGROUND);

        ViewGroup wrapper = (ViewGroup) findViewById(R.id.custom_dialog_wrapper);
        // A missing or zero background id keeps the background the layout defines.
        if(backgroundResourceId != 0) {
        	wrapper.setBackgroundResource(backgroundResourceId);
        }
        
        TextView text = (TextView) findViewById(R.id.custom_dialog_text);
        text.setText(getResources().getString(textResourceId));
        text.setTypeface(((SecretDiaryApplication) getApplication()).getFont1());

        ImageButton button = (ImageButton) findViewById(R.id.custom_dialog_ok_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                setTransition();
            }
        });
    }

}
