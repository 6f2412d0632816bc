package se.pridatra.android.client.activity;

import se.pridatra.guidance.model.Destination;

/**
 * Something on a screen that stands for a destination, such as a row of a destination list.
 */
public interface DestinationHolder {
	Destination getDestination();
}
