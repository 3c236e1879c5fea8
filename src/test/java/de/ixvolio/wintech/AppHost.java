package de.ixvolio.wintech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import de.ixvolio.backend.BackendStandIn;

/**
 * The host's part of running the app under Robolectric, as Android would do it: the backend
 * stand-in on loopback, the launcher intent, and starting each service and activity the app asks
 * for, in the order asked, while the main looper and the app's background work run until idle.
 * It adds no behaviour of the app's own.
 */
public class AppHost {

	private static BackendStandIn backend;

	/** every activity started so far, in the order started */
	public final List<Activity> screens = new ArrayList<Activity>();
	/** every service started so far, in the order started */
	public final List<Service> services = new ArrayList<Service>();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private int startId;
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	/** screens covered by a later one or finished: stopped (and destroyed once finished), as Android does */
	private final Set<Activity> stopped = new HashSet<Activity>();
	private final Set<Activity> destroyed = new HashSet<Activity>();

	/**
	 * The backend the app talks to, started once per JVM on a free loopback port before the app's
	 * config class reads backend.url, unless backend.url is given on the command line.
	 */
	public static synchronized BackendStandIn backend() throws IOException {
		if (backend == null) {
			backend = new BackendStandIn(0, Paths.get("stubs/backend/data"), Paths.get("target/backend-state/" + System.nanoTime()));
			if (System.getProperty("backend.url") == null) {
				System.setProperty("backend.url", backend.url());
			}
		}
		return backend;
	}

	public AppHost() throws IOException {
		backend();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Sends the launcher intent (MAIN / LAUNCHER) to MainActivity and runs until idle. */
	public AppHost launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		return start(launcher);
	}

	/** Starts an activity the way the system would deliver the intent, and runs until idle. */
	public AppHost start(Intent intent) {
		startActivity(intent);
		runUntilIdle();
		return this;
	}

	/** The activity last started that is not finishing. */
	public Activity current() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).isFinishing()) {
				return screens.get(i);
			}
		}
		return null;
	}

	/** Runs the main looper, the started services and activities and the background work until nothing more happens. */
	public void runUntilIdle() {
		long deadline = System.currentTimeMillis() + 120000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			boolean busy = false;
			Intent service;
			while ((service = shadowApp.getNextStartedService()) != null) {
				startService(service);
				busy = true;
			}
			Intent activity;
			while ((activity = shadowApp.getNextStartedActivity()) != null) {
				startActivity(activity);
				busy = true;
			}
			busy |= settleScreens();
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			for (Service started : services) {
				// an IntentService works on its own thread until it stops itself
				busy |= started instanceof IntentService && !shadowOf(started).isStoppedBySelf();
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
			services.add(service);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			List<Activity> covered = new ArrayList<Activity>();
			for (Activity screen : screens) {
				if (!stopped.contains(screen) && controllers.containsKey(screen)) {
					controllers.get(screen).pause();
					covered.add(screen);
				}
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			for (Activity screen : covered) {
				controllers.get(screen).stop();
				stopped.add(screen);
			}
			controllers.put(controller.get(), controller);
			screens.add(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Destroys the finished screens and brings the top screen back when it was covered. */
	private boolean settleScreens() {
		boolean changed = false;
		for (Activity screen : screens) {
			// a screen a test built itself is left to that test
			if (screen.isFinishing() && !destroyed.contains(screen) && controllers.containsKey(screen)) {
				if (!stopped.contains(screen)) {
					controllers.get(screen).pause().stop();
					stopped.add(screen);
				}
				controllers.get(screen).destroy();
				destroyed.add(screen);
				changed = true;
			}
		}
		Activity top = current();
		if (top != null && stopped.contains(top) && controllers.containsKey(top)) {
			controllers.get(top).restart().resume();
			stopped.remove(top);
			changed = true;
		}
		return changed;
	}

	/** Prints each screen reached and saves a screenshot of each under target/screens/. */
	public void saveScreens() throws IOException {
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < screens.size(); i++) {
			Activity screen = screens.get(i);
			String name = (i + 1) + "-" + screen.getClass().getSimpleName();
			System.out.println("screen " + name + (screen.isFinishing() ? " (finished)" : "") + ": " + screen.getTitle());
			View root = screen.getWindow().getDecorView();
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(shot));
				FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
		}
	}
}
