package de.ixvolio.wintech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric against the backend stand-in (or the backend
 * given with -Dbackend.url), runs it until idle, prints each screen it reached and saves their
 * screenshots under target/screens/. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost();
		System.out.println("backend: " + System.getProperty("backend.url"));
		host.launch();
		host.saveScreens();
	}
}
