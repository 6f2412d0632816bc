package com.glympse.android.lite;

/**
 * Stand-in for the Glympse Lite SDK's listener interface: the SDK reports a session's events to it
 * as a bit set. Nothing here calls it, since the stand-in runs no session.
 */
public interface GListenerLite {
	void eventsOccurred(GGlympseLite glympse, int events, Object eventObject, Object listenerObject);
}
