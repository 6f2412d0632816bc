package kankan.wheel.widget;

/**
 * Stand-in for the scroll listener of the android-wheel library: told when the user starts turning
 * the wheel.
 */
public interface OnWheelScrollListener {
  void onScrollingStarted( WheelView wheel );
}
