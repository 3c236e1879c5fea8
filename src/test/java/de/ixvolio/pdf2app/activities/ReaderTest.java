package de.ixvolio.pdf2app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.radaee.pdf.Document;

import de.ixvolio.backend.BackendStandIn;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.R;

/**
 * Reading a downloaded magazine (issue 9): magazine 12 of the backend stand-in (4 pages) is
 * downloaded as the cover flow asks for it (DownloaderService type 6) and opened in PDFReaderAct
 * with the extras the cover flow passes after a download.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	AppHost host;
	PDFReaderAct act;
	PDFReader view;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		act = openMagazine(host);
		view = (PDFReader) act.findViewById(R.id.PDFView);
	}

	/** What MainActivity sets at its start, then the download and the reader as the cover flow starts them. */
	static PDFReaderAct openMagazine(AppHost host) {
		Application app = RuntimeEnvironment.getApplication();
		GlobalConfig.setAPPLICATION_ID(GlobalConfig.SPOT_APP_ID);
		GlobalConfig.getUser(app);
		Intent download = new Intent(app, DownloaderService.class);
		download.putExtra("pdf_id", 12L);
		download.putExtra("position", 0);
		download.putExtra("type", 6);
		app.startService(download);
		host.runUntilIdle();
		Intent read = new Intent(app, PDFReaderAct.class);
		read.putExtra("base path", GlobalConfig.getBaseDirectory() + "/cat5");
		read.putExtra("file path", "mag12");
		read.putExtra("runLoadPages", true);
		// started as AppHost starts activities, keeping the controller for a rotation
		controller = Robolectric.buildActivity(PDFReaderAct.class, read).setup();
		host.screens.add(controller.get());
		host.runUntilIdle();
		draw(controller.get());
		return controller.get();
	}

	static ActivityController<PDFReaderAct> controller;

	/** The reader recreated as after a rotation. */
	void rotate() {
		controller.recreate();
		host.screens.add(controller.get());
		host.runUntilIdle();
		act = controller.get();
		view = (PDFReader) act.findViewById(R.id.PDFView);
		draw(act);
	}

	/** Draws the activity's window as the display does; the picture is returned. */
	static Bitmap draw(Activity a) {
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot;
	}

	/** A quick swipe over the middle of the view, from fromX to toX. */
	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** View coordinates of a point of the page shown, in PDF points from its top left (the page fitted to the view). */
	static float[] onView(PDFReader v, float px, float py) {
		Document doc = new Document();
		doc.Open(GlobalConfig.getBaseDirectory() + "/cat5/mag12.pdf", "");
		float w = doc.GetPageWidth(v.getCurrentPage()), h = doc.GetPageHeight(v.getCurrentPage());
		doc.Close();
		float fit = Math.min(v.getWidth() / w, v.getHeight() / h);
		return new float[] { (v.getWidth() - w * fit) / 2 + px * fit, (v.getHeight() - h * fit) / 2 + py * fit };
	}

	/** A tap at a point of the page shown, in PDF points. */
	static void tapPage(PDFReader v, float px, float py) {
		float[] at = onView(v, px, py);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, at[0], at[1], 0));
	}

	@Test
	public void readTurnsPagesAndBackRecordsTheReadingTime() throws Exception {
		assertEquals(0, view.getCurrentPage());
		host.saveScreens();
		swipe(view, 280, 40);
		host.runUntilIdle();
		assertEquals(1, view.getCurrentPage());
		swipe(view, 40, 280);
		host.runUntilIdle();
		assertEquals(0, view.getCurrentPage());

		act.onBackPressed();
		host.runUntilIdle();
		assertTrue(act.isFinishing());

		// the next sync (DownloaderService type 1, as MainActivity starts it) posts the statistics
		Intent sync = new Intent(act, DownloaderService.class);
		sync.putExtra("type", 1);
		act.startService(sync);
		host.runUntilIdle();
		String stats = new String(Files.readAllBytes(AppHost.backend().stateFile(BackendStandIn.STATISTICS)), "UTF-8");
		String last = stats.substring(stats.lastIndexOf("received_at"));
		assertTrue(last, last.contains("{\"magazine_id\":\"12\",\"times_opened\":\"1\""));
	}

	@Test
	public void pageTurningStopsAtTheFirstAndLastPage() {
		swipe(view, 40, 280);
		host.runUntilIdle();
		assertEquals(0, view.getCurrentPage());
		for (int i = 0; i < 4; i++) {
			swipe(view, 280, 40);
			host.runUntilIdle();
		}
		assertEquals(3, view.getCurrentPage());
	}

	@Test
	public void starBookmarksThePageAndLeadsBackToIt() {
		act.action_bar_star.performClick();
		host.runUntilIdle();
		assertEquals("selected", act.action_bar_star.getTag());
		swipe(view, 280, 40);
		swipe(view, 280, 40);
		host.runUntilIdle();
		assertEquals(2, view.getCurrentPage());
		act.action_bar_star.performClick();
		host.runUntilIdle();
		assertEquals(0, view.getCurrentPage());
	}

	@Test
	public void anIdUpdateNamingThisAppIsNotPassedOnWithoutEnd() {
		String own = GlobalConfig.getPackageName();
		act.sendBroadcast(new Intent(own).putExtra("package", own));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		int sent = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent += own.equals(intent.getAction()) ? 1 : 0;
		}
		assertEquals(1, sent);
	}

	/** Opens the search dialog, types the text and presses the search key; returns the dialog. */
	Dialog search(String text) {
		act.action_bar_search.performClick();
		host.runUntilIdle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText box = (EditText) dialog.findViewById(R.id.searchbox);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.runUntilIdle();
		return dialog;
	}

	/** The rows of the result list as "Page: n|text". */
	/** Searches as {@link #search(String)} does and returns the rows shown; nothing may crash meanwhile. */
	String searchWithoutCrash(String text) {
		final ArrayList<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		String shown;
		try {
			shown = rows(search(text));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
		assertEquals("[]", crashes.toString());
		return shown;
	}

	static String rows(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.foundlist);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.append(((TextView) row.findViewById(R.id.page)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.text)).getText()).append('\n');
		}
		return out.toString();
	}

	@Test
	public void searchListsTheHitsAndATapGoesToItsPage() {
		Dialog dialog = search("Wartungsplan");
		assertEquals("Page: 3|...Premium-Inhalt: Der Wartungsplan für Get...\n", rows(dialog));
		ListView list = (ListView) dialog.findViewById(R.id.foundlist);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.runUntilIdle();
		assertFalse(dialog.isShowing());
		assertEquals(2, view.getCurrentPage());
	}

	@Test
	public void searchIgnoresCaseAndShowsTwentyLettersAroundEachHit() {
		String rows = rows(search("ROTORBLATT"));
		assertEquals("Page: 1|...n neuen Sensoren im Rotorblatt.\nZur Wart...\n", rows);
	}

	@Test
	public void aHitNearTheEndOfThePageKeepsItsLastLetter() {
		// page 4's text ends "...Service aus einer Hand."
		assertEquals("Page: 4|...d Service aus einer Hand....\n", rows(search("hand")));
	}

	@Test
	public void aSearchWithoutLoadedPagesFindsNothingAndDoesNotCrash() {
		act = Robolectric.buildActivity(PDFReaderAct.class, new Intent(act.getIntent()).putExtra("runLoadPages", false)).setup().get();
		host.screens.add(act);
		assertEquals("", searchWithoutCrash("Wartungsplan"));
	}

	@Test
	public void searchWantsThreeLetters() {
		assertEquals("", rows(search("Wa")));
		assertEquals(act.getString(R.string.not_enough_characters_to_perform_search), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchHitsSurviveARotation() {
		search("Rotorblatt").dismiss();
		host.runUntilIdle();
		rotate();
		act.action_bar_search.performClick();
		host.runUntilIdle();
		assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.foundlist)).getAdapter().getCount());
	}

	@Test
	public void aTapOnThePageShowsTheThumbnailsAndATapOnOneGoesToItsPage() {
		tapPage(view, 300, 200);
		host.runUntilIdle();
		ThumbnailsFragment strip = (ThumbnailsFragment) act.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(strip);
		assertTrue(strip.isVisible());
		LinearLayout cells = (LinearLayout) strip.getView().findViewById(R.id._linearLayout);
		assertEquals(4, cells.getChildCount());
		// each cell shows the page picture the download rendered
		assertTrue(cells.getChildAt(3).getWidth() > 0);
		cells.getChildAt(2).performClick();
		host.runUntilIdle();
		assertEquals(2, view.getCurrentPage());
		View scroller = strip.getView().findViewById(R.id.horizontal);
		assertTrue(scroller.getScrollX() > 0);
		swipe(view, 40, 280);
		swipe(view, 40, 280);
		host.runUntilIdle();
		assertEquals(0, scroller.getScrollX());
		tapPage(view, 300, 200);
		host.runUntilIdle();
		assertFalse(strip.isVisible());
	}

	@Test
	public void aReloadThatHidesTheThumbnailsDoesNotShowThemAgain() {
		tapPage(view, 300, 200);
		host.runUntilIdle();
		ThumbnailsFragment strip = (ThumbnailsFragment) act.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(strip.isVisible());
		// a failed login reloads the pages, and the reloaded pages reopen the strip
		// (startThumbnailGallery): shown, it hides, and stays hidden on the next reload
		act.loggedOut(false);
		host.runUntilIdle();
		assertFalse(strip.isVisible());
		act.loggedOut(false);
		host.runUntilIdle();
		assertFalse(strip.isVisible());
	}

	@Test
	public void theThumbnailsHideAfterAPauseAndResume() {
		tapPage(view, 300, 200);
		host.runUntilIdle();
		ThumbnailsFragment strip = (ThumbnailsFragment) act.getFragmentManager().findFragmentById(android.R.id.content);
		controller.pause().resume();
		act.closeThumbnails();
		host.runUntilIdle();
		assertFalse(strip.isVisible());
	}

	@Test
	public void aReloadDuringALoadLeavesNoProgressDialogShowing() {
		act.loggedOut(false);
		act.loggedOut(false);
		host.runUntilIdle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void theTermsIconOpensTheTermsInTheReaderWithoutSearch() {
		Intent sync = new Intent(act, DownloaderService.class);
		sync.putExtra("type", 7);
		act.startService(sync);
		host.runUntilIdle();
		act.action_bar_impressum_icon.performClick();
		host.runUntilIdle();
		PDFReaderAct terms = (PDFReaderAct) host.current();
		assertTrue(terms != act);
		assertEquals("condition_terms", terms.getIntent().getStringExtra("file path"));
		assertEquals(View.GONE, terms.action_bar_impressum_icon.getVisibility());
		assertTrue(new File(GlobalConfig.getGlobalTermsFile()).exists());
		assertFalse(terms.isFinishing());
		act = terms;
		// no search in the terms: the search key starts none (a search would fail for want of page texts)
		assertEquals("", searchWithoutCrash("die"));
	}
}
