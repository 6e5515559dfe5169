// Stand-in for the parallax view pager library (com.andraskindler.parallaxviewpager), which no registry serves.
package com.andraskindler.parallaxviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose background moves with the pages, more slowly than they do. The background is
 * scaled to the pager's height (and widened to reach the last page); each page moves it by
 * (1 - overlap percentage) of the pager's width.
 */
public class ParallaxViewPager extends ViewPager {
  private float overlapPercentage = 0.5f;
  private Drawable parallaxBackground;

  public ParallaxViewPager(Context context) {
    super(context);
  }

  public ParallaxViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** The share of the background a page shows that the next page shows too, 0 to 1. */
  public void setOverlapPercentage(float overlapPercentage) {
    this.overlapPercentage = Math.max(0f, Math.min(1f, overlapPercentage));
    invalidate();
  }

  /**
   * Takes the view's current background as the parallax background, drawn by the pager itself
   * from now on.
   */
  public void invalidateParallaxParameters() {
    Drawable background = getBackground();
    if (background != null) {
      parallaxBackground = background;
      setBackground(null);
    }
    setWillNotDraw(false);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (parallaxBackground != null && getWidth() > 0 && getHeight() > 0) {
      int width = getWidth();
      int height = getHeight();
      int intrinsicWidth = parallaxBackground.getIntrinsicWidth();
      int intrinsicHeight = parallaxBackground.getIntrinsicHeight();
      int pages = getAdapter() == null ? 1 : Math.max(1, getAdapter().getCount());
      float perPage = width * (1f - overlapPercentage);
      // Wide enough to cover the view at the last page.
      int drawWidth = Math.round(width + perPage * (pages - 1));
      if (intrinsicWidth > 0 && intrinsicHeight > 0) {
        drawWidth = Math.max(drawWidth, Math.round(intrinsicWidth * (float) height / intrinsicHeight));
      }
      int pageWidth = width + getPageMargin();
      int shift = Math.round(getScrollX() / (float) pageWidth * perPage);
      // The canvas is translated by the scroll, so the view's left edge is at getScrollX().
      int left = getScrollX() - shift;
      parallaxBackground.setBounds(left, 0, left + drawWidth, height);
      parallaxBackground.draw(canvas);
    }
    super.onDraw(canvas);
  }
}
