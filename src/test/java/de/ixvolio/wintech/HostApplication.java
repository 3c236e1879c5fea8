package de.ixvolio.wintech;

import android.app.Application;

import java.io.IOException;

/**
 * The host's application for every test (robolectric.properties): starts the backend stand-in
 * through AppHost.backend() before any test can load the app's config class, which reads
 * backend.url once. It adds no behaviour of the app's own.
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
