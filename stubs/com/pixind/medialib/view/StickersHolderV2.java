// Stand-in for com.pixind.medialib.view.StickersHolderV2 (the maker's media library, not
// served): the sticker layer of the photo editor. A touch selects the sticker under the finger
// and moves it, two fingers scale and turn it; it draws its stickers.
package com.pixind.medialib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.metalev.multitouch.controller.MultiTouchEntity;

import java.util.ArrayList;
import java.util.List;

public class StickersHolderV2 extends View {

  public interface Delegate {
    void stickerMovedOrScaled(MultiTouchEntity entity);

    void stickerSelected(Object bean);
  }

  private final List<MultiTouchEntity> stickers = new ArrayList<>();
  private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Delegate delegate;
  private MultiTouchEntity selected;
  private boolean selectorsVisible;

  // Touch state: the last finger position, and for two fingers the start distance and angle.
  private float lastX;
  private float lastY;
  private float startDistance;
  private float startAngle;
  private float startScaleX;
  private float startScaleY;
  private float startStickerAngle;

  public StickersHolderV2(Context context) {
    this(context, null);
  }

  public StickersHolderV2(Context context, AttributeSet attrs) {
    super(context, attrs);
    selectorPaint.setStyle(Paint.Style.STROKE);
    selectorPaint.setColor(Color.WHITE);
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  public void setSelectorsVisible(boolean selectorsVisible) {
    this.selectorsVisible = selectorsVisible;
    invalidate();
  }

  /** Adds a sticker centred on (x, y), angle in degrees; the new sticker is the selected one. */
  public void addSticker(Context context, int resId, float x, float y, float scaleX, float scaleY, float angle, Object bean) {
    MultiTouchEntity entity = new MultiTouchEntity(resId, bean, x, y, scaleX, scaleY, angle);
    entity.load(context);
    stickers.add(entity);
    selected = entity;
    invalidate();
  }

  public void clearSelectedItem() {
    selected = null;
    invalidate();
  }

  public void removeSelectedSticker() {
    if (selected != null) {
      stickers.remove(selected);
      selected = null;
      invalidate();
    }
  }

  public void loadImages(Context context) {
    for (MultiTouchEntity entity : stickers) {
      entity.load(context);
    }
    invalidate();
  }

  public void unloadImages() {
    for (MultiTouchEntity entity : stickers) {
      entity.unload();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (MultiTouchEntity entity : stickers) {
      int save = canvas.save();
      entity.draw(canvas);
      if (entity == selected && selectorsVisible) {
        selectorPaint.setStrokeWidth(3f / Math.max(0.01f, Math.abs(entity.getScaleX())));
        canvas.drawRect(-entity.getWidth() / 2f, -entity.getHeight() / 2f,
            entity.getWidth() / 2f, entity.getHeight() / 2f, selectorPaint);
      }
      canvas.restoreToCount(save);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        selected = null;
        for (int i = stickers.size() - 1; i >= 0; i--) {
          if (stickers.get(i).containsPoint(event.getX(), event.getY())) {
            selected = stickers.remove(i);
            stickers.add(selected);
            break;
          }
        }
        invalidate();
        if (selected == null) {
          // Not on a sticker: the touch goes on to the views below.
          return false;
        }
        lastX = event.getX();
        lastY = event.getY();
        if (delegate != null) {
          delegate.stickerSelected(selected.getBean());
        }
        return true;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (selected != null && event.getPointerCount() == 2) {
          startDistance = distance(event);
          startAngle = angle(event);
          startScaleX = selected.getScaleX();
          startScaleY = selected.getScaleY();
          startStickerAngle = selected.getAngle();
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        if (selected == null) {
          return false;
        }
        if (event.getPointerCount() >= 2) {
          float factor = startDistance > 0 ? distance(event) / startDistance : 1f;
          selected.setPos(selected.getCenterX(), selected.getCenterY(), startScaleX * factor,
              startScaleY * factor, startStickerAngle + angle(event) - startAngle);
        } else {
          selected.setPos(selected.getCenterX() + event.getX() - lastX,
              selected.getCenterY() + event.getY() - lastY,
              selected.getScaleX(), selected.getScaleY(), selected.getAngle());
          lastX = event.getX();
          lastY = event.getY();
        }
        invalidate();
        if (delegate != null) {
          delegate.stickerMovedOrScaled(selected);
        }
        return true;
      case MotionEvent.ACTION_POINTER_UP:
        // The finger that stays goes on moving the sticker from where it is.
        int stays = event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(stays);
        lastY = event.getY(stays);
        return true;
      default:
        return selected != null;
    }
  }

  private static float distance(MotionEvent event) {
    return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
  }

  private static float angle(MotionEvent event) {
    return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
  }
}
