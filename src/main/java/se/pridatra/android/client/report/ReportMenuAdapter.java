package se.pridatra.android.client.report;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The report drawer's menu: one item layout (a TextView) per entry, with the entry's text and its
 * icon on the left.
 */
final class ReportMenuAdapter extends ArrayAdapter<ReportMenuItem> {
	ReportMenuAdapter(final Context context, final int layoutId) {
		super(context, layoutId);
	}

	void addItem(final ReportMenuItem item) {
		add(item);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final TextView view = (TextView) super.getView(position, convertView, parent);
		view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIconId(), 0, 0, 0);
		return view;
	}
}
