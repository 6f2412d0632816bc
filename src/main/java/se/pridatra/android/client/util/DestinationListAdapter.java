package se.pridatra.android.client.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.util.Util;

/**
 * The rows of a destination list: each shows the destination's name, its address and, when known,
 * its distance, in the row layout given (with the ids text1, text2 and distanceText).
 */
public class DestinationListAdapter<T extends Destination> extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int layoutId;
	private final ArrayList<T> items = new ArrayList<T>();

	public DestinationListAdapter(final Context context, final int layoutId) {
		inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	public void clearItems() {
		items.clear();
	}

	/** Adds the destinations after those already listed. */
	public void addDestinations(final List<T> destinations) {
		items.addAll(destinations);
	}

	/** Adds the list's destinations, in its order, after those already listed; null adds none. */
	@SuppressWarnings("unchecked")
	public void addDestinations(final DestinationList destinations) {
		for (int i = 0; destinations != null && i < destinations.getCount(); i++) {
			items.add((T) destinations.get(i));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		Row holder;
		if (row == null) {
			row = inflater.inflate(layoutId, parent, false);
			holder = new Row(row);
			row.setTag(holder);
		} else {
			holder = (Row) row.getTag();
		}
		holder.bind(getItem(position));
		return row;
	}

	/** A row's views. */
	static final class Row {
		final TextView name;
		final TextView address;
		final TextView distance;

		Row(final View row) {
			name = (TextView) row.findViewById(R.id.text1);
			address = (TextView) row.findViewById(R.id.text2);
			distance = (TextView) row.findViewById(R.id.distanceText);
		}

		void bind(final Destination d) {
			final Address a = d.address;
			name.setText(d.getName());
			address.setText(a != null ? a.getLabel() : null);
			distance.setText(d.distance >= 0 ? Util.formatDistance(d.distance, false) : null);
		}
	}
}
