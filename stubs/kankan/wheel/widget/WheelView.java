// Stand-in for the android-wheel library's WheelView (kankan.wheel), which no registry serves.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel: shows the adapter's items with the current one in the middle row. A drag
 * moves the current item by the rows dragged, a tap on another row makes that row current.
 */
public class WheelView extends View {
  private static final int VISIBLE_ITEMS = 5;
  private static final int DEFAULT_ITEM_HEIGHT = 48;

  private WheelViewAdapter viewAdapter;
  private int currentItem = 0;
  private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
  private final Paint centerPaint = new Paint();
  private final int touchSlop;
  private float downY;
  private float dragOffset;
  private boolean dragging;

  public WheelView(Context context) {
    this(context, null);
  }

  public WheelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    centerPaint.setColor(Color.argb(60, 0, 0, 0));
  }

  /** Sets the adapter; the current item is kept. */
  public void setViewAdapter(WheelViewAdapter viewAdapter) {
    this.viewAdapter = viewAdapter;
    requestLayout();
    invalidate();
  }

  public WheelViewAdapter getViewAdapter() {
    return viewAdapter;
  }

  public int getCurrentItem() {
    return currentItem;
  }

  public void setCurrentItem(int index) {
    setCurrentItem(index, false);
  }

  /**
   * Makes index the current item and tells the listeners. An index outside the adapter's items
   * leaves the current item as it is. The change is shown at once, animated or not.
   */
  public void setCurrentItem(int index, boolean animated) {
    if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()
        || index == currentItem) {
      return;
    }
    int old = currentItem;
    currentItem = index;
    invalidate();
    for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
      listener.onChanged(this, old, index);
    }
  }

  public void addChangingListener(OnWheelChangedListener listener) {
    changingListeners.add(listener);
  }

  private View itemView(int index) {
    if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
      return null;
    }
    return viewAdapter.getItem(index, null, null);
  }

  private int measureItem(View item, int width) {
    int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return item.getMeasuredHeight();
  }

  private int itemHeight() {
    if (getHeight() > 0) {
      return Math.max(1, getHeight() / VISIBLE_ITEMS);
    }
    View item = itemView(currentItem);
    return item == null ? DEFAULT_ITEM_HEIGHT : Math.max(1, measureItem(item, 0));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 0;
    int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    for (int i = 0; i < count; i++) {
      View item = itemView(i);
      if (item != null) {
        measureItem(item, 0);
        width = Math.max(width, item.getMeasuredWidth());
      }
    }
    int height = itemHeight() * VISIBLE_ITEMS;
    setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int itemHeight = itemHeight();
    int width = getWidth();
    int centerTop = (getHeight() - itemHeight) / 2;
    canvas.drawRect(0, centerTop, width, centerTop + itemHeight, centerPaint);
    int shift = Math.round(dragOffset / itemHeight);
    float rest = dragOffset - shift * itemHeight;
    int first = currentItem - shift - VISIBLE_ITEMS / 2 - 1;
    for (int i = first; i <= currentItem - shift + VISIBLE_ITEMS / 2 + 1; i++) {
      View item = itemView(i);
      if (item == null) {
        continue;
      }
      measureItem(item, width);
      item.layout(0, 0, width, item.getMeasuredHeight());
      float top = centerTop + (i - (currentItem - shift)) * itemHeight + rest
          + (itemHeight - item.getMeasuredHeight()) / 2f;
      canvas.save();
      canvas.translate(0, top);
      item.draw(canvas);
      canvas.restore();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled() || viewAdapter == null) {
      return false;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downY = event.getY();
        dragOffset = 0;
        dragging = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        dragOffset = event.getY() - downY;
        dragging = dragging || Math.abs(dragOffset) > touchSlop;
        invalidate();
        return true;
      case MotionEvent.ACTION_UP:
        // Unlike the library's wheel, which keeps scrolling after a fling before it settles, this
        // stub has no fling: on release it settles at once on the row nearest to where the finger
        // stopped.
        int itemHeight = itemHeight();
        int target;
        if (dragging) {
          // Dragging down brings earlier items into the middle row.
          target = currentItem - Math.round((event.getY() - downY) / itemHeight);
        } else {
          target = currentItem + Math.round((event.getY() - getHeight() / 2f) / itemHeight);
        }
        dragOffset = 0;
        dragging = false;
        setCurrentItem(Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, target)));
        invalidate();
        return true;
      case MotionEvent.ACTION_CANCEL:
        dragOffset = 0;
        dragging = false;
        invalidate();
        return true;
      default:
        return true;
    }
  }
}
