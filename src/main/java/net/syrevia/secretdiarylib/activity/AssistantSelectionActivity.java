/*
 * Lets the user pick an assistant from a parallax pager and then opens the post editor. onCreate
 * sets up the title, the premium-code button and the optional snow animation. The pager and its
 * adapter are built only on the first window-focus gain, so pagerAdapter and viewPager stay null
 * until then. Coming back from the premium code screen refreshes the pager and the button's
 * visibility, and back sends the user to the unlock screen. onDestroy clears the application's
 * assistant-choosing flag and date and releases the view tree's drawables.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.andraskindler.parallaxviewpager.ParallaxViewPager;
import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.adapter.AssistantSelectionViewPagerAdapter;
import net.syrevia.secretdiarylib.fragmentactivity.BaseLockApplicationFragmentActivity;
import net.syrevia.secretdiarylib.view.SnowFallenView;

public class AssistantSelectionActivity extends BaseLockApplicationFragmentActivity {

	/**
	 * Passed to startActivityForResult when opening the premium code screen and matched in
	 * onActivityResult to know the result came from there.
	 */
	public static final int PREMIUM_CODE_ACTIVITY_REQUEST_CODE = 7408;

	private View rootView;

	/**
	 * True from onCreate until the first focus gain builds the pager, so loadResources runs once
	 * per activity instance.
	 */
	private boolean mFirstTime;

	private SecretDiaryApplication application;

	private ParallaxViewPager viewPager;

	private AssistantSelectionViewPagerAdapter pagerAdapter;

	private TextView title;

	private Button premiumCodeButton;

	private SnowFallenView snowFallenView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assistant_selection_slider);
		rootView = findViewById(R.id.root_view);

		application = (SecretDiaryApplication) getApplication();

		initGui();

		mFirstTime = true;
	}

	@Override
	protected void onDestroy() {
		unloadResources();
		// Drawables under the root view are released through the shared BitmapUtils instance
		// before the activity is torn down.
		BitmapUtils.getInstance().unbindDrawables(rootView);
		application.setChoosingAssistant(false);
		application.setChoosingAssistantDate(null);

		// The snow view is only looked up when the application enabled the animation at creation,
		// so the field can still be null here.
		if (snowFallenView != null) {
			snowFallenView.stopSnowing();
		}
		if (title != null) {
			title.setBackground(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The premium button's visibility is recomputed on every resume, not only once at
		// creation.
		checkButtonsStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only the first focus gain builds the pager; later focus changes leave it untouched.
		if (hasFocus && mFirstTime) {
			loadResources();
			mFirstTime = false;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PREMIUM_CODE_ACTIVITY_REQUEST_CODE:
				// The premium code screen can change what the pager shows, so it is refreshed
				// whatever result code comes back; a pager not built yet is built from the new state.
				if (pagerAdapter != null) {
					pagerAdapter.notifyDataSetChanged();
					viewPager.invalidate();
				}
				checkButtonsStatus();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not return to the previous screen: it opens the unlock activity and finishes
		// this one.
		final Intent intent = new Intent(this, UnlockActivity.class);
		startActivity(intent);
		finish();
	}

	private void loadResources() {
		buildAssistantsList();
	}

	private void buildAssistantsList() {
		pagerAdapter = new AssistantSelectionViewPagerAdapter(application,
				getSupportFragmentManager());
		// Tapping any assistant page leads to the same action, opening the post editor.
		pagerAdapter.setOnClickAssistantListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				showEditor();
			}
		});

		viewPager = (ParallaxViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setBackgroundResource(R.drawable.parallax_background);
		viewPager.setOverlapPercentage(0.99f);
		viewPager.invalidateParallaxParameters();
	}

	private void unloadResources() {
	}

	private void initGui() {
		title = (TextView) findViewById(R.id.assistant_selector_title);
		title.setTypeface(application.getFont1());

		premiumCodeButton = (Button) findViewById(R.id.premium_code);
		premiumCodeButton.setTypeface(application.getFont2());
		premiumCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				clickPremiumCodeButton();
			}
		});

		// When the animation option is off, the snow view is never touched and snowFallenView
		// stays null.
		if (application.isAssistantSelectionSnowFallenAnimation()) {
			snowFallenView = (SnowFallenView) rootView
					.findViewById(R.id.snow_fallen);
			snowFallenView.setVisibility(View.VISIBLE);
			snowFallenView.startSnowing();
		}
	}

	/**
	 * Go to activity to edit/write the new post
	 */
	private void showEditor() {
		Intent intent = new Intent(this, PostEditorActivity.class);
		// The editor is started in a new task and this screen is finished, so leaving the editor
		// does not come back to the selection.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		finish();
	}

	private void checkButtonsStatus() {
		// The button is shown only while the application reports an active premium code; otherwise
		// it takes no layout space.
		if (application.isPremiumCodeActive()) {
			premiumCodeButton.setVisibility(View.VISIBLE);
		} else {
			premiumCodeButton.setVisibility(View.GONE);
		}
	}

	private void clickPremiumCodeButton() {
		Intent intent = new Intent(this, PremiumCodeActivity.class);
		// The premium code screen is kept out of the recent-apps list, and its result returns to
		// onActivityResult under PREMIUM_CODE_ACTIVITY_REQUEST_CODE.
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(intent, PREMIUM_CODE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public String getHelp() {
		// Screen-specific help text replaces the generic one from the base class.
		return getString(R.string.assistantSelectionHelp);
	}
}
