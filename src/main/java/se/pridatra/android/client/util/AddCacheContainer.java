package se.pridatra.android.client.util;

import android.os.Parcel;
import android.os.Parcelable;

import se.pridatra.guidance.model.AddressLog;
import se.pridatra.guidance.model.SearchHistory;

/**
 * A text that a search carries in its intent and adds to the search history or the address log
 * once the search has found something (commit).
 */
public class AddCacheContainer implements Parcelable {
	public static final int SEARCH_HISTORY = 0;
	public static final int ADDRESS_LOG = 1;

	public static final Parcelable.Creator<AddCacheContainer> CREATOR = new Parcelable.Creator<AddCacheContainer>() {
		public AddCacheContainer createFromParcel(final Parcel in) {
			return new AddCacheContainer(in.readInt(), in.readString());
		}

		public AddCacheContainer[] newArray(final int size) {
			return new AddCacheContainer[size];
		}
	};

	private final int target;
	private final String text;

	/** @param target SEARCH_HISTORY or ADDRESS_LOG */
	public AddCacheContainer(final int target, final String text) {
		this.target = target;
		this.text = text;
	}

	/** Adds the text where it belongs. */
	public void commit() {
		if (target == ADDRESS_LOG) {
			AddressLog.instance.add(text);
		} else {
			SearchHistory.instance.add(text);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(target);
		out.writeString(text);
	}
}
