package se.pridatra.android.client.report;

import android.content.Context;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The speed limit wheel's items: 0 up to max in steps of step, each in the given item layout (a
 * TextView). Item i is speed i * step.
 */
final class SpeedWheelAdapter extends ArrayWheelAdapter {
	SpeedWheelAdapter(final Context context, final int max, final int step, final int itemLayoutId) {
		super(context, speeds(max, step), itemLayoutId);
	}

	private static String[] speeds(final int max, final int step) {
		final String[] speeds = new String[max / step + 1];
		for (int i = 0; i < speeds.length; i++) {
			speeds[i] = String.valueOf(i * step);
		}
		return speeds;
	}
}
