// Stand-in for the android-wheel library's text adapter base (kankan.wheel), which no registry serves.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter showing each item as one line of text in a TextView.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
  private static final int DEFAULT_TEXT_SIZE = 24;

  private Context context;
  private int textSize = DEFAULT_TEXT_SIZE;

  protected AbstractWheelTextAdapter(Context context) {
    this.context = context;
  }

  /** The text shown for the item at index. */
  public abstract CharSequence getItemText(int index);

  /** Text size in sp. */
  public void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  /** Styles an item's TextView; subclasses may add to it. */
  protected void configureTextView(TextView view) {
    view.setTextColor(Color.DKGRAY);
    view.setGravity(Gravity.CENTER);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    view.setLines(1);
  }

  @Override
  public View getItem(int index, View cachedView, ViewGroup parent) {
    if (index < 0 || index >= getItemsCount()) {
      return null;
    }
    TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
    view.setText(getItemText(index));
    configureTextView(view);
    return view;
  }
}
