// Stand-in for com.pixind.medialib.view.ColorBarView (the maker's media library, not served):
// a row of colour swatches; a click marks the swatch and tells the listener its colour.
package com.pixind.medialib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pixind.medialib.model.ColorBean;

public class ColorBarView extends LinearLayout implements View.OnClickListener {
  private static final String[] COLORS = {"#000000", "#E53935", "#1E88E5", "#43A047", "#FDD835"};
  static final int CHECK_COLOR = 0xFFFF9800;

  public interface OnColorChoosenListener {
    void onColorChoosen(View view, ColorBean color);
  }

  private OnColorChoosenListener listener;

  public ColorBarView(Context context) {
    this(context, null);
  }

  public ColorBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    int size = dp(context, 32);
    for (String color : COLORS) {
      View swatch = new View(context);
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(Color.parseColor(color));
      swatch.setBackground(shape);
      swatch.setTag(new ColorBean(color));
      swatch.setContentDescription(color);
      swatch.setOnClickListener(this);
      LayoutParams params = new LayoutParams(size, size);
      params.setMargins(dp(context, 4), 0, dp(context, 4), 0);
      addView(swatch, params);
    }
  }

  public void setOnColorChoosenListener(OnColorChoosenListener listener) {
    this.listener = listener;
  }

  /** Unmarks every swatch. */
  public void clearCheck() {
    for (int i = 0; i < getChildCount(); i++) {
      mark(getChildAt(i), false);
    }
  }

  @Override
  public void onClick(View view) {
    clearCheck();
    mark(view, true);
    if (listener != null) {
      listener.onColorChoosen(view, (ColorBean) view.getTag());
    }
  }

  static void mark(View swatch, boolean checked) {
    swatch.setSelected(checked);
    ((GradientDrawable) swatch.getBackground()).setStroke(checked ? dp(swatch.getContext(), 3) : 0, CHECK_COLOR);
  }

  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
