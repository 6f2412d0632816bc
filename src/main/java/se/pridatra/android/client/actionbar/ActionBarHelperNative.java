package se.pridatra.android.client.actionbar;

/**
 * The platform action bar: getActionBar() is not null.
 */
public class ActionBarHelperNative extends ActionBarHelper {
}
