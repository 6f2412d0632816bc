package se.pridatra.android.client.report;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.model.Report;

/**
 * What the report drawer shows: the menu of report kinds, or the detail of one kind, whose id is
 * its Report type. Each kind has its menu text and icon, the header title of its detail and the
 * detail's layout.
 */
enum ReportState {
	MENU(-1, 0, R.string.REPORT_MENU_HEADER, 0, 0),
	SPEED_LIMIT(Report.TYPE_SPEED_LIMIT, R.string.REPORT_SPEED_LIMIT, R.string.REPORT_SPEED_LIMIT_TITLE,
			R.drawable.icon_report_speed_limit, R.layout.report_speed_limit),
	TURN_RESTRICTION(Report.TYPE_TURN_RESTRICTION, R.string.REPORT_TURN_RESTRICTION,
			R.string.REPORT_TURN_RESTRICTION_TITLE, R.drawable.icon_report_turn_restriction,
			R.layout.report_turn_restriction),
	MAP_ISSUE(Report.TYPE_MAP_ISSUE, R.string.REPORT_MAP_ISSUE, R.string.REPORT_MAP_ISSUE_TITLE,
			R.drawable.icon_report_map_issue, R.layout.report_map_issue);

	private final int id;
	private final int menuTextId;
	private final int titleId;
	private final int iconId;
	private final int layoutId;

	private ReportState(final int id, final int menuTextId, final int titleId, final int iconId, final int layoutId) {
		this.id = id;
		this.menuTextId = menuTextId;
		this.titleId = titleId;
		this.iconId = iconId;
		this.layoutId = layoutId;
	}

	/** The state whose id this is; MENU for none. */
	static ReportState forId(final int id) {
		for (ReportState state : values()) {
			if (state.id == id)
				return state;
		}
		return MENU;
	}

	/** Every report kind is offered on every platform (API level); the menu is not a report kind. */
	boolean isAvailable(final int platform) {
		return id >= 0;
	}

	int getId() {
		return id;
	}

	int getMenuTextId() {
		return menuTextId;
	}

	int getTitleId() {
		return titleId;
	}

	int getIconId() {
		return iconId;
	}

	int getLayoutId() {
		return layoutId;
	}
}
