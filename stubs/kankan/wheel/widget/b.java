package kankan.wheel.widget;

/**
 * Stand-in for the scroll listener of the android-wheel library (an obfuscated build, so the
 * names are single letters): a() is called when the user starts turning the wheel.
 */
public interface b {
  void a();
}
