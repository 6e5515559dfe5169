// Stand-in for com.pixind.medialib.view.BrushBarView (the maker's media library, not served):
// a row of brush widths, each shown as a dot that wide; a click marks it and tells the listener.
package com.pixind.medialib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pixind.medialib.model.BrushBean;

public class BrushBarView extends LinearLayout implements View.OnClickListener {
  private static final float[] WIDTHS = {4f, 8f, 14f, 22f};

  public interface OnBrushWidthChoosenListener {
    void onBrushWidthChoosen(View view, BrushBean brush);
  }

  private OnBrushWidthChoosenListener listener;

  public BrushBarView(Context context) {
    this(context, null);
  }

  public BrushBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    for (float width : WIDTHS) {
      View dot = new View(context);
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(Color.DKGRAY);
      dot.setBackground(shape);
      dot.setTag(new BrushBean(width));
      dot.setContentDescription(String.valueOf(width));
      dot.setOnClickListener(this);
      int size = Math.round(width) + ColorBarView.dp(context, 6);
      LayoutParams params = new LayoutParams(size, size);
      params.setMargins(ColorBarView.dp(context, 6), 0, ColorBarView.dp(context, 6), 0);
      addView(dot, params);
    }
  }

  public void setOnBrushWidthChoosenListener(OnBrushWidthChoosenListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    for (int i = 0; i < getChildCount(); i++) {
      ColorBarView.mark(getChildAt(i), false);
    }
    ColorBarView.mark(view, true);
    if (listener != null) {
      listener.onBrushWidthChoosen(view, (BrushBean) view.getTag());
    }
  }
}
