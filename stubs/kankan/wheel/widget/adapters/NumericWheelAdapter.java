// Stand-in for the android-wheel library's NumericWheelAdapter (kankan.wheel), which no registry serves.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over the whole numbers from minValue to maxValue, both included.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
  private int minValue;
  private int maxValue;

  public NumericWheelAdapter(Context context, int minValue, int maxValue) {
    super(context);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  @Override
  public CharSequence getItemText(int index) {
    if (index < 0 || index >= getItemsCount()) {
      return null;
    }
    return Integer.toString(minValue + index);
  }

  @Override
  public int getItemsCount() {
    return maxValue - minValue + 1;
  }
}
