// Stand-in for org.metalev.multitouch.controller.MultiTouchEntity (a multitouch-controller
// library, not served): one picture placed on a StickersHolderV2, with its centre, scale and
// angle (degrees), and the caller's bean.
package org.metalev.multitouch.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class MultiTouchEntity {
  private static final int DEFAULT_SIZE = 100;

  private final int resId;
  private final Object bean;
  private Drawable drawable;
  private float centerX;
  private float centerY;
  private float scaleX;
  private float scaleY;
  private float angle;

  public MultiTouchEntity(int resId, Object bean, float centerX, float centerY, float scaleX, float scaleY, float angle) {
    this.resId = resId;
    this.bean = bean;
    setPos(centerX, centerY, scaleX, scaleY, angle);
  }

  public void setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.angle = angle;
  }

  public void load(Context context) {
    drawable = context.getResources().getDrawable(resId, null);
  }

  public void unload() {
    drawable = null;
  }

  public int getWidth() {
    return drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
  }

  public int getHeight() {
    return drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
  }

  /** Whether the point (x, y) of the holder falls on this picture. */
  public boolean containsPoint(float x, float y) {
    double rad = Math.toRadians(-angle);
    float dx = x - centerX;
    float dy = y - centerY;
    float localX = (float) (dx * Math.cos(rad) - dy * Math.sin(rad)) / scaleX;
    float localY = (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) / scaleY;
    return Math.abs(localX) <= getWidth() / 2f && Math.abs(localY) <= getHeight() / 2f;
  }

  /** Draws the picture at its place; with the canvas left turned and scaled as the picture. */
  public void draw(Canvas canvas) {
    canvas.translate(centerX, centerY);
    canvas.rotate(angle);
    canvas.scale(scaleX, scaleY);
    if (drawable != null) {
      drawable.setBounds(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2);
      drawable.draw(canvas);
    }
  }

  public Object getBean() {
    return bean;
  }

  public float getCenterX() {
    return centerX;
  }

  public float getCenterY() {
    return centerY;
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  public float getAngle() {
    return angle;
  }
}
