// Stand-in for the page-curl library's CurlView (com.rajaapps.pagecurl), which no registry serves.
// The original renders a curling page in 3D; this plain view draws the current page flat.
package com.rajaapps.pagecurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Shows the current page's texture flat. While enabled, a horizontal drag curls a page: started
 * on the left half it turns back (onStart side 1), on the right half forward (side 2); released
 * past the middle the index moves by one and onEnd is called, otherwise onCancel.
 */
public class CurlView extends View {

  /** Gives the pages and their textures. */
  public interface PageProvider {
    int getPageCount();

    void updatePage(CurlPage page, int width, int height, int index);
  }

  /** Told the view's new size. */
  public interface SizeChangedObserver {
    void onSizeChanged(int width, int height);
  }

  /** Told when a curl starts, ends with a page turned, or is cancelled. */
  public interface OnCurlStateListener {
    void onStart(CurlMesh leftPage, CurlMesh rightPage, int side);

    void onEnd();

    void onCancel();
  }

  private static final int CURL_LEFT = 1;
  private static final int CURL_RIGHT = 2;

  private PageProvider pageProvider;
  private SizeChangedObserver sizeChangedObserver;
  private OnCurlStateListener curlStateListener;
  private int currentIndex;
  private int viewMode = 1;
  private final RectF margins = new RectF();
  private final CurlPage page = new CurlPage();
  private CurlMesh leftMesh = new CurlMesh();
  private CurlMesh rightMesh = new CurlMesh();
  private final int touchSlop;
  private float downX;
  private float dragX;
  private int curlSide;

  public CurlView(Context context) {
    this(context, null);
  }

  public CurlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /** Margins as shares of the view's width (left, right) and height (top, bottom). */
  public void setMargins(float left, float top, float right, float bottom) {
    margins.set(left, top, right, bottom);
    updatePage();
  }

  public void setPageProvider(PageProvider pageProvider) {
    this.pageProvider = pageProvider;
    updatePage();
  }

  public void setCurrentIndex(int index) {
    if (pageProvider != null) {
      index = Math.max(0, Math.min(pageProvider.getPageCount() - 1, index));
    }
    currentIndex = index;
    updatePage();
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setSizeChangedObserver(SizeChangedObserver observer) {
    sizeChangedObserver = observer;
  }

  public void setOnCurlStateListener(OnCurlStateListener listener) {
    curlStateListener = listener;
  }

  /** 1 shows one page, 2 shows the page on the right half of the view. */
  public void setViewMode(int viewMode) {
    this.viewMode = viewMode;
    updatePage();
  }

  private Rect pageRect() {
    int width = getWidth();
    int height = getHeight();
    Rect rect = new Rect(Math.round(width * margins.left), Math.round(height * margins.top),
        Math.round(width * (1 - margins.right)), Math.round(height * (1 - margins.bottom)));
    if (viewMode == 2) {
      rect.left = rect.centerX();
    }
    return rect;
  }

  /** Asks the provider for the current page once the size is known. */
  private void updatePage() {
    page.reset();
    if (pageProvider != null && getWidth() > 0 && getHeight() > 0) {
      Rect rect = pageRect();
      pageProvider.updatePage(page, rect.width(), rect.height(), currentIndex);
    }
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (sizeChangedObserver != null) {
      sizeChangedObserver.onSizeChanged(w, h);
    }
    updatePage();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Rect rect = pageRect();
    drawTexture(canvas, page.getFront(), rect, 0);
    if (curlSide != 0) {
      // The curling page follows the finger.
      CurlMesh mesh = curlSide == CURL_LEFT ? leftMesh : rightMesh;
      drawTexture(canvas, mesh.getTexturePage().getFront(), rect, Math.round(dragX - downX));
    }
  }

  private void drawTexture(Canvas canvas, Bitmap texture, Rect rect, int dx) {
    if (texture != null && !texture.isRecycled()) {
      Rect dst = new Rect(rect);
      dst.offset(dx, 0);
      canvas.drawBitmap(texture, null, dst, null);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled() && curlSide == 0) {
      return false;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        dragX = downX;
        return true;
      case MotionEvent.ACTION_MOVE:
        dragX = event.getX();
        if (curlSide == 0 && Math.abs(dragX - downX) > touchSlop) {
          curlSide = downX < getWidth() / 2f ? CURL_LEFT : CURL_RIGHT;
          leftMesh = new CurlMesh();
          rightMesh = new CurlMesh();
          if (curlStateListener != null) {
            curlStateListener.onStart(leftMesh, rightMesh, curlSide);
          }
        }
        invalidate();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (curlSide != 0) {
          int side = curlSide;
          curlSide = 0;
          float middle = getWidth() / 2f;
          int next = side == CURL_LEFT ? currentIndex - 1 : currentIndex + 1;
          int count = pageProvider == null ? 0 : pageProvider.getPageCount();
          boolean turned = event.getAction() == MotionEvent.ACTION_UP
              && (side == CURL_LEFT ? event.getX() > middle : event.getX() < middle)
              && next >= 0 && next < count;
          if (turned) {
            setCurrentIndex(next);
          }
          invalidate();
          if (curlStateListener != null) {
            if (turned) {
              curlStateListener.onEnd();
            } else {
              curlStateListener.onCancel();
            }
          }
        }
        return true;
      default:
        return true;
    }
  }
}
