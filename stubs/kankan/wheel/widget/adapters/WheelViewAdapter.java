// Stand-in for the android-wheel library's adapter interface (kankan.wheel), which no registry serves.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a wheel its items: how many, and a view for each.
 */
public interface WheelViewAdapter {
  int getItemsCount();

  View getItem(int index, View cachedView, ViewGroup parent);
}
