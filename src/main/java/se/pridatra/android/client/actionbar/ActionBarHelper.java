package se.pridatra.android.client.actionbar;

/**
 * Which kind of action bar a screen has; BaseActivity picks one in onCreate and the screens test
 * its class.
 */
public abstract class ActionBarHelper {
}
