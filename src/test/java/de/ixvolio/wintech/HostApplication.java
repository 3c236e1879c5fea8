package de.ixvolio.wintech;

import android.app.Application;

import java.io.IOException;

/**
 * The host's Application for every test (robolectric.properties): a plain Application, as the app
 * declares none, that starts the backend stand-in before the test runs, so that backend.url is set
 * before any of the app's classes read it, whichever test of the JVM comes first.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			AppHost.backend();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
