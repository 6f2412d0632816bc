package com.glympse.android.lite;

/**
 * Stand-in for the Glympse Lite SDK's location-sharing session, which cannot be had. It is only a
 * type here: the app never starts a session, it only names the type in its listener.
 */
public interface GGlympseLite {
}
