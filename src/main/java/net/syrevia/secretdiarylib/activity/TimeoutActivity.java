/*
 * Shows a message passed in the intent, plays a circle-filling animation and closes itself with
 * RESULT_OK, either when a countdown ends or as soon as the screen is touched. The duration comes
 * from the intent in seconds and falls back to 60 when it is absent or zero. Both ways out set the
 * same result, so the caller cannot tell a timeout from a touch. onDestroy cancels the countdown
 * so it cannot fire after the screen is gone.
 */
package net.syrevia.secretdiarylib.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pixind.medialib.view.CircleFillingAnimationView;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class TimeoutActivity extends BaseLockApplicationActivity {

    /**
     * Used when the caller passes no duration or zero.
     */
    private static final int DEFAULT_DURATION = 60; //<-- Seconds

    public static final String TIMEOUT_TEXT_ID = "timeoutText";
    /**
     * Extra key for the duration in whole seconds; getInt yields 0 when the extra is missing,
     * which selects the default.
     */
    public static final String TIMEOUT_DURATION = "duration";

	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeout);
		initGui();
	}

	@Override
	protected void onDestroy() {
		// A touch can close the screen early, and cancelling here stops the pending onFinish from
		// calling finish again.
		timer.cancel();
		super.onDestroy();
	}
	
	private void initGui() {
		
		// getExtras is used without a null check, so the starting intent must carry extras.
		String message = getIntent().getExtras().getString(TIMEOUT_TEXT_ID);
        int duration = getIntent().getExtras().getInt(TIMEOUT_DURATION);

        //No duration. Assign default duration
        if(duration == 0)
            duration = DEFAULT_DURATION;
		
		//Message
		TextView text = (TextView) findViewById(R.id.notification_message);
		text.setTypeface(((SecretDiaryApplication) getApplication()).getFont1());
		text.setText(message);
		
		//Animation
		CircleFillingAnimationView animation = (CircleFillingAnimationView) findViewById(R.id.animation);
        // Gets the same duration number that the countdown uses.
        animation.setDuration(duration);

		//Touch Event
		ViewGroup main = (ViewGroup) findViewById(R.id.timeout);
		
		// Any touch, including the first down event, ends the screen with the same result as the
		// timeout.
		main.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setResult(RESULT_OK);
				finish();
				return false;
			}
		});
		
		//Timeout
		timer = new CountDownTimer(duration*1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				//Do nothing
			}
			
			@Override
			public void onFinish() {
				setResult(RESULT_OK);
				finish();
			}
		};
		timer.start();
		
		animation.start();
	}
}
