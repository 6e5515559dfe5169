/*
 * Draws a fixed set of snowflakes falling from the top of the screen to the bottom, each spinning
 * about its vertical axis at its own scale and speed. init picks a random column and scale for
 * each flake and prepares one ValueAnimator per flake. startSnowing starts them, each update
 * stores the flake's new y and angle and invalidates, and onDraw builds a 3D rotation matrix for
 * each running flake. When an animator ends while snowing, its flake gets a new column and scale
 * and a fresh animator replaces the old one at the same index, so the flake and animator lists
 * stay index-aligned. Sizes come from the display metrics, not from the view's own bounds.
 */
package net.syrevia.secretdiarylib.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.syrevia.secretdiarylib.R;

@SuppressWarnings("unused")
public class SnowFallenView extends View
        implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Both lists hold exactly this many entries, and every loop runs to this count.
     */
    private static final int SNOW_FLAKES_COUNT = 75;

    /**
     * Screen size in pixels for the orientation at init time; it is not updated afterwards.
     */
    private int mWidth;
    private int mHeight;

    private Bitmap mSnowFlakeBm;
    private Paint mPaint;

    private Random mRandom;
    private boolean mSnowing;
    private Camera mCamera;
    private Matrix mMatrix;

    /**
     * Half the bitmap size, used as the pivot of the rotation.
     */
    private float mCenterX;
    private float mCenterY;
    private Matrix mTranslateMatrix;
    private Matrix mScaleMatrix;

    static class Snowflake {

        /**
         * x and y are stored divided by the flake's scale, because onDraw's scale matrix
         * multiplies the position back.
         */
        private float x;
        private float y;

        /**
         * Degrees about the Y axis, going from 0 to 360 during one fall.
         */
        private float angle;
        /**
         * Between 0.30 and 0.99, from 30 plus a random 0 to 69, divided by 100.
         */
        private float scale;

        Snowflake(float x, float y, float angle, float scale) {
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.scale = scale;
        }

        public void setX(float x) {
            this.x = x;
        }
        public void setY(float y) {
            this.y = y;
        }

        public void setAngle(float angle) {
            this.angle = angle;
        }
        public void setScale(float scale) {
            this.scale = scale;
        }

        public float getX() {
            return x;
        }
        public float getY() {
            return y;
        }
        public float getAngle() {
            return angle;
        }
        public float getScale() {
            return scale;
        }
    }

    private List<Snowflake> mSnowflakes;
    private List<Animator> mAnimators;


    public SnowFallenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public SnowFallenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SnowFallenView(Context context) {
        super(context);

        init();
    }

    public void startSnowing() {
        if (!mSnowing) {
            mSnowing = true;
        }

        // On the first start each animator waits its start delay of index times 100 ms, so flakes
        // appear one after another.
        for (int i = 0; i < SNOW_FLAKES_COUNT; i++) {
            Animator animator = mAnimators.get(i);
            animator.start();
        }
    }

    public void stopSnowing() {
        if (mSnowing) {
            // mSnowing is cleared before cancelling because cancel also triggers onAnimationEnd,
            // which would otherwise spawn a new animator for each flake.
            mSnowing = false;
            for (int i = 0; i < SNOW_FLAKES_COUNT; i++) {
                Animator animator = mAnimators.get(i);
                animator.cancel();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < SNOW_FLAKES_COUNT; i++) {
            Snowflake snowflake = mSnowflakes.get(i);
            Animator animator = mAnimators.get(i);
            // Only flakes with a running animator are drawn, so flakes still waiting out their
            // delay, or stopped, stay hidden.
            if (animator.isRunning()) {
                mTranslateMatrix.reset();
                mTranslateMatrix.setTranslate(snowflake.getX(), snowflake.getY());
                mScaleMatrix.reset();
                mScaleMatrix.setScale(snowflake.getScale(), snowflake.getScale());
                mCamera.save();
                mCamera.rotateY(snowflake.getAngle());
                mCamera.getMatrix(mMatrix);
                mCamera.restore();
                // Rotation comes first, then the move to the flake position, then the scale. The
                // scale also multiplies the position, which is why x and y are kept divided by the
                // scale. The pre and post translates make the rotation turn about the bitmap
                // centre.
                mMatrix.setConcat(mTranslateMatrix, mMatrix);
                mMatrix.setConcat(mScaleMatrix, mMatrix);
                mMatrix.preTranslate(-mCenterX, -mCenterY);
                mMatrix.postTranslate(mCenterX, mCenterY);
                canvas.drawBitmap(mSnowFlakeBm, mMatrix, mPaint);
            }
        }
    }



    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The index links the animator to its flake; an animator already replaced in the list
        // returns -1, and its updates are ignored.
        final int index = mAnimators.indexOf(animation);
        if (index > -1) {
            Snowflake snowflake = mSnowflakes.get(index);
            // Example: scale 0.5 and animated y 400 store 800, which the scale matrix in onDraw
            // turns back into 400 on screen.
            final float y = (Float) animation.getAnimatedValue("y") / snowflake.getScale();
            final float angle = (Float) animation.getAnimatedValue("angle");
            snowflake.setY(y);
            snowflake.setAngle(angle);
            invalidate();
        }
    }




    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (mSnowing) {
            final int index = mAnimators.indexOf(animation);
            if (index > -1) {
                // The new column runs from 0 to mWidth minus 1 and, like y, is stored divided by
                // the new scale.
                final int x = mRandom.nextInt(mWidth);
                final float scale = (30 + mRandom.nextInt(70)) / 100f;

                Snowflake snowflake = mSnowflakes.get(index);
                snowflake.setY(0);
                snowflake.setX(x / scale);
                snowflake.setScale(scale);

                // A new animator gets a fresh random duration and no start delay, so the flake
                // starts falling again at once.
                Animator newAnimation = prepareAnimation(scale);
                mAnimators.set(index, newAnimation);
                newAnimation.start();
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    private void init() {
        final Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // The larger side becomes the width in landscape and the smaller in portrait; for a 1080
        // by 1920 display in portrait, mWidth is 1080 and mHeight is 1920.
        mWidth = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(metrics.widthPixels, metrics.heightPixels)
                             : Math.min(metrics.widthPixels, metrics.heightPixels);
        mHeight = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(metrics.widthPixels, metrics.heightPixels)
                             : Math.max(metrics.widthPixels, metrics.heightPixels);

        mRandom = new Random();

        mSnowFlakeBm = BitmapFactory.decodeResource(getResources(), R.drawable.snowflake);

        mPaint = new Paint();

        mMatrix = new Matrix();
        mTranslateMatrix = new Matrix();
        mScaleMatrix = new Matrix();
        mCamera = new Camera();
        // Integer division happens before the conversion to float, so odd sizes round down: a
        // width of 25 gives 12.
        mCenterX = mSnowFlakeBm.getWidth() / 2;
        mCenterY = mSnowFlakeBm.getHeight() / 2;


        mSnowflakes = new ArrayList<Snowflake>();
        mAnimators = new ArrayList<Animator>();

        for (int i = 0; i < SNOW_FLAKES_COUNT; i++) {
            final int x = mRandom.nextInt(mWidth);
            final float scale = (30 + mRandom.nextInt(70)) / 100f;

            // y of -100 places the flake above the top edge until its animator first updates.
            Snowflake snowflake = new Snowflake(x / scale, -100, 0, scale);
            mSnowflakes.add(snowflake);

            final Animator animator = prepareAnimation(scale);
            // Flake i starts i times 100 ms after startSnowing, so the last of the 75 starts after
            // 7.4 seconds.
            animator.setStartDelay(i * 100);
            mAnimators.add(animator);
        }
    }

    private Animator prepareAnimation(float scale) {
        // nextInt(5) gives 0 to 4, so each fall lasts 2, 3, 4, 5 or 6 seconds.
        final int duration = 2000 + mRandom.nextInt(5) * 1000;

        // y is animated in screen pixels from above the top edge to the screen height;
        // onAnimationUpdate divides it by the scale.
        final PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y",
                -100f,
                mHeight);
        final PropertyValuesHolder angleHolder = PropertyValuesHolder.ofFloat("angle",
                0,
                360);

        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(yHolder, angleHolder);
        // This view handles the end event, to respawn the flake, and every update, to move it.
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setDuration(duration);
        return animator;
    }
}
