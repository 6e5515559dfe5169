// Stand-in for the android-wheel library's ArrayWheelAdapter (kankan.wheel), which no registry serves.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over an array; each item shows its toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
  private T[] items;

  public ArrayWheelAdapter(Context context, T[] items) {
    super(context);
    this.items = items;
  }

  @Override
  public CharSequence getItemText(int index) {
    if (index < 0 || index >= items.length) {
      return null;
    }
    T item = items[index];
    return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
  }

  @Override
  public int getItemsCount() {
    return items.length;
  }
}
