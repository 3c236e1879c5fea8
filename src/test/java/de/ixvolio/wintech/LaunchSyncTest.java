/*
 * Runs the app against the local backend through AppHost and checks what a launch and a later sync
 * leave behind: catalogue rows in the app's database, covers and the terms file on disk, the push
 * token and statistics the backend stored, and the screens reached. The backend is started once
 * per JVM and shared by every test. A test that switches a backend config value sets it back in a
 * finally block, so later tests see the default. The id service and the database turn are driven
 * directly, without a launch.
 */
package de.ixvolio.wintech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixvolio.backend.BackendStandIn;
import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.pdf2app.activities.DownloaderService;
import de.ixvolio.pdf2app.activities.ServiceId;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.coverflow.CoverFlow;
import de.ixvolio.pdf2app.coverflow.MagazinesImageAdapter;
import de.ixvolio.pdf2app.coverflow.ReflectingImageAdapter;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.helpers.Settings;

/**
 * The first job: launch and sync against the backend stand-in, then the faults mended on its path.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSyncTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** the first column of a query on the app's database */
	private List<Long> column(String sql) {
		// Opens the app's database file read-only for each query and closes it afterwards, so each
		// call sees what the app has written so far.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("data" + GlobalConfig.getApplicationID() + ".sqlite").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		List<Long> out = new ArrayList<Long>();
		// An empty result gives an empty list, which prints as "[]".
		while (c.moveToNext()) {
			out.add(c.getLong(0));
		}
		c.close();
		db.close();
		return out;
	}

	private static String state(String name) throws Exception {
		// Reads a backend state file whole as UTF-8; Files.readAllBytes throws if the backend has
		// not written it yet.
		return new String(Files.readAllBytes(AppHost.backend().stateFile(name)), StandardCharsets.UTF_8);
	}

	private void startService(int type) {
		// Only queues the intent; the service runs when AppHost.runUntilIdle takes it from the
		// started-services queue.
		app.startService(new Intent(app, DownloaderService.class).putExtra(DownloaderService.TYPE, type));
	}

	@Test
	public void launchSyncsTheCatalogueIntoTheCoverFlow() throws Exception {
		// The backend rewrites each state file in full on every save. The file existing at the end
		// therefore shows it was written during this launch, though it may still hold entries from
		// earlier tests.
		Files.deleteIfExists(AppHost.backend().stateFile(BackendStandIn.PUSH_TOKENS));
		Files.deleteIfExists(AppHost.backend().stateFile(BackendStandIn.STATISTICS));
		AppHost host = new AppHost().launch();

		// ORDER BY makes the comparison independent of insert order.
		assertEquals("[5, 6, 7]", column("SELECT _id FROM Categories ORDER BY _id").toString());
		assertEquals("[12, 13, 14, 15]", column("SELECT _id FROM PDFs ORDER BY _id").toString());
		CoverFlowActivity coverFlow = (CoverFlowActivity) host.current();
		CoverFlow view = (CoverFlow) coverFlow.findViewById(R.id.coverFlow1);
		// The cover flow's adapter wraps the magazines adapter; getLinkedAdapter reaches the inner
		// one, whose descriptions are compared.
		MagazinesImageAdapter adapter = (MagazinesImageAdapter) ((ReflectingImageAdapter) view.getAdapter()).getLinkedAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(adapter.getDesc(i).toString());
		}
		assertEquals("[Magazin, Technik, Neuheiten]", shown.toString());

		String base = GlobalConfig.getBaseDirectory();
		for (String cover : new String[] { "thumbs/cat5.png", "thumbs/cat7.png", "cat5/thumbs/mag13.png", "cat6/thumbs/mag14.png" }) {
			// File.length() is 0 for a missing file as well, so this fails both when a cover is
			// absent and when it is empty.
			assertTrue(cover, new File(base, cover).length() > 0);
		}
		assertTrue(new File(GlobalConfig.getTermsFile()).length() > 0);
		assertTrue(state(BackendStandIn.PUSH_TOKENS).contains(new Settings().getGCMRegistationId(app)));
		assertTrue(state(BackendStandIn.STATISTICS).contains("Android"));
	}

	/**
	 * Simple class names of every activity started, in start order, including finished ones.
	 */
	private static String screens(AppHost host) {
		List<String> screens = new ArrayList<String>();
		for (Activity screen : host.screens) {
			screens.add(screen.getClass().getSimpleName());
		}
		return screens.toString();
	}

	@Test
	public void syncOpensNoReaderOverTheCoverFlow() throws Exception {
		// Since finished screens stay in the list, exactly these two means no reader was ever
		// started on top of the cover flow.
		assertEquals("[MainActivity, CoverFlowActivity]", screens(new AppHost().launch()));
	}

	@Test
	public void syncOpensNoReaderOverTheListView() throws Exception {
		// With coverflow off, the launch ends on ListViewGallery instead of the cover flow.
		AppHost.backend().setConfig("coverflow", false);
		try {
			assertEquals("[MainActivity, ListViewGallery]", screens(new AppHost().launch()));
		} finally {
			AppHost.backend().setConfig("coverflow", true);
		}
	}

	@Test
	public void theIdServiceKeepsSendingItsUpdatesUntilAnswered() {
		ServiceId service = Robolectric.buildService(ServiceId.class).create().startCommand(0, 1).get();
		// Twelve seconds of main-looper time with no answer must produce two sends of the update
		// broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		int sent = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			sent += "com.example.pdfapp".equals(intent.getAction()) ? 1 : 0;
		}
		assertEquals(2, sent);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The broadcast carrying the package extra is the answer; after one idle pass the service
		// must have stopped itself.
		app.sendBroadcast(new Intent("com.example.pdfapp").putExtra("package", "com.example.pdfapp"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void serverWithoutCategoriesGetsNoCategories() throws Exception {
		AppHost.backend().setConfig("has_categories", false);
		try {
			new AppHost().launch();
		} finally {
			AppHost.backend().setConfig("has_categories", true);
		}

		// Checked after the config is restored, so a failed assert cannot leave categories
		// switched off for other tests.
		assertEquals("[]", column("SELECT _id FROM Categories").toString());
	}

	@Test
	public void appSwitchedOffGivesTheDatabaseTurnBack() throws Exception {
		AppHost host = new AppHost();
		AppHost.backend().setConfig("is_android_enabled", false);
		try {
			startService(DownloaderService.DOWNLOAD_IMPRESSUM);
			host.runUntilIdle();
		} finally {
			AppHost.backend().setConfig("is_android_enabled", true);
		}

		final DatabaseManager dbManager = new DatabaseManager(app);
		// A second thread takes and releases the turn. join waits at most 10 s, so a turn still
		// held after the switched-off download shows as a thread still alive.
		Thread next = new Thread(new Runnable() {
			public void run() {
				dbManager.waitForTurn();
				dbManager.unlockDatabase();
			}
		});
		next.start();
		next.join(10000);
		boolean waiting = next.isAlive();
		if (waiting) {
			// the turn is static: give it back so the other tests can go on
			dbManager.unlockDatabase();
		}
		assertFalse(waiting);
	}

	@Test
	public void categoryEditedOnTheServerCountsAsAnUpdate() throws Exception {
		AppHost host = new AppHost().launch();
		// the app stores the time of its sync in seconds: the edit comes a second later
		Thread.sleep(1100);
		// touch changes only updated_at and keeps version_number, so the check must notice the
		// edit by its time alone.
		AppHost.backend().touch("category", 6);
		// Clears earlier broadcasts so only those sent during this GET_CONFIG run are inspected.
		shadowOf(app).clearBroadcastIntents();
		startService(DownloaderService.GET_CONFIG);
		host.runUntilIdle();

		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			sent.add(intent.getAction());
		}
		// Passing the action list as the message shows every action sent when UPDATE_CHECK is
		// missing.
		assertTrue(sent.toString(), sent.contains(DownloaderService.UPDATE_CHECK));
	}
}
