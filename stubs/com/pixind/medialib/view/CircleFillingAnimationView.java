// Stand-in for com.pixind.medialib.view.CircleFillingAnimationView (the maker's media library,
// not served): a circle that fills like a clock hand sweeping round over the given seconds.
package com.pixind.medialib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircleFillingAnimationView extends View {
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF oval = new RectF();
  private int duration;
  private float progress;
  private ValueAnimator animator;

  public CircleFillingAnimationView(Context context) {
    this(context, null);
  }

  public CircleFillingAnimationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(4f);
    ringPaint.setColor(Color.WHITE);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(Color.argb(170, 255, 255, 255));
  }

  /** Seconds the circle takes to fill. */
  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void start() {
    if (animator != null) {
      animator.cancel();
    }
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(duration * 1000L);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (animator != null) {
      animator.cancel();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float inset = ringPaint.getStrokeWidth();
    float size = Math.min(getWidth(), getHeight()) - 2 * inset;
    if (size <= 0) {
      return;
    }
    float left = (getWidth() - size) / 2f;
    float top = (getHeight() - size) / 2f;
    oval.set(left, top, left + size, top + size);
    canvas.drawArc(oval, -90f, 360f * progress, true, fillPaint);
    canvas.drawOval(oval, ringPaint);
  }
}
