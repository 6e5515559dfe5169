/*
 * Plays a three-step splash animation and then opens either the unlock or the install screen,
 * depending on whether setup is complete. Six assistant images are added to a centered layout in
 * onCreate, but their sizes and offsets are set only once the window first gains focus, scaled
 * from a 1200-pixel-wide design to the real screen width. Step 1 grows all images together from
 * one shared start point over 3 s, step 2 moves them one after another to their final places in
 * 1.2 s each, and step 3 fades in the logo. The step field decides how the shared animator
 * callbacks react, and onDestroy strips listeners before cancelling so no step starts after the
 * screen is gone.
 */
package net.syrevia.secretdiarylib.activity;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pixind.medialib.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class SplashScreenActivity extends BaseActivity implements ValueAnimator.AnimatorUpdateListener,
		Animator.AnimatorListener, Animation.AnimationListener {

	private static final String LOG_TAG = "SplashScreenActivity";

	/**
	 * Width in pixels of the layout the coordinates in initAnimation were designed for; each
	 * coordinate is multiplied by screen width / 1200.
	 */
	private final static int DESIGNED_WIDTH = 1200;
	private Animation alphaLogoAnimation = null;
	private ViewGroup assistantsViewGroup = null;
	private ImageView logoImage = null;
	private ImageView titleImage = null;

	private SecretDiaryApplication application;
	/**
	 * The index of a name is also the index of its image, proxy and animators, and the name is the
	 * key into every position and factor map.
	 */
	String[] assistants = null;
	private ImageView[] assistantImage;
	private AssistantAnimationProxy[] assistantAnimationProxy;

	/**
	 * 0 before the animation starts, then 1, 2 or 3 as each step begins; onWindowFocusChanged and
	 * both sets of animation callbacks branch on it.
	 */
	private int step = 0;

	private int step0Width;
	private int step0Height;
	private Map<String, Point> step0Positions;
	/**
	 * Per-assistant size multipliers applied to both the step 0 and the step 1 size, so step 1
	 * scales each image up without changing its shape.
	 */
	private Map<String, Float> step1Factors;

	private int step1Width;
	private int step1Height;
	private Map<String, Point> step1Positions;
	/**
	 * Multipliers for the final step 2 size only; step 2 starts from the step 1 size times
	 * step1Factors.
	 */
	private Map<String, Float> step2Factors;
	private ValueAnimator[] step1Anim;
	/**
	 * Collects step 1 animators as they end; when it holds one per assistant, step 2 starts.
	 */
	private List<Animator> step1Finished = new ArrayList<Animator>();

	private int step2Width;
	private int step2Height;
	private Map<String, Point> step2Positions;
	private ValueAnimator[] step2Anim;

	private View rootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		rootView = findViewById (R.id.splash_screen);
		application = (SecretDiaryApplication) getApplication();
		// Init GUI
		initGui();
		// initAnimation must be called after window focus change!
	}

	@Override
	protected void onDestroy() {

		Log.d(LOG_TAG, "Splash screen destroyed");
		
		freeAssistantsImages();
		
		int i;
		
		if(step1Anim != null)
			for(i = 0; i < step1Anim.length; i++)
				if(step1Anim[i] != null) {
					// A cancel calls onAnimationEnd, which would start the next step: listeners go first.
					step1Anim[i].removeAllListeners();
					step1Anim[i].cancel();
				}
		
		if(step2Anim != null)
			for(i = 0; i < step2Anim.length; i++)
				if(step2Anim[i] != null) {
					step2Anim[i].removeAllListeners();
					step2Anim[i].cancel();
				}
		
		if(alphaLogoAnimation != null) {
			// Without the listener, the logo animation's end can no longer call showNextActivity
			// on a destroyed screen.
			alphaLogoAnimation.setAnimationListener(null);
			alphaLogoAnimation = null;
		}
		
		if(titleImage != null) {
			BitmapUtils.getInstance().recycleImageViewBitmap(titleImage);
			titleImage.setImageDrawable(null);
			titleImage = null;
		}
		
		if(logoImage!= null) {
		
			BitmapUtils.getInstance().recycleImageViewBitmap(logoImage);
			logoImage.setImageDrawable(null);
			logoImage = null;
		}
		
		BitmapUtils.getInstance().unbindDrawables(rootView);
		
		application = null;
		
		rootView = null;
		
		
		super.onDestroy();
			
	}

	/**
	 * We have to delay the animation until the view hierarchy has been created.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The step == 0 check makes this run once: later focus changes find step at 1 or more and
		// do nothing.
		if (hasFocus && step == 0) {
			initAnimation();
			playAnimation();
		}
	}

	/**
	 * Initialize GUI
	 */
	private void initGui() {
		
		titleImage = ((ImageView) findViewById(R.id.title));
		logoImage = ((ImageView) findViewById(R.id.logo));
		
		assistantsViewGroup = (ViewGroup) findViewById(R.id.assistants);
		titleImage.setImageResource(R.drawable.splash_title);
		// The logo stays hidden until the step 3 alpha animation starts and onAnimationStart makes
		// it visible.
		logoImage.setVisibility(View.GONE);
		logoImage.setImageResource(R.drawable.splash_logo);
		
		loadAssistantsImages();
		
	}

	private void loadAssistantsImages() {
		assistants = new String[] { "aurora", "rapunzel", "ariel", "cinderella", "snowwhite", "belle" };
		assistantImage = new ImageView[assistants.length];
		for (int i = 0; i < assistants.length; i++) {
			String resourceName = String.format("splash_%s", assistants[i]);
			// Each drawable is looked up by name, for example splash_belle for "belle";
			// getIdentifier returns 0 when no such drawable exists.
			int resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
			ImageView imgView = new ImageView(this);
			imgView.setImageResource(resourceId);
			assistantImage[i] = imgView;
			// Added with default layout params here; initAssistants replaces them once the window
			// has focus.
			assistantsViewGroup.addView(imgView);
		}
	}
	
	private void freeAssistantsImages()
	{
		for(int i=0; i < assistantImage.length; i++)
		{
			BitmapUtils.getInstance().recycleImageViewBitmap(assistantImage[i]);
			assistantImage[i] = null;
		}
	}

	private void playAnimation() {
		// 1. Assistants animation
		animationStep1();
	}

	private void initAnimation() {
		// Get actual screen width - calculate factor to match design
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// For a 720-pixel-wide screen the factor is 0.6, so the step 0 size 68 x 84 becomes 40 x
		// 50 and the shared start offset (80, -310) becomes (48, -186).
		float factor = size.x / (float) DESIGNED_WIDTH;
		// Define animation steps.

		// Step 0 - initialization
		step0Width = (int) (68 * factor);
		step0Height = (int) (84 * factor);
		step0Positions = new HashMap<String, Point>();
		// all assistants start from the same position
		step0Positions.put("cinderella", new Point((int) (80 * factor), (int) (-310 * factor)));
		step0Positions.put("aurora", new Point((int) (80 * factor), (int) (-310 * factor)));
		step0Positions.put("rapunzel", new Point((int) (80 * factor), (int) (-310 * factor)));
		step0Positions.put("ariel", new Point((int) (80 * factor), (int) (-310 * factor)));
		step0Positions.put("snowwhite", new Point((int) (80 * factor), (int) (-310 * factor)));
		step0Positions.put("belle", new Point((int) (80 * factor), (int) (-310 * factor)));

		// step 1 -> initial fall position
		step1Width = (int) (340 * factor);
		step1Height = (int) (425 * factor);
		step1Positions = new HashMap<String, Point>();
		// Positions are translation offsets from the parent's center, because every image is laid
		// out with CENTER_IN_PARENT.
		step1Positions.put("cinderella", new Point((int) (-20 * factor), (int) (-300 * factor)));
		step1Positions.put("aurora", new Point((int) (20 * factor), (int) (-260 * factor)));
		step1Positions.put("rapunzel", new Point((int) (80 * factor), (int) (-280 * factor)));
		step1Positions.put("ariel", new Point((int) (180 * factor), (int) (-290 * factor)));
		step1Positions.put("snowwhite", new Point((int) (250 * factor), (int) (-300 * factor)));
		step1Positions.put("belle", new Point((int) (100 * factor), (int) (-310 * factor)));

		step1Factors = new HashMap<String, Float>();
		step1Factors.put("cinderella", 1.0f);
		step1Factors.put("aurora", 1.0f);
		step1Factors.put("rapunzel", 0.7f);
		step1Factors.put("ariel", 0.7f);
		step1Factors.put("snowwhite", 1.0f);
		step1Factors.put("belle", 1.3f);

		// Animate to the final set of property values. Step 2
		step2Width = (int) (680 * factor);
		step2Height = (int) (850 * factor);
		step2Positions = new HashMap<String, Point>();
		step2Positions.put("cinderella", new Point((int) (-250 * factor), 0));
		step2Positions.put("aurora", new Point((int) (-100 * factor), (int) (-200 * factor)));
		step2Positions.put("rapunzel", new Point((int) (0 * factor), (int) (-150 * factor)));
		step2Positions.put("ariel", new Point((int) (100 * factor), 0));
		step2Positions.put("snowwhite", new Point((int) (200 * factor), (int) (100 * factor)));
		step2Positions.put("belle", new Point((int) (-100 * factor), (int) (150 * factor)));

		step2Factors = new HashMap<String, Float>();
		step2Factors.put("cinderella", 1.0f);
		step2Factors.put("aurora", 1.0f);
		step2Factors.put("rapunzel", 1.0f);
		step2Factors.put("ariel", 1.0f);
		step2Factors.put("snowwhite", 1.0f);
		step2Factors.put("belle", 1.2f);

		// Uses step1Factors so each starting size matches the first value of its step 1 animator;
		// changing one without the other would make the images jump when step 1 starts.
		initAssistants(step0Width, step0Height, step0Positions, step1Factors);

		assistantAnimationProxy = new AssistantAnimationProxy[assistants.length];
		for (int i = 0; i < assistants.length; i++) {
			// The proxies are what onAnimationUpdate writes through.
			assistantAnimationProxy[i] = new AssistantAnimationProxy(assistantImage[i]);
		}
	}

	/**
	 * Gives every image new centered layout params of factor times width by factor times height,
	 * truncated to int, then sets its translation from margins; both maps must contain every
	 * assistant name.
	 */
	private void initAssistants(int width, int height, Map<String, Point> margins, Map<String, Float> factors) {
		for (int i = 0; i < assistants.length; i++) {

			// Set layout params
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
					(int) (factors.get(assistants[i]) * width), (int) (factors.get(assistants[i]) * height)));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			assistantImage[i].setLayoutParams(layoutParams);

			// Set screen position
			assistantImage[i].setTranslationX(margins.get(assistants[i]).x);
			assistantImage[i].setTranslationY(margins.get(assistants[i]).y);
		}
	}

	private void animationStep1() {

		step = 1;

		step1Anim = new ValueAnimator[assistants.length];

		for (int i = 0; i < assistants.length; i++) {
			step1Anim[i] = prepareStep1Animation(i);
		}

		for (int i = 0; i < assistants.length; i++) {
			// All six start together with the same 3 s duration; onAnimationEnd waits until each
			// of them has ended before step 2.
			step1Anim[i].start();
		}
	}

	private void animationStep2() {

		step = 2;

		step2Anim = new ValueAnimator[assistants.length];

		for (int i = 0; i < assistants.length; i++) {
			step2Anim[i] = prepareStep2Animation(i);
		}

		// Only the last animator starts here; onAnimationEnd starts the one before it each time
		// one ends, so the images move one by one from the last name to the first, about 6 x 1.2 =
		// 7.2 s in all.
		step2Anim[assistants.length - 1].start();
	}

	private void animationStep3() {

		step = 3;

		// A view animation loaded from XML rather than a property animator, so its callbacks go to
		// the Animation listener overloads.
		alphaLogoAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_screen_alpha_logo);
		alphaLogoAnimation.setAnimationListener(this);
		logoImage.startAnimation(alphaLogoAnimation);
	}

	private ValueAnimator prepareStep1Animation(int position) {
		String assistant = assistants[position];

		// Width and height run from the step 0 size to the step 1 size, both times the same
		// step1Factors entry; with factor 0.6, belle's width goes from 52 to 265.
		PropertyValuesHolder widthHolder = PropertyValuesHolder.ofInt("width", (int) (step0Width
				* step1Factors.get(assistant)), (int) (step1Width * step1Factors.get(assistant)));
		PropertyValuesHolder heightHolder = PropertyValuesHolder.ofInt("height", (int) (step0Height
				* step1Factors.get(assistant)), (int) (step1Height * step1Factors.get(assistant)));

		PropertyValuesHolder translationXHolder = PropertyValuesHolder.ofFloat("translationX",
				step0Positions.get(assistant).x, step1Positions.get(assistant).x);
		PropertyValuesHolder translationYHolder = PropertyValuesHolder.ofFloat("translationY",
				step0Positions.get(assistant).y, step1Positions.get(assistant).y);

		// This ValueAnimator has no target, so nothing is set automatically; the holder names are
		// only keys read back with getAnimatedValue in onAnimationUpdate.
		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(translationXHolder, translationYHolder,
				widthHolder, heightHolder);
		animator.addListener(this);
		animator.addUpdateListener(this);
		// 3 sec
		animator.setDuration(3000);

		return animator;
	}

	private ValueAnimator prepareStep2Animation(int position) {
		String assistant = assistants[position];

		// Starts from the step 1 end values so each image continues from where step 1 left it, and
		// ends at the step 2 size times step2Factors.
		PropertyValuesHolder widthHolder = PropertyValuesHolder.ofInt("width", (int) (step1Width
				* step1Factors.get(assistant)), (int) (step2Width * step2Factors.get(assistant)));
		PropertyValuesHolder heightHolder = PropertyValuesHolder.ofInt("height", (int) (step1Height
				* step1Factors.get(assistant)), (int) (step2Height * step2Factors.get(assistant)));

		PropertyValuesHolder translationXHolder = PropertyValuesHolder.ofFloat("translationX",
				step1Positions.get(assistant).x, step2Positions.get(assistant).x);
		PropertyValuesHolder translationYHolder = PropertyValuesHolder.ofFloat("translationY",
				step1Positions.get(assistant).y, step2Positions.get(assistant).y);

		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(translationXHolder, translationYHolder,
				widthHolder, heightHolder);
		animator.addListener(this);
		animator.addUpdateListener(this);
		// 1.2 sec
		animator.setDuration(1200);

		return animator;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		int width, height, position;
		float translationX, translationY;
		switch (step) {
		case 1:
			// indexOf maps the animator back to its assistant index, which is also the proxy
			// index; an animator not in the current step's array gives -1 and is ignored.
			position = Arrays.asList(step1Anim).indexOf(animation);

			if (position > -1) {
				// The casts match the holders: sizes come from ofInt, translations from ofFloat.
				width = (Integer) animation.getAnimatedValue("width");
				height = (Integer) animation.getAnimatedValue("height");
				translationX = (Float) animation.getAnimatedValue("translationX");
				translationY = (Float) animation.getAnimatedValue("translationY");

				assistantAnimationProxy[position].setTranslationX(translationX);
				assistantAnimationProxy[position].setTranslationY(translationY);
				assistantAnimationProxy[position].setWidth(width);
				assistantAnimationProxy[position].setHeight(height);
			}
			break;
		case 2:
			position = Arrays.asList(step2Anim).indexOf(animation);

			if (position > -1) {
				width = (Integer) animation.getAnimatedValue("width");
				height = (Integer) animation.getAnimatedValue("height");
				translationX = (Float) animation.getAnimatedValue("translationX");
				translationY = (Float) animation.getAnimatedValue("translationY");

				assistantAnimationProxy[position].setTranslationX(translationX);
				assistantAnimationProxy[position].setTranslationY(translationY);
				assistantAnimationProxy[position].setWidth(width);
				assistantAnimationProxy[position].setHeight(height);
			}

			break;
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// currently not used
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		int i;
		switch (step) {
		case 1:
			// Each step 1 animator is added as it ends; the sixth end starts step 2, which sets
			// step to 2 so later ends take the other branch.
			step1Finished.add(animation);
			// if all assistants moved
			if (step1Finished.size() == assistants.length) {
				// start step 2
				animationStep2();
			}

			break;
		case 2:
			i = Arrays.asList(step2Anim).indexOf(animation);
			// An index above 0 starts the previous animator in the array; index 0, the first name,
			// ends the chain and starts step 3, as does an animator not found in step2Anim (-1).
			if (i > 0) {

				step2Anim[i - 1].start();
			} else {
				animationStep3();
			}

			break;
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// currently not used
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// currently not used
	}

	/**
	 * This overload serves the step 3 view Animation and shows the logo as the fade begins.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		switch (step) {
		case 3:
			logoImage.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the logo fade is the only path to showNextActivity.
		switch (step) {
		case 3:
			showNextActivity();
			break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// currently not used
	}

	private void showNextActivity() {
		// A completed setup leads to UnlockActivity, otherwise to InstallActivity; finish removes
		// the splash so going back does not return to it.
		if (application.isSetupComplete()) {
			Intent intent = new Intent(this, UnlockActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, InstallActivity.class);
			startActivity(intent);
		}

		finish();
	}

	/**
	 * Holds one assistant view through a weak reference so the animation code does not keep the
	 * view alive; its setters write straight to the view.
	 */
	static class AssistantAnimationProxy {
		private WeakReference<View> mViewReference;

		public AssistantAnimationProxy(View view) {
			mViewReference = new WeakReference<View>(view);
		}

		public float getTranslationX() {
			final View view = mViewReference.get();
			return view.getTranslationX();
		}

		public void setTranslationX(float tx) {
			final View view = mViewReference.get();
			view.setTranslationX(tx);
		}

		public float getTranslationY() {
			final View view = mViewReference.get();
			return view.getTranslationY();
		}

		public void setTranslationY(float ty) {
			final View view = mViewReference.get();
			view.setTranslationY(ty);
		}

		public int getWidth() {
			final View view = mViewReference.get();
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			return rlp.width;
		}

		public void setWidth(int width) {
			final View view = mViewReference.get();
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// The layout params are changed in place and set again, which makes the view lay out
			// at the new size; CENTER_IN_PARENT is added again so it stays centered.
			rlp.width = width;
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			view.setLayoutParams(rlp);
		}

		public int getHeight() {
			final View view = mViewReference.get();
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			return rlp.height;
		}

		public void setHeight(int height) {
			final View view = mViewReference.get();
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			rlp.height = height;
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			view.setLayoutParams(rlp);
		}
	}
}
