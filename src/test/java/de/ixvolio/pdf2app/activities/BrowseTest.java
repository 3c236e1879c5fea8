/*
 * Launches the whole app through a new AppHost in each test and drives the cover flow, the grid
 * (ListViewGallery), the action bar's drop-down menu and DownloaderService. It then checks the
 * screens, the files under GlobalConfig's base directory and the rows of the app's SQLite
 * database. Screens are looked up by scanning host.screens from the newest, skipping finishing
 * ones, and queued work is flushed with host.runUntilIdle after each tap. Two tests instead step
 * the main looper by hand so that a cancel tap lands while a download is still running. write and
 * rows open the database file directly, to set up states a sync could leave, such as overlapping
 * ids, and to read back what the app stored.
 */
package de.ixvolio.pdf2app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.coverflow.CoverFlow;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.PDFDBAdapter;
import de.ixvolio.pdf2app.coverflow.MagazinesImageAdapter;
import de.ixvolio.pdf2app.coverflow.ReflectingImageAdapter;
import de.ixvolio.pdf2app.gallery.ListViewGallery;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.R;

/**
 * Browse, open, download, cancel, refresh, delete and switch views in the cover flow and the grid,
 * from the launched app against the backend stand-in (catalogue: categories 5 Magazin, 6 Technik,
 * 7 Neuheiten; magazines 12 and 13 in 5, 14 in 6 (for premium), 15 in 7).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * The Robolectric application; its shadow records the broadcasts and services the app starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;

	// ---- jobs ----

	@Test
	public void browseShowsCategoriesThenTheirMagazinesInCoverFlowAndGrid() throws Exception {
		CoverFlowActivity top = launch();
		// captions reads the descriptions from the adapter inside the cover flow, in the flow's
		// order.
		assertEquals("[Magazin, Technik, Neuheiten]", captions(top).toString());
		// getView(1) builds the cover of the second category the same way the flow builds it.
		View cover = flow(top).getAdapter().getView(1, null, flow(top));
		assertEquals("Technik", ((TextView) cover.findViewById(R.id.icon_text)).getText().toString());
		assertEquals(View.VISIBLE, cover.findViewById(R.id.icon_new).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) cover.findViewById(R.id.icon_image)).getDrawable()).getBitmap();
		// The shown bitmap has the width of thumbs/cat6.png, so the cover comes from that file.
		assertEquals(BitmapFactory.decodeFile(base() + "/thumbs/cat6.png").getWidth(), shown.getWidth());

		// Tapping the centred first category opens a new cover flow for its folder, with the
		// extras checked below.
		tapCover(0);
		CoverFlowActivity magazin = last(CoverFlowActivity.class);
		assertEquals(base() + "/cat5", magazin.getIntent().getStringExtra("file"));
		assertEquals("Magazin", magazin.getIntent().getStringExtra("name"));
		assertEquals(base(), magazin.getIntent().getStringExtra("base path"));
		assertEquals("[WinTech Report 1/2024, WinTech Report 2/2024]", captions(magazin).toString());
		// Opening the category clears bit 32 of its status.
		assertEquals("[0]", rows("SELECT status & 32 FROM Categories WHERE _id = 5").toString());

		// Started with the same extras the bar's list icon passes.
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon")
				.putExtra("application_id", GlobalConfig.getAPPLICATION_ID()));
		ListViewGallery grid = last(ListViewGallery.class);
		assertEquals("[Magazin, Technik, Neuheiten]", cells(grid).toString());
		tapCell(grid, 1);
		ListViewGallery technik = last(ListViewGallery.class);
		assertEquals(base() + "/cat6", technik.getIntent().getStringExtra("file"));
		// Technik holds only magazine 14.
		assertEquals("[Technical Notes]", cells(technik).toString());
	}

	@Test
	public void openingAMissingMagazineDownloadsItThenOpensTheReader() throws Exception {
		launch();
		tapCover(0);
		CoverFlowActivity magazin = last(CoverFlowActivity.class);
		tapCover(0);
		// The magazine's pdf is not on disk yet, so the tap asks before downloading anything.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.download_magazine), shadowOf(ask).getMessage().toString());
		// The negative button is the one that agrees to the download here.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();

		// getActionType reports the kind of the service's last job.
		assertEquals(DownloaderService.DOWNLOAD_PDF, DownloaderService.getActionType());
		// The reader is found by its base-path and file-path extras; a null result means it was
		// never opened.
		Activity reader = reader(base() + "/cat5", "mag12");
		assertNotNull(reader);
		assertTrue(reader.getIntent().getBooleanExtra("runLoadPages", false));
		assertTrue(new File(base() + "/cat5/mag12.pdf").length() > 0);
		for (int page = 1; page <= 4; page++) {
			assertTrue(new File(base() + "/cat5/data/mag12/gallery/" + page + ".jpg").exists());
		}
		// The download also fills the Pages, Shapes and Objects tables from the magazine's data.
		assertEquals("[4]", rows("SELECT count(*) FROM Pages WHERE pdf = 12").toString());
		assertTrue(rows("SELECT plain_text FROM Pages WHERE pdf = 12 AND page = 2").get(0).startsWith("Bilder und Film"));
		assertEquals("[4]", rows("SELECT count(*) FROM Shapes WHERE page IN (1201, 1202)").toString());
		assertEquals("[2]", rows("SELECT count(*) FROM Objects WHERE type = 8 AND extras = '503'").toString());
		// (0x100 | 0x20) = 256 + 32 = 288; both bits must be clear once the download is done.
		assertEquals("[0]", rows("SELECT status & " + (0x100 | 0x20) + " FROM PDFs WHERE _id = 12").toString());
		// The progress bar is hidden again after the download ends.
		assertEquals(View.GONE, magazin.findViewById(R.id.downloadProgress).getVisibility());

		// downloaded now: back in the list (the reader's own Back belongs to the reader), a tap
		// opens the reader at once
		reader.finish();
		host.runUntilIdle();
		assertEquals(magazin, host.current());
		// The screen count is noted, so the screen started by the next tap sits at exactly that
		// index.
		int screens = host.screens.size();
		tapCover(0);
		// No dialog comes first: the tap starts the reader straight away.
		assertEquals(PDFReaderAct.class, host.screens.get(screens).getClass());
		assertEquals("mag12", host.screens.get(screens).getIntent().getStringExtra("file path"));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		launch();
		tapCover(0);
		CoverFlowActivity magazin = last(CoverFlowActivity.class);
		// Leaves the download running with the cancel button showing, so the tap below hits a live
		// download.
		View cancel = downloadUntilCancelShows(magazin);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(View.VISIBLE, magazin.findViewById(R.id.downloadProgress).getVisibility());
		assertEquals(View.VISIBLE, magazin.findViewById(R.id.fileName).getVisibility());
		assertEquals(DownloaderService.DOWNLOAD_PDF, DownloaderService.getActionType());

		cancel.performClick();
		host.runUntilIdle();
		// Exactly one DOWNLOAD_CANCELED broadcast is sent, no matter how far the download had got.
		assertEquals(1, broadcasts(DownloaderService.DOWNLOAD_CANCELED));
		assertEquals(View.GONE, cancel.getVisibility());
		assertEquals(View.GONE, magazin.findViewById(R.id.downloadProgress).getVisibility());
		assertEquals(View.GONE, magazin.findViewById(R.id.fileName).getVisibility());
		// lockBackButton is reset, so Back works again after the cancel.
		assertFalse(magazin.lockBackButton);
		assertNull(reader(base() + "/cat5", "mag12"));
		assertSame(magazin, host.current());

		// a sync after the cancel still downloads whole files
		File cover = new File(base() + "/cat7/thumbs/mag15.png");
		// The cover is deleted and magazine 15's version raised, so the refresh below has to fetch
		// this file again.
		cover.delete();
		AppHost.backend().bumpVersion("magazine", 15);
		tapMenu(magazin, 0);
		// decodeFile returns null for a file it cannot decode, so a non-null bitmap means the
		// cover was written in full.
		assertNotNull(BitmapFactory.decodeFile(cover.getPath()));
	}

	@Test
	public void aMagazineForPremiumAsksToLogInDeniesBasicAndOpensForPremium() throws Exception {
		launch();
		// Logged out after launch, so the premium magazine 14 first asks for a login.
		GlobalConfig.logOut(app);
		// tapCover(1) opens Technik; tapCover(0) then taps its only magazine.
		tapCover(1);
		tapCover(0);
		assertTrue(host.current() instanceof LoginActivity);
		// The login screen is closed without logging in through it.
		host.current().finish();
		// as the login screen logs its user in
		GlobalConfig.logIn("ben.koch@example.org", app, new ArrayList<String>(Arrays.asList("basic")));
		host.runUntilIdle();
		tapCover(0);
		// The "basic" permission is not enough for this magazine.
		assertEquals(app.getString(R.string.no_access_magazine),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		GlobalConfig.logIn("anna.berger@example.org", app, new ArrayList<String>(Arrays.asList("premium")));
		tapCover(0);
		assertEquals(app.getString(R.string.download_magazine),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The stored login is cleared again, since this class has no setUp that would clear it for
		// later tests.
		GlobalConfig.logOut(app);
	}

	@Test
	public void refreshChecksForNewsAndSyncs() throws Exception {
		CoverFlowActivity top = launch();
		// The stored version is read before the backend raises it.
		int version = Integer.parseInt(rows("SELECT version_number FROM PDFs WHERE _id = 15").get(0));
		int checks = broadcasts(DownloaderService.UPDATE_CHECK);
		AppHost.backend().bumpVersion("magazine", 15);
		// Row 0 of the drop-down is refresh.
		tapMenu(top, 0);
		// The refresh sends exactly one more UPDATE_CHECK broadcast.
		assertEquals(checks + 1, broadcasts(DownloaderService.UPDATE_CHECK));
		// The sync stores the backend's raised version, one above the old one.
		assertEquals("[" + (version + 1) + "]", rows("SELECT version_number FROM PDFs WHERE _id = 15").toString());
	}

	@Test
	public void deletedItemsStayDeletedAfterTheNextSync() throws Exception {
		CoverFlowActivity top = launch();
		// Centres Neuheiten, since the delete row acts on the centred cover.
		flow(top).setSelection(2);
		host.runUntilIdle();
		tapMenu(top, 3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_delete_category), shadowOf(confirm).getMessage().toString());
		// The negative button confirms here; the category leaves the flow and its folder is
		// removed from disk.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();
		assertEquals("[Magazin, Technik]", captions(top).toString());
		assertFalse(new File(base() + "/cat7").exists());

		tapCover(0);
		// The toggle opens a grid for the same folder, cat5.
		last(CoverFlowActivity.class).action_bar_toggleView_icon.performClick();
		host.runUntilIdle();
		ListViewGallery magazin = last(ListViewGallery.class);
		// Row 3 switches delete mode on, which shows a delete button in each cell.
		tapMenu(magazin, 3);
		GridView grid = magazin.findViewById(R.id.gridview);
		// Cell 1 is magazine 13.
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.delete).getVisibility());
		grid.getChildAt(1).findViewById(R.id.delete).performClick();
		host.runUntilIdle();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_delete), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();
		assertEquals("[WinTech Report 1/2024]", cells(magazin).toString());
		// In these rows itemType is 1 for the deleted category and 2 for the deleted magazine.
		assertEquals("[7|Neuheiten|1, 13|WinTech Report 2/2024|2]",
				rows("SELECT itemId, itemName, itemType FROM deletedItems").toString());

		// delete mode off, then the next sync
		tapMenu(magazin, 3);
		// Counting FINISHED_DOWNLOAD broadcasts shows that the refresh really ran a sync.
		int syncs = broadcasts(DownloaderService.FINISHED_DOWNLOAD);
		tapMenu(magazin, 0);
		assertEquals(syncs + 1, broadcasts(DownloaderService.FINISHED_DOWNLOAD));
		// New adapters read the folders afresh, so they show what the sync left: the deleted items
		// stay away.
		assertEquals("[Magazin, Technik]", captions(new MagazinesImageAdapter(top, base())).toString());
		assertEquals("[WinTech Report 1/2024]", captions(new MagazinesImageAdapter(top, base() + "/cat5")).toString());
	}

	@Test
	public void homeGoesToTheTopTermsOpenTheReaderToggleKeepsTheFolder() throws Exception {
		CoverFlowActivity top = launch();
		tapCover(0);
		CoverFlowActivity magazin = last(CoverFlowActivity.class);
		// Home finishes the sub-folder screen and brings back the top cover flow.
		magazin.action_bar_home_icon.performClick();
		host.runUntilIdle();
		assertTrue(magazin.isFinishing());
		assertSame(top, host.current());

		top.action_bar_terms_icon.performClick();
		host.runUntilIdle();
		PDFReaderAct terms = last(PDFReaderAct.class);
		assertTrue(terms.getIntent().getBooleanExtra("IS_IMPRESSUM", false));
		assertEquals(base(), terms.getIntent().getStringExtra("base path"));
		String file = terms.getIntent().getStringExtra("file path");
		// The file-path extra is relative to the base path and has no ".pdf"; joined, it must name
		// GlobalConfig's terms file.
		assertEquals(new File(GlobalConfig.getGlobalTermsFile()), new File(base(), file + ".pdf"));
		assertTrue(new File(base(), file + ".pdf").length() > 0);
		terms.finish();
		host.runUntilIdle();

		tapCover(0);
		// Toggling from the cat5 cover flow opens a grid of the same folder.
		last(CoverFlowActivity.class).action_bar_toggleView_icon.performClick();
		host.runUntilIdle();
		ListViewGallery grid = (ListViewGallery) host.current();
		assertEquals(base() + "/cat5", grid.getIntent().getStringExtra("file"));
		assertEquals("[WinTech Report 1/2024, WinTech Report 2/2024]", cells(grid).toString());
		// Toggling back finishes the grid instead of starting another screen, so the cat5 cover
		// flow is current again.
		grid.action_bar_toggleView_icon.performClick();
		host.runUntilIdle();
		assertTrue(grid.isFinishing());
		assertEquals("[WinTech Report 1/2024, WinTech Report 2/2024]", captions(host.current()).toString());
	}

	// ---- faults ----

	@Test
	public void aMissingMagazineOnlyAsksToDownloadIt() throws Exception {
		launch();
		tapCover(0);
		// The first tap opens Magazin and the second taps magazine 12, whose pdf is missing.
		tapCover(0);
		assertEquals(app.getString(R.string.download_magazine),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(reader(base() + "/cat5", "mag12"));
	}

	@Test
	public void offlineTheGridOnlySaysSo() throws Exception {
		launch();
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon")
				.putExtra("application_id", GlobalConfig.getAPPLICATION_ID()));
		// Opens Magazin in a grid while still online.
		tapCell(last(ListViewGallery.class), 0);
		// With no active network the app sees itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapCell(last(ListViewGallery.class), 0);
		// The app only shows this alert and opens no reader.
		assertEquals("Keine Internet-Verbindung.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(reader(base() + "/cat5", "mag12"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void theLargeBarOpensTheTermsWithoutSearch() throws Exception {
		// With the xlarge-land qualifiers the bar offers an impressum view, reached through the
		// window's decor view.
		launch().getWindow().getDecorView().findViewById(R.id.impressum).performClick();
		host.runUntilIdle();
		assertTrue(last(PDFReaderAct.class).getIntent().getBooleanExtra("IS_IMPRESSUM", false));
	}

	@Test
	@Config(qualifiers = "land")
	public void aStartInLandscapeKeepsTheShorterSideAsTheWidth() throws Exception {
		// Zeroed sizes make the launch measure the display again.
		GlobalConfig.setDisplayHeight(0);
		GlobalConfig.setDisplayWidth(0);
		launch();
		int shorter = app.getResources().getDisplayMetrics().heightPixels;
		assertTrue(shorter < app.getResources().getDisplayMetrics().widthPixels);
		// In landscape the height is the shorter side, and it is stored as the display width.
		assertEquals(shorter, GlobalConfig.getDisplayWidth());
	}

	@Test
	public void theFourRowMenuOfApplication17DoesWhatEachRowShows() throws Exception {
		CoverFlowActivity top = launch();
		int id = GlobalConfig.getAPPLICATION_ID();
		// Application 17 has the four-row menu, so the value is restored in finally even when the
		// tap throws.
		GlobalConfig.setAPPLICATION_ID(17);
		try {
			// refresh, settings, delete, login
			tapMenu(top, 2);
		} finally {
			GlobalConfig.setAPPLICATION_ID(id);
		}
		// Row 2 of that menu is delete: it asks to confirm deleting the category and starts no
		// screen.
		assertSame(top, host.current());
		assertEquals(app.getString(R.string.confirm_delete_category),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theGridAsksToDownloadAMagazineWithoutItsFile() throws Exception {
		launch();
		DatabaseManager db = new DatabaseManager(app);
		db.waitForTurn();
		// Marks magazine 12 NORMAL through the app's own database classes while its pdf is not on
		// disk.
		db.getPDFsDbAdapter().setState(12, PDFDBAdapter.NORMAL);
		db.closePDFsDbAdapter();
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon")
				.putExtra("application_id", GlobalConfig.getAPPLICATION_ID()));
		tapCell(last(ListViewGallery.class), 0);
		// The first tap opens Magazin and the second taps magazine 12, which must still ask to
		// download.
		tapCell(last(ListViewGallery.class), 0);
		assertEquals(app.getString(R.string.download_magazine),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(reader(base() + "/cat5", "mag12"));
	}

	@Test
	public void refreshInAnEmptyGridFolderSyncs() throws Exception {
		launch();
		// Category 50 has no magazines, so its grid is empty.
		write("INSERT INTO Categories (_id, name, parent, position, path, show_date, hide_date, status, version_number)"
				+ " VALUES (50, 'Archiv', 0, 4, ?, 0, 4000000000, 0, 1)", base() + "/cat50");
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon")
				.putExtra("file", base() + "/cat50").putExtra("application_id", GlobalConfig.getAPPLICATION_ID()));
		ListViewGallery empty = last(ListViewGallery.class);
		assertEquals("[]", cells(empty).toString());
		int version = Integer.parseInt(rows("SELECT version_number FROM PDFs WHERE _id = 15").get(0));
		AppHost.backend().bumpVersion("magazine", 15);
		// Refresh from the empty grid still syncs, as the raised version of magazine 15 shows.
		tapMenu(empty, 0);
		assertEquals("[" + (version + 1) + "]", rows("SELECT version_number FROM PDFs WHERE _id = 15").toString());
	}

	@Test
	public void homeIconIsSeenAndTappableInASubFolder() throws Exception {
		launch();
		tapCover(0);
		ImageView home = last(CoverFlowActivity.class).action_bar_home_icon;
		assertNotNull(home.getDrawable());
		// The icon must have a drawable and a non-zero laid-out size, not merely exist.
		assertTrue(home.isShown() && home.getWidth() > 0 && home.getHeight() > 0);
		ViewGroup bar = (ViewGroup) home.getParent();
		int x = home.getLeft() + home.getWidth() / 2;
		int y = home.getTop() + home.getHeight() / 2;
		// Children are walked from the last, which is drawn on top, to the first; the first
		// visible child whose bounds contain the icon's centre is the one a tap there reaches.
		for (int i = bar.getChildCount() - 1; i >= 0; i--) {
			View child = bar.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				// That child must be Home itself, so no sibling covers its centre.
				assertSame("the view taken by a tap on Home", home, child);
				break;
			}
		}
	}

	@Test
	public void deletingRecordsTheItemItselfNotANamesake() throws Exception {
		launch();
		// namesakes in other categories, as a catalogue may have them
		write("UPDATE PDFs SET name = ? WHERE _id = 14", "WinTech Report 1/2024");
		write("UPDATE PDFs SET name = ? WHERE _id = 15", "WinTech Report 2/2024");
		tapCover(0);
		CoverFlowActivity magazin = last(CoverFlowActivity.class);
		// Deletes the centred magazine 12 from the cover flow.
		tapMenu(magazin, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();
		magazin.action_bar_toggleView_icon.performClick();
		host.runUntilIdle();
		ListViewGallery grid = last(ListViewGallery.class);
		tapMenu(grid, 3);
		((GridView) grid.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.delete).performClick();
		host.runUntilIdle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();
		// Only ids 12 and 13 are recorded, not their namesakes 14 and 15.
		assertEquals("[12, 13]", rows("SELECT itemId FROM deletedItems").toString());
	}

	@Test
	public void afterADeleteInTheGridEachRowKeepsItsOwnIcon() throws Exception {
		launch();
		// covers of three widths, as a sync leaves them
		for (int id = 5; id <= 7; id++) {
			FileOutputStream out = new FileOutputStream(base() + "/thumbs/cat" + id + ".png");
			// Widths 10 * id give 50, 60 and 70 pixels for categories 5, 6 and 7.
			Bitmap.createBitmap(10 * id, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		host.start(new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon")
				.putExtra("application_id", GlobalConfig.getAPPLICATION_ID()));
		ListViewGallery grid = last(ListViewGallery.class);
		tapMenu(grid, 3);
		GridView cells = grid.findViewById(R.id.gridview);
		// Deletes cell 0, Magazin, in delete mode.
		cells.getChildAt(0).findViewById(R.id.delete).performClick();
		host.runUntilIdle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runUntilIdle();
		assertEquals("[Technik, Neuheiten]", cells(grid).toString());
		ImageView icon = cells.getAdapter().getView(1, null, cells).findViewById(R.id.icon_image);
		// Row 1 is now Neuheiten, category 7, so its icon must be 70 pixels wide and not the width
		// of the row that was there before.
		assertEquals(70, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aCategoryListsOnlyItsOwnMagazines() throws Exception {
		launch();
		// category 50, whose folder cat50 begins like cat5, with a magazine
		write("INSERT INTO Categories (_id, name, parent, position, path, show_date, hide_date, status, version_number)"
				+ " VALUES (50, 'Archiv', 0, 4, ?, 0, 4000000000, 0, 1)", base() + "/cat50");
		// Status 288 sets both bits 0x100 and 0x20.
		write("INSERT INTO PDFs (_id, name, category, position, path, show_date, hide_date, status, version_number)"
				+ " VALUES (99, 'Archiv 2019', 50, 1, ?, 0, 4000000000, 288, 1)", base() + "/cat50/mag99.pdf");
		tapCover(0);
		// Magazin lists only its own two magazines; "Archiv 2019" from cat50 must not appear.
		assertEquals("[WinTech Report 1/2024, WinTech Report 2/2024]", captions(last(CoverFlowActivity.class)).toString());
	}

	@Test
	public void theGridTurnsWithItsWallpaper() throws Exception {
		launch();
		// Built through an ActivityController so a configuration change can be sent to it.
		ActivityController<ListViewGallery> grid = Robolectric.buildActivity(ListViewGallery.class,
				new Intent(app, ListViewGallery.class).putExtra("ClassName", "action_bar_listView_icon")
						.putExtra("application_id", GlobalConfig.getAPPLICATION_ID())).setup();
		// Switches the device to landscape before the configuration change is delivered.
		RuntimeEnvironment.setQualifiers("+land");
		grid.configurationChange(new Configuration(app.getResources().getConfiguration()));
		// Runs the work the configuration change posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Drawable wallpaper = ((ImageView) grid.get().findViewById(R.id.background_listview)).getDrawable();
		assertTrue(wallpaper.getIntrinsicWidth() > wallpaper.getIntrinsicHeight());
	}

	@Test
	public void aMagazineCancelledAsItsDownloadEndsLosesItsNewBadgeWhenOpened() throws Exception {
		launch();
		// a category sharing the magazine's id, as a catalogue may have it
		write("INSERT INTO Categories (_id, name, parent, position, path, show_date, hide_date, status, version_number)"
				+ " VALUES (12, 'Archiv', 0, 4, ?, 0, 4000000000, 32, 1)", base() + "/cat12");
		tapCover(0);
		CoverFlowActivity magazin = last(CoverFlowActivity.class);
		View cancel = downloadUntilCancelShows(magazin);
		// the download ends in the background; the tap on cancel comes before its result is handled
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 30000;
		while (pool.getActiveCount() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// The cancel is handled before that posted result.
		cancel.performClick();
		host.runUntilIdle();
		// Magazine 12 keeps status 32 after the cancel.
		assertEquals("[32]", rows("SELECT status FROM PDFs WHERE _id = 12").toString());
		tapCover(0);
		last(PDFReaderAct.class).finish();
		host.runUntilIdle();
		// Opening the magazine hides its icon_new badge.
		assertEquals(View.GONE, flow(magazin).getAdapter().getView(0, null, flow(magazin)).findViewById(R.id.icon_new).getVisibility());
		// Category 12 keeps its 32, so only the magazine's own row is changed.
		assertEquals("[32]", rows("SELECT status FROM Categories WHERE _id = 12").toString());

		// the same in the grid
		write("UPDATE PDFs SET status = 32 WHERE _id = 12");
		magazin.action_bar_toggleView_icon.performClick();
		host.runUntilIdle();
		tapCell(last(ListViewGallery.class), 0);
		last(PDFReaderAct.class).finish();
		host.runUntilIdle();
		// After opening from the grid, the magazine's status is 0 and the category's is still 32.
		assertEquals("[0, 32]", rows("SELECT status FROM PDFs WHERE _id = 12 UNION ALL SELECT status FROM Categories WHERE _id = 12").toString());
	}

	@Test
	public void aNewCategoryIsNewsThoughAMagazineWithItsIdWasDeleted() throws Exception {
		CoverFlowActivity top = launch();
		// category 6 came after the last sync; the user had deleted a magazine 6 (ids of categories
		// and magazines may overlap)
		write("DELETE FROM Categories WHERE _id = 6");
		write("INSERT INTO deletedItems (itemId, itemName, itemType) VALUES (6, 'Archiv 2019', 2)");
		tapMenu(top, 0);
		// The sync brings Technik back, since the deleted entry has itemType 2 and cannot hide a
		// category.
		assertEquals("[Magazin, Technik, Neuheiten]", captions(new MagazinesImageAdapter(top, base())).toString());
	}

	// ---- helpers ----

	/**
	 * Taps the magazine at the centre, says yes to the download and starts the service; the screen
	 * is stepped message by message until the cancel button shows, so a tap on it lands while the
	 * download runs.
	 */
	private View downloadUntilCancelShows(CoverFlowActivity screen) throws InterruptedException {
		tapCover(0);
		// The negative button agrees to the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records started services, so the recorded intent is run through the
		// service by hand.
		Intent download = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DownloaderService.class, download).create().startCommand(0, 1);
		View cancel = screen.findViewById(R.id.cancelDownloadButton);
		long deadline = System.currentTimeMillis() + 30000;
		// Stops as soon as the button shows, leaving later queued tasks unrun; while the looper is
		// idle it sleeps so background threads can go on. After 30 seconds it returns the button
		// anyway and the caller's assertion decides.
		while (cancel.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		return cancel;
	}

	private CoverFlowActivity launch() throws Exception {
		// A new host for each test; launch starts the app and ends with a cover flow open.
		host = new AppHost();
		host.launch();
		return last(CoverFlowActivity.class);
	}

	private static String base() {
		return GlobalConfig.getBaseDirectory();
	}

	/** The screen of this type started last and not finishing (a sync may leave other screens above it). */
	private <T extends Activity> T last(Class<T> type) {
		// Returns null when no live screen of that type exists.
		for (int i = host.screens.size() - 1; i >= 0; i--) {
			if (type.isInstance(host.screens.get(i)) && !host.screens.get(i).isFinishing()) {
				return type.cast(host.screens.get(i));
			}
		}
		return null;
	}

	private static CoverFlow flow(Activity screen) {
		return (CoverFlow) screen.findViewById(R.id.coverFlow1);
	}

	private static MagazinesImageAdapter covers(Activity screen) {
		// The flow's ReflectingImageAdapter wraps the MagazinesImageAdapter, which
		// getLinkedAdapter returns.
		return (MagazinesImageAdapter) ((ReflectingImageAdapter) flow(screen).getAdapter()).getLinkedAdapter();
	}

	private static List<String> captions(Activity screen) {
		return captions(covers(screen));
	}

	private static List<String> captions(MagazinesImageAdapter covers) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < covers.getCount(); i++) {
			// Each caption is the adapter's description at that position.
			names.add(covers.getDesc(i).toString());
		}
		return names;
	}

	private static List<String> cells(ListViewGallery screen) {
		GridView grid = screen.findViewById(R.id.gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Every grid item is a Category, magazines included, so the cast holds for any folder.
			names.add(((Category) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Brings the cover to the centre and taps it, as the cover flow only opens its centre cover. */
	private void tapCover(int position) {
		CoverFlow flow = flow(last(CoverFlowActivity.class));
		// runUntilIdle after setSelection lets the flow lay out, so getSelectedView returns the
		// centred cover.
		flow.setSelection(position);
		host.runUntilIdle();
		flow.performItemClick(flow.getSelectedView(), position, flow.getItemIdAtPosition(position));
		host.runUntilIdle();
	}

	private void tapCell(ListViewGallery screen, int position) {
		GridView grid = screen.findViewById(R.id.gridview);
		// getChildAt only finds cells that are laid out, so positions must be visible ones.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		host.runUntilIdle();
	}

	/** Opens the bar's drop-down and taps a row: refresh 0, e-mail 1, settings 2, delete 3, vCard 4, login 5. */
	private void tapMenu(ActionBarMain screen, int row) {
		screen.action_bar_spinner_button.performClick();
		host.runUntilIdle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.spinnerlist);
		// The row view is built fresh from the adapter, and the position is also passed as the
		// row's id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		host.runUntilIdle();
	}

	private Activity reader(String basePath, String file) {
		for (Activity screen : host.screens) {
			if (screen instanceof PDFReaderAct && file.equals(screen.getIntent().getStringExtra("file path"))
					&& basePath.equals(screen.getIntent().getStringExtra("base path"))) {
				return screen;
			}
		}
		return null;
	}

	private int broadcasts(String action) {
		int sent = 0;
		// The shadow keeps every broadcast sent since the test began, so callers compare counts
		// taken before and after an action.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				sent++;
			}
		}
		return sent;
	}

	/** Changes the app's database as a sync of such a catalogue would have left it. */
	private void write(String sql, String... args) {
		// The database file name holds the application id, for example data17.sqlite for id 17.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				app.getDatabasePath("data" + GlobalConfig.getApplicationID() + ".sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql, args);
		// Closed at once, so no handle stays open while the app uses the database.
		db.close();
	}

	/** Each row of the query on the app's database, its columns joined by '|'. */
	private List<String> rows(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				app.getDatabasePath("data" + GlobalConfig.getApplicationID() + ".sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<String>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// A NULL column reads as null and is appended as "null"; a row looks like
				// "7|Neuheiten|1".
				row.append(i > 0 ? "|" : "").append(cursor.getString(i));
			}
			rows.add(row.toString());
		}
		cursor.close();
		db.close();
		return rows;
	}

}
