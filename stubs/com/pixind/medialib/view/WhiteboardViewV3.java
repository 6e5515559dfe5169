// Stand-in for com.pixind.medialib.view.WhiteboardViewV3 (the maker's media library, not
// served): finger drawing on its own bitmap layer with a pen (tool 1) or an eraser (tool 3).
package com.pixind.medialib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WhiteboardViewV3 extends View {
  public static final int TOOL_PEN = 1;
  public static final int TOOL_ERASER = 3;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
  private Bitmap layer;
  private Canvas layerCanvas;
  private float lastX;
  private float lastY;

  public WhiteboardViewV3(Context context) {
    this(context, null);
  }

  public WhiteboardViewV3(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setColor(Color.BLACK);
  }

  /** 1 is the pen, 3 the eraser. */
  public void setTool(int tool) {
    paint.setXfermode(tool == TOOL_ERASER ? clear : null);
  }

  public void setBrushColor(String color) {
    paint.setColor(Color.parseColor(color));
  }

  public void setBrushWidth(float width) {
    paint.setStrokeWidth(width);
  }

  public void clearDraw() {
    if (layer != null) {
      layer.eraseColor(Color.TRANSPARENT);
    }
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w <= 0 || h <= 0) {
      return;
    }
    Bitmap old = layer;
    layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    layerCanvas = new Canvas(layer);
    if (old != null) {
      layerCanvas.drawBitmap(old, 0, 0, null);
      old.recycle();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (layer != null) {
      canvas.drawBitmap(layer, 0, 0, null);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled() || layerCanvas == null) {
      return false;
    }
    float x = event.getX();
    float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        layerCanvas.drawPoint(x, y, paint);
        break;
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getHistorySize(); i++) {
          layerCanvas.drawLine(lastX, lastY, event.getHistoricalX(i), event.getHistoricalY(i), paint);
          lastX = event.getHistoricalX(i);
          lastY = event.getHistoricalY(i);
        }
        layerCanvas.drawLine(lastX, lastY, x, y, paint);
        break;
      default:
        return true;
    }
    lastX = x;
    lastY = y;
    invalidate();
    return true;
  }
}
