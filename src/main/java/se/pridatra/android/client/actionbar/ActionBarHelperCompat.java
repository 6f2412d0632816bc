package se.pridatra.android.client.actionbar;

/**
 * No platform action bar (a theme without one): getActionBar() is null.
 */
public class ActionBarHelperCompat extends ActionBarHelper {
}
