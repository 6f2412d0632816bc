package se.pridatra.android.client.report;

/**
 * One entry of the report drawer's menu: a report kind by its id, shown with its text and icon.
 */
final class ReportMenuItem {
	private final ReportComponent component;
	private final int id;
	private final int textId;
	private final int iconId;

	ReportMenuItem(final ReportComponent component, final int id, final int textId, final int iconId) {
		this.component = component;
		this.id = id;
		this.textId = textId;
		this.iconId = iconId;
	}

	ReportState getState() {
		return ReportState.forId(id);
	}

	int getIconId() {
		return iconId;
	}

	/** The entry's text, which the menu shows. */
	@Override
	public String toString() {
		return component.activity.getString(textId);
	}
}
