// Stand-in for com.pixind.medialib.util.BitmapUtils (the maker's media library, not served):
// frees a screen's drawables and saves a view as a picture file.
package com.pixind.medialib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
  private static BitmapUtils instance;

  public static synchronized BitmapUtils getInstance() {
    if (instance == null) {
      instance = new BitmapUtils();
    }
    return instance;
  }

  /** Walks the view tree and drops the drawables' callbacks and the backgrounds. */
  public void unbindDrawables(View view) {
    if (view == null) {
      return;
    }
    Drawable background = view.getBackground();
    if (background != null) {
      background.setCallback(null);
      view.setBackground(null);
    }
    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
      ((ImageView) view).getDrawable().setCallback(null);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        unbindDrawables(group.getChildAt(i));
      }
    }
  }

  /** Takes the bitmap out of the image view and frees it. */
  public void recycleImageViewBitmap(ImageView imageView) {
    if (imageView == null || !(imageView.getDrawable() instanceof BitmapDrawable)) {
      return;
    }
    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    imageView.setImageDrawable(null);
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  /**
   * Draws the view, scales it to width (keeping its proportions) and writes it to path.
   * Returns false when the view or width has no size or the picture could not be written.
   */
  public boolean saveView(View view, String path, int width, Bitmap.CompressFormat format, int quality)
      throws FileNotFoundException {
    if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || width <= 0) {
      return false;
    }
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    if (format == Bitmap.CompressFormat.JPEG) {
      // JPEG keeps no transparency: what is see-through comes out white.
      canvas.drawColor(Color.WHITE);
    }
    view.draw(canvas);
    int height = Math.max(1, Math.round(view.getHeight() * (float) width / view.getWidth()));
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    FileOutputStream out = new FileOutputStream(path);
    boolean saved = scaled.compress(format, quality, out);
    try {
      out.close();
    } catch (IOException e) {
      saved = false;
    }
    if (scaled != bitmap) {
      scaled.recycle();
    }
    bitmap.recycle();
    return saved;
  }
}
