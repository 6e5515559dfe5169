/*
 * Base screen that shows the curtain layout and plays one of three animation pairs, chosen by
 * mTransition, both when it opens and when Back closes it. Scale is used unless a subclass changes
 * mTransition before setTransition runs.
 */
package net.syrevia.secretdiarylib.activity;

import android.os.Bundle;

import net.syrevia.secretdiarylib.R;

public class TransitionActivity extends BaseActivity {
	
	private static final Transition DEFAULT_TRANSITION = Transition.scale;

	protected Transition mTransition = DEFAULT_TRANSITION;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curtain);
		setTransition();
	}

	/**
	 * overridePendingTransition applies to the start or finish that just happened, so it is called
	 * right after setContentView and right after super.onBackPressed.
	 */
	protected void setTransition() {
		switch (mTransition) {
			case pushRight :
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case pushUp :
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				break;
			case scale :
				overridePendingTransition(R.anim.scale_from_center, R.anim.scale_to_center);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes the activity first, and the following call replaces its exit animation
		// with the same pair.
		super.onBackPressed();
		setTransition();
	}
}
