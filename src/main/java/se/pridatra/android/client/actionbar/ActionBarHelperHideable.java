package se.pridatra.android.client.actionbar;

/**
 * A platform action bar that the route overview hides, chosen when DeviceConfig.keepTitleBar is
 * off.
 */
public class ActionBarHelperHideable extends ActionBarHelperNative {
}
