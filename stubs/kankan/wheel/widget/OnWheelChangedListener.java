// Stand-in for the android-wheel library's OnWheelChangedListener (kankan.wheel), which no registry serves.
package kankan.wheel.widget;

/**
 * Told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener {
  void onChanged(WheelView wheel, int oldValue, int newValue);
}
