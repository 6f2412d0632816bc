package se.pridatra.android.client.data;

/**
 * Where a report comes from: one opening of the report drawer, named by the time it opened. The
 * reports made during one opening share it.
 */
public class ReportSource {
	public final long guid;

	public ReportSource(final long guid) {
		this.guid = guid;
	}
}
