package se.pridatra.android.client;

import android.content.Context;

import se.pridatra.guidance.AppContext;

/**
 * The app's start-up: builds AppContext once and gives the position provider the app's context.
 */
public class Application extends android.app.Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		AppContext.getInstance().gps.setContext(this);
	}

	/** The application context, or null before start-up. */
	public static Context getContext() {
		return context;
	}
}
