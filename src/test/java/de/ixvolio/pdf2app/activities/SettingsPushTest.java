/*
 * Robolectric tests of the settings screen and of push messages, run on an xlarge-land screen so
 * that the action bar carries the settings icon. Each test drives screens through a fresh AppHost,
 * which starts activities and runs queued work until idle. Settings are reached either through the
 * bar icon (openSettings) or by starting SettingsActivity directly, and dialogs are answered
 * through click(). Results are then read from the "coverflow" preferences, the deletedItems table,
 * the activities that were started, the recorded broadcasts and the posted notifications. Pushes
 * are broadcast as RECEIVE intents.
 */
package de.ixvolio.pdf2app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.gallery.ListViewGallery;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.MainActivity;
import de.ixvolio.wintech.R;

/**
 * Issue 13: the settings screen (push and sync switches, restore) and push messages. Runs on a
 * large landscape screen, where the action bar shows the settings icon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SettingsPushTest {

	/**
	 * The Robolectric application, used for services, broadcasts, preferences, the database path
	 * and system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced in setUp, so no test sees screens started by another.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// the app id as MainActivity sets it in a process it runs in
		GlobalConfig.setAPPLICATION_ID(GlobalConfig.SPOT_APP_ID);
	}

	@Test
	public void settingsSwitchAsksRestartCancelPutsBackOkRestarts() {
		host.start(new Intent(app, CoverFlowActivity.class));
		Activity settings = openSettings();
		CheckBox push = (CheckBox) settings.findViewById(R.id.check_box_settings);
		push.performClick();
		// Clicking the push switch first asks for a restart and leaves the choice to the dialog.
		assertEquals(app.getString(R.string.restart_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancel puts the box back to checked and keeps the stored value true; the default false
		// means only a stored true passes.
		assertTrue(push.isChecked());
		assertTrue(prefs().getBoolean("push" + GlobalConfig.SPOT_APP_ID, false));

		push.performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		// OK stores false and restarts through MainActivity; the default true means only a stored
		// false passes.
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertFalse(prefs().getBoolean("push" + GlobalConfig.SPOT_APP_ID, true));
	}

	@Test
	public void restoreBringsDeletedCategoryBackAndCloses() {
		// The DOWNLOAD sync fills the database with the categories that the grid lists.
		app.startService(new Intent(app, DownloaderService.class).putExtra("type", DownloaderService.DOWNLOAD));
		host.runUntilIdle();
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon"));
		Activity grid = host.current();
		// The bar's delete icon is clicked before the delete button of the grid's second cell.
		grid.getActionBar().getCustomView().findViewById(R.id.delete_ImageView).performClick();
		host.runUntilIdle();
		((GridView) grid.findViewById(R.id.gridview)).getChildAt(1).findViewById(R.id.delete).performClick();
		host.runUntilIdle();
		// the confirmation's "yes" is its negative button
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();
		// The deletion is recorded as one row of deletedItems.
		assertEquals(1, deletedItems());

		Activity settings = openSettings();
		settings.findViewById(R.id.restore).performClick();
		host.runUntilIdle();
		// Restore empties deletedItems and closes the settings screen; the reopened grid lists 3
		// entries.
		assertTrue(settings.isFinishing());
		assertEquals(0, deletedItems());
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon"));
		assertEquals(3, ((GridView) host.current().findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void restoreOfflineOffersWirelessSettings() {
		// With no active network, restore asks to go online instead of restoring.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity settings = host.start(new Intent(app, SettingsActivity.class)).current();
		settings.findViewById(R.id.restore).performClick();
		assertEquals(app.getString(R.string.no_internet_con), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the system wireless settings, and the settings screen stays
		// open.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void pushShowsNotificationThatStartsTheUpdateCheck() throws Exception {
		// A push of type deleted_messages posts no notification.
		push(push().putExtra("message_type", "deleted_messages"));
		assertTrue(notifications().isEmpty());

		push(push());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock has been taken exactly once and released again by the time the push is
		// handled.
		assertEquals(1, shadowOf(wakeLock).getTimesHeld());
		assertFalse(wakeLock.isHeld());
		Notification notification = notifications().get(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Neue Ausgabe", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_wintech, notification.getSmallIcon().getResId());

		// Firing the notification's intent opens StartDownload as the first screen and broadcasts
		// UPDATE_CHECK.
		notification.contentIntent.send();
		host.runUntilIdle();
		assertTrue(host.screens.get(0) instanceof StartDownload);
		assertTrue(updateCheckSent());
	}

	@Test
	public void pushSwitchOffShowsNoNotification() throws Exception {
		Activity settings = host.start(new Intent(app, SettingsActivity.class)).current();
		// The restart dialog is left unanswered, and still the push must post nothing.
		settings.findViewById(R.id.check_box_settings).performClick();
		push(push());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void cancelPutsBackTheSyncSwitch() {
		Activity settings = host.start(new Intent(app, SettingsActivity.class)).current();
		CheckBox sync = (CheckBox) settings.findViewById(R.id.auto_sync_checkbox_settings);
		// The state is read rather than assumed; the default !before means only a stored value
		// equal to before passes.
		boolean before = sync.isChecked();
		sync.performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(before, sync.isChecked());
		assertEquals(before, prefs().getBoolean("sync" + GlobalConfig.SPOT_APP_ID, !before));
	}

	@Test
	public void syncSwitchShownOnWhenNothingStored() {
		Activity settings = host.start(new Intent(app, SettingsActivity.class)).current();
		// With no stored sync value, the switch is shown checked.
		assertTrue(((CheckBox) settings.findViewById(R.id.auto_sync_checkbox_settings)).isChecked());
	}

	@Test
	public void processStartedByPushSyncsItsOwnApp() throws Exception {
		// The app id is the one a newly started process holds, not the one set in setUp; the
		// notification must still lead to an update check.
		GlobalConfig.setAPPLICATION_ID(freshProcessAppId());
		push(push());
		notifications().get(0).contentIntent.send();
		host.runUntilIdle();
		assertTrue(updateCheckSent());
	}

	/** Clicks the settings icon of the action bar of the screen on top. */
	private Activity openSettings() {
		host.current().getActionBar().getCustomView().findViewById(R.id.settings).performClick();
		host.runUntilIdle();
		assertTrue(host.current() instanceof SettingsActivity);
		return host.current();
	}

	/**
	 * Idling the main looper runs the work that the button's handler posted.
	 */
	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		// Preference keys here carry the app id as a suffix, as in "push" + SPOT_APP_ID.
		return app.getSharedPreferences("coverflow", Context.MODE_PRIVATE);
	}

	/** A push message as the system delivers it to the app. */
	private Intent push() {
		// The "message" extra becomes the notification text, "Neue Ausgabe".
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Neue Ausgabe");
	}

	private void push(Intent push) {
		app.sendBroadcast(push);
		// Running until idle lets the receiver, and anything it starts, finish before checks.
		host.runUntilIdle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private boolean updateCheckSent() {
		// Scans every broadcast the shadow application recorded during the test.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (DownloaderService.UPDATE_CHECK.equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private long deletedItems() {
		// Opens the app's "data<id>.sqlite" file directly; flags 0 is OPEN_READWRITE.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("data" + GlobalConfig.SPOT_APP_ID + ".sqlite").getPath(), null, 0);
		long count = DatabaseUtils.queryNumEntries(db, "deletedItems");
		db.close();
		return count;
	}

	/** The app id GlobalConfig holds in a new process before any activity ran: its class loaded and initialised afresh. */
	private static int freshProcessAppId() throws Exception {
		final String name = GlobalConfig.class.getName();
		// The class bytes come from the same loader that loaded the GlobalConfig the tests use.
		InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
		final byte[] code = in.readAllBytes();
		in.close();
		// Every other name is delegated to the parent, while GlobalConfig is defined anew from
		// those bytes, so its statics initialise from scratch without touching the shared copy.
		ClassLoader fresh = new ClassLoader(GlobalConfig.class.getClassLoader()) {
			@Override
			protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				Class<?> loaded = findLoadedClass(className);
				// findLoadedClass prevents a second define of the same name, which would throw
				// LinkageError.
				return loaded != null ? loaded : defineClass(className, code, 0, code.length);
			}
		};
		// getApplicationID is called as a static method (null receiver), and its boxed result is
		// unboxed.
		return (Integer) fresh.loadClass(name).getMethod("getApplicationID").invoke(null);
	}
}
