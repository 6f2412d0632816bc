package se.pridatra.android.client.ads;

/**
 * The places on the screens where a banner ad is shown, each with its ad unit.
 */
public enum AdSpace {
	MAP_TOP_BANNER_AD_SPACE("map-top-banner"),
	SEARCH_LIST_BOTTOM_BANNER_AD_SPACE("search-list-bottom-banner");

	private final String adUnitId;

	private AdSpace(final String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** Every ad space carries ads in this build. */
	public boolean isEnabled() {
		return true;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
