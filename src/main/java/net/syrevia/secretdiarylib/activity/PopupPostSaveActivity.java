/*
 * Plays a save confirmation in which a parchment image captioned "saved" grows down to the bottom
 * of the screen, pauses, shrinks back, and the activity then finishes. The bitmap and both
 * ValueAnimators are created in onWindowFocusChanged, once the layout has a size. This activity
 * listens to both animators: onAnimationUpdate resizes the image, and onAnimationEnd chains the
 * steps through a Handler with delays. onDestroy cancels the animators, drops pending posts and
 * recycles the decoded bitmap.
 */
package net.syrevia.secretdiarylib.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class PopupPostSaveActivity extends BaseActivity implements
		Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
	private ValueAnimator goUpAnimator;
	private ValueAnimator goDownAnimator;
	/**
	 * Carries the delayed steps between animations; onDestroy clears everything posted to it.
	 */
	private Handler handler = new Handler();
	private SecretDiaryApplication application;
	private View saveTopView;
	private View rootView;
	private ImageView parchmentImage;
	/**
	 * Decoded source image; prepareBitmap recycles it after cropping, so the field normally holds
	 * an already-recycled bitmap.
	 */
	private Bitmap parchmentBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_post_save);
		rootView = findViewById(R.id.root_view);
		parchmentImage = (ImageView) findViewById(R.id.parchment);
		application = (SecretDiaryApplication) getApplication();
		initGui();
	}

	@Override
	protected void onDestroy() {
		// A cancel ends the animator, which posts the next step; the handler then drops it.
		if (goDownAnimator != null) {
			// Both animators are created together in initAnimation, so a non-null goDownAnimator
			// means goUpAnimator exists too.
			goDownAnimator.cancel();
			goUpAnimator.cancel();
		}
		handler.removeCallbacksAndMessages(null);
		if (parchmentBitmap != null) {
			// Skips a bitmap that prepareBitmap has already recycled.
			if (!parchmentBitmap.isRecycled()) {
				parchmentBitmap.recycle();
			}
			parchmentBitmap = null;
		}
		BitmapUtils.getInstance().unbindDrawables(rootView);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Built here rather than in onCreate because rootView only has its size after layout. The
		// bitmap is made again every time focus is regained, the animation only the first time.
		if (hasFocus) {
			prepareBitmap();
			if (goDownAnimator == null) {
				initAnimation();
			}
		}
	}

	private void initGui() {
		saveTopView = findViewById(R.id.save_top);
		// With the save-top animation setting off, the top view is removed from the layout.
		if (!application.isSaveTopAnimation()) {
			saveTopView.setVisibility(View.GONE);
		}
	}

	private void prepareBitmap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turns off density scaling so the crop is computed in the image's own pixels.
		options.inScaled = false;
		parchmentBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.popup_save_bg, options);

		// getRight and getBottom stand in for width and height, which match only while rootView
		// sits at the origin of its parent.
		int width = rootView.getRight();
		int height = rootView.getBottom();

		float viewProportion = (float) height / (float) width;
		float bitmapProportion = (float) parchmentBitmap.getHeight()
				/ (float) parchmentBitmap.getWidth();

		int shiftX = 0;
		int shiftY = 0;

		// Crop the bitmap so that it has the proportions of the view
		if (viewProportion > bitmapProportion) {
			shiftX = Math
					.round(((float) parchmentBitmap.getWidth() - (float) parchmentBitmap
							.getHeight() / viewProportion)) / 2;
		} else {
			// A wider view trims top and bottom the same way; equal proportions leave both shifts
			// at 0.
			if (viewProportion < bitmapProportion) {
				shiftY = Math
						.round((float) parchmentBitmap.getHeight()
								- ((float) parchmentBitmap.getWidth() * viewProportion)) / 2;
			}
		}

		int bmShiftWidth = parchmentBitmap.getWidth() - 2 * shiftX;
		int bmShiftHeight = parchmentBitmap.getHeight() - 2 * shiftY;

		Bitmap croppedBitmap = Bitmap.createBitmap(parchmentBitmap, shiftX, shiftY,
				bmShiftWidth, bmShiftHeight);

		// A Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on, and both
		// source bitmaps are then recycled.
		Bitmap textBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);

		croppedBitmap.recycle();

		parchmentBitmap.recycle();

		Typeface font = application.getFont(getResources().getInteger(
				R.integer.popup_save_font));

		Canvas canvas = new Canvas(textBitmap);

		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.parseColor(getString(R.string.popup_save_message_color)));
		textPaint.setTextSize(getResources().getInteger(R.integer.popup_save_text_size));
		textPaint.setTypeface(font);
		if (getResources().getBoolean(R.bool.popup_save_shadow)) {
			textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.WHITE);
		}

		float textWidth = textPaint.measureText(getResources().getString(R.string.saved));
		// Centres the caption horizontally; vertically its baseline sits at 150 px unless the
		// resource flag moves it to the bitmap's middle.
		float x = ((float)textBitmap.getWidth() - textWidth) / 2;
		float y = 150.0f;
		if (getResources().getBoolean(R.bool.popup_save_text_center)) {
			y = textBitmap.getHeight() / 2 ;
		}
		
		canvas.drawText(getResources().getString(R.string.saved), x, y, textPaint);

		parchmentImage.setImageDrawable(new BitmapDrawable(getResources(),
				textBitmap));

		parchmentImage.invalidate();
	}

	private void initAnimation() {
		// The image grows from its layout height to the root view's bottom and then back, taking
		// 2.5 s each way, slowing down on the way down and speeding up on the way up.
		int initialHeight = parchmentImage.getLayoutParams().height;
		goDownAnimator = ValueAnimator
				.ofInt(initialHeight, rootView.getBottom());
		goDownAnimator.setDuration(2500);
		goDownAnimator.setInterpolator(new DecelerateInterpolator());
		goDownAnimator.addUpdateListener(this);
		goDownAnimator.addListener(this);

		goUpAnimator = ValueAnimator.ofInt(rootView.getBottom(), initialHeight);
		goUpAnimator.setDuration(2500);
		goUpAnimator.setInterpolator(new AccelerateInterpolator());
		goUpAnimator.addUpdateListener(this);
		goUpAnimator.addListener(this);

		goDownAnimator.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Both animators write their current int directly into the image's layout height, and
		// setLayoutParams triggers the relayout.
		if (animation == goDownAnimator || animation == goUpAnimator) {
			// Change the size
			int val = (Integer) animation.getAnimatedValue();

			ViewGroup.LayoutParams layoutParams = parchmentImage
					.getLayoutParams();
			layoutParams.height = val;

			parchmentImage.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// After growing, a 1 s pause comes before the shrink starts; after shrinking, a 0.5 s
		// pause comes before finish.
		if (animation == goDownAnimator) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					goUpAnimator.start();
				}
			}, 1000);
		}

		if (animation == goUpAnimator) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 500);
		}

	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
