/*
 * Checks page elements and the per-page login in the reader. Each test opens magazine 12 through
 * ReaderTest.openMagazine, then taps or swipes at page coordinates and follows into the activity
 * or view that answers. Taps and swipes come from ReaderTest, while pinch and shot here build
 * two-finger gestures and screen grabs for the gallery and video checks. The last two tests skip
 * the reader and read the stored PageInfo list from the database. After each test the login is
 * dropped, so each one starts logged out.
 */
package de.ixvolio.pdf2app.activities;

import static de.ixvolio.pdf2app.activities.ReaderTest.draw;
import static de.ixvolio.pdf2app.activities.ReaderTest.swipe;
import static de.ixvolio.pdf2app.activities.ReaderTest.tapPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.gallery.LockableViewPager;
import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.pdf2app.models.Resource;
import de.ixvolio.pdf2app.views.PageLoginView;
import de.ixvolio.pdf2app.views.TouchImageView;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.R;

/**
 * Page elements and the per-page login in the reader (issue 10), on magazine 12 of the backend
 * stand-in: page 1 has an internal link to page 3 (x 50, y 560, 200 x 60) and an external link
 * (x 300), page 2 a gallery of two pictures (x 50, y 560, 200 x 120) and a video (x 300), page 3
 * needs the permission premium.
 */
@RunWith(RobolectricTestRunner.class)
public class PageElementsTest {
	AppHost host;
	/**
	 * The reader activity, whose overlay views include the page login and access-denied views.
	 */
	PDFReaderAct act;
	/**
	 * The page view that taps and swipes are sent to.
	 */
	PDFReader view;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		act = ReaderTest.openMagazine(host);
		view = (PDFReader) act.findViewById(R.id.PDFView);
	}

	@After
	public void logOut() {
		// Logging out on the application keeps a login made through the page login view or
		// GlobalConfig from carrying into the next test.
		GlobalConfig.logOut(RuntimeEnvironment.getApplication());
	}

	@Test
	public void internalLinkGoesToItsPage() {
		// The point 150, 590 lies inside the internal link (x 50 to 250, y 560 to 620), so the
		// reader turns to index 2, which is page 3.
		tapPage(view, 150, 590);
		host.runUntilIdle();
		assertEquals(2, view.getCurrentPage());
	}

	@Test
	public void externalLinkOpensItsPageInTheBrowserScreen() {
		// The point 400, 590 lies inside the external link at x 300, which opens ExternalLink with
		// the link's url.
		tapPage(view, 400, 590);
		host.runUntilIdle();
		ExternalLink browser = (ExternalLink) host.current();
		String url = browser.getIntent().getStringExtra("url");
		assertEquals(System.getProperty("backend.url") + "/web/link.html", url);
		// The WebView is taken as the placeholder frame's first child and must have loaded the
		// same url.
		WebView web = (WebView) ((FrameLayout) browser.findViewById(R.id.webViewPlaceholdered)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		ViewGroup bar = (ViewGroup) browser.getActionBar().getCustomView();
		// The bar's custom view must hold three children.
		assertEquals(3, bar.getChildCount());
	}

	@Test
	public void theBrowsersRefreshReloadsTheFirstPage() {
		tapPage(view, 400, 590);
		host.runUntilIdle();
		ExternalLink browser = (ExternalLink) host.current();
		WebView web = (WebView) ((FrameLayout) browser.findViewById(R.id.webViewPlaceholdered)).getChildAt(0);
		((ViewGroup) browser.getActionBar().getCustomView()).getChildAt(1).performClick();
		// Child 1 of the bar is tapped, and it must cause exactly one reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void serverCredentialsAnswerOnlyTheServersOwnHost() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalLink.class)
				.putExtra(ExternalLink.URL, System.getProperty("backend.url") + "/web/link.html")
				.putExtra(ExternalLink.AUTHORIZATION_HEADER_ON, true);
		// AUTHORIZATION_HEADER_ON makes this browser answer HTTP auth requests.
		ExternalLink browser = Robolectric.buildActivity(ExternalLink.class, intent).setup().get();
		WebView web = (WebView) ((FrameLayout) browser.findViewById(R.id.webViewPlaceholdered)).getChildAt(0);
		final ArrayList<String> answers = new ArrayList<String>();
		// The handler records each answer: the user name on proceed, "cancel" on cancel.
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				answers.add(user);
			}

			@Override
			public void cancel() {
				answers.add("cancel");
			}
		};
		// The first request is for the backend's own host and the second for a foreign host.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, Uri.parse(System.getProperty("backend.url")).getHost(), "app");
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "www.example.org", "app");
		// The own host gets the server user and the foreign host gets cancel, in that order.
		assertEquals("[" + GlobalConfig.getServerUser() + ", cancel]", answers.toString());
	}

	/** Two fingers on the view moving apart from the given span to the other. */
	static void pinch(View v, float fromSpan, float toSpan) {
		// Every event shares down time t. The second finger lands 10 ms later, and five moves 20
		// ms apart widen the span in equal steps: 180 to 300 goes 204, 228, 252, 276, 300. The
		// fingers then lift at 130 and 140 ms.
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		v.dispatchTouchEvent(pinchEvent(t, t, MotionEvent.ACTION_DOWN, 1, props, cx, cy, fromSpan));
		// Pointer index 1 is shifted into the action bits, so the down belongs to the second
		// finger.
		v.dispatchTouchEvent(pinchEvent(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, fromSpan));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(pinchEvent(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, props, cx, cy, fromSpan + (toSpan - fromSpan) * i / 5));
		}
		v.dispatchTouchEvent(pinchEvent(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, toSpan));
		v.dispatchTouchEvent(pinchEvent(t, t + 140, MotionEvent.ACTION_UP, 1, props, cx, cy, toSpan));
	}

	static MotionEvent pinchEvent(long down, long time, int action, int count, MotionEvent.PointerProperties[] props, float cx, float cy, float span) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits half a span left of the centre and pointer 1 half a span right, both
			// on the centre line. With count 1 only the left finger is present.
			coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
	}

	@Test
	public void galleryShowsItsPicturesAndAZoomLocksSwiping() {
		// Swiping from 280 to 40 turns to page 2, index 1.
		swipe(view, 280, 40);
		host.runUntilIdle();
		// The point 150, 620 lies inside the gallery box (x 50 to 250, y 560 to 680).
		tapPage(view, 150, 620);
		host.runUntilIdle();
		GalleryActivity gallery = (GalleryActivity) host.current();
		ArrayList<Resource> pictures = gallery.getIntent().getParcelableArrayListExtra("PictureList");
		assertEquals(2, pictures.size());
		assertTrue(pictures.get(0).getValue().endsWith(".png"));
		LockableViewPager pager = (LockableViewPager) gallery.findViewById(R.id._viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		LinearLayout strip = (LinearLayout) gallery.findViewById(R.id._linearLayout);
		// The thumbnail strip holds one entry per picture; the first child of entry 1 is tapped to
		// select picture 1.
		assertEquals(2, strip.getChildCount());
		((ViewGroup) strip.getChildAt(1)).getChildAt(0).performClick();
		host.runUntilIdle();
		assertEquals(1, pager.getCurrentItem());

		// a pinch on a picture zooms it and locks swiping; a pinch back to scale 1 unlocks it
		TouchImageView picture = (TouchImageView) pager.getChildAt(0);
		// The pinch widens from 180 to 300, so the picture zooms and the pager must refuse the
		// swipe back.
		pinch(picture, 180, 300);
		swipe(pager, 40, 280);
		host.runUntilIdle();
		assertEquals(1, pager.getCurrentItem());
		// Pinching from 300 back to 180 returns the picture to scale 1, and the same swipe now
		// reaches item 0.
		pinch(picture, 300, 180);
		swipe(pager, 40, 280);
		host.runUntilIdle();
		assertEquals(0, pager.getCurrentItem());
	}

	static Bitmap shot(View v) {
		// Draws the view at its current size into an ARGB bitmap; a zero width or height makes
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return shot;
	}

	@Test
	public void videoPlaysItsFileAndTheElementShowsItsName() {
		swipe(view, 280, 40);
		host.runUntilIdle();
		// name is the view point ReaderTest.onView gives for page point 310, 570 on the video
		// element.
		float[] name = ReaderTest.onView(view, 310, 570);
		tapPage(view, 400, 620);
		// The pixel is read before the looper runs, while the element's name is still drawn over
		// the page.
		int during = shot(view).getPixel((int) name[0], (int) name[1]);
		host.runUntilIdle();
		PopupVideoActivity player = (PopupVideoActivity) host.current();
		String path = player.getIntent().getStringExtra("media path");
		assertEquals(GlobalConfig.getBaseDirectory() + "/cat5/data/mag12/504.mp4", path);
		// The media path is built from the base directory, and the media type is 2.
		assertEquals(2, player.getIntent().getIntExtra("media type", 0));
		VideoView video = (VideoView) player.findViewById(R.id.video);
		assertEquals(path, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		// the name shows over the element for a second, then the page is seen again
		assertEquals(0xff7f7f7f, during, 0x010101);
		// After idling, the overlay is gone and the same pixel is white again.
		assertEquals(0xffffffff, shot(view).getPixel((int) name[0], (int) name[1]));
	}

	/** Turns to page 3 (index 2), which needs the permission premium. */
	void toTheLockedPage() {
		// Two swipes from page 1 reach page 3.
		swipe(view, 280, 40);
		swipe(view, 280, 40);
		host.runUntilIdle();
		assertEquals(2, view.getCurrentPage());
	}

	/** Types the user and password into the login view and taps its login button. */
	void logIn(PageLoginView login, String user, String password) {
		((EditText) login.findViewById(R.id.log_in_benutzername_edit_text)).setText(user);
		((EditText) login.findViewById(R.id.log_in_passwort_edit_text)).setText(password);
		login.findViewById(R.id.log_in_button).performClick();
		host.runUntilIdle();
	}

	@Test
	public void aLockedPageAsksForALoginThatUnlocksIt() {
		toTheLockedPage();
		PageLoginView login = (PageLoginView) act.findViewById(R.id.pageLoginViewCenter);
		assertEquals(View.VISIBLE, login.getVisibility());
		// The locked page is kept to compare with the page after unlocking.
		Bitmap locked = shot(view);

		// A wrong password shows a non-empty error and leaves the login view up.
		logIn(login, "anna.berger@example.org", "wrong");
		TextView error = (TextView) login.findViewById(R.id.userError);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(error.getText().length() > 0);
		assertEquals(View.VISIBLE, login.getVisibility());

		// The right password logs in, hides both the login and access-denied views, and the page
		// must draw differently than while locked.
		logIn(login, "anna.berger@example.org", "premium-anna");
		assertTrue(GlobalConfig.isLoggedIn());
		assertEquals(2, view.getCurrentPage());
		assertEquals(View.GONE, login.getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.AccessDeniedViewCenter).getVisibility());
		assertFalse(locked.sameAs(shot(view)));
	}

	@Test
	public void aUserWithoutThePermissionIsDenied() {
		toTheLockedPage();
		// This user logs in but lacks the permission, so the login view gives way to the
		// access-denied view on the same page.
		logIn((PageLoginView) act.findViewById(R.id.pageLoginViewCenter), "ben.koch@example.org", "basic-ben");
		assertTrue(GlobalConfig.isLoggedIn());
		assertEquals(2, view.getCurrentPage());
		assertEquals(View.GONE, act.findViewById(R.id.pageLoginViewCenter).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.AccessDeniedViewCenter).getVisibility());
	}

	@Test
	public void theLoginViewsForgottenLinkOpensItsScreen() {
		toTheLockedPage();
		PageLoginView login = (PageLoginView) act.findViewById(R.id.pageLoginViewCenter);
		// this app (23) has registration switched off (GlobalConfig.IS_REGISTRATION_ENABLED): no Register link
		assertEquals(View.GONE, login.findViewById(R.id.register).getVisibility());
		// The forgotten-password link opens ForgottenPasswordActivity.
		login.findViewById(R.id.log_in_passwort_vergessen_text).performClick();
		host.runUntilIdle();
		assertTrue(host.current() instanceof ForgottenPasswordActivity);
	}

	/** The pages as the download stored them, read as the reader loads them. */
	ArrayList<PageInfo> pages() {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// waitForTurn is called before reading, and both the page adapter and the manager are
		// closed before the list is returned.
		db.waitForTurn();
		ArrayList<PageInfo> pages = db.getPagesDbAdapter().getPages(GlobalConfig.getBaseDirectory() + "/cat5/mag12.pdf");
		db.closePageDbAdapter();
		db.close();
		return pages;
	}

	@Test
	public void anElementIsTouchedInsideItsEdgesOnly() {
		// On page 1, type 6 is found just inside the internal link's corner at 51, 561, and type 7
		// just inside the external link's far corner at 499, 619.
		PageInfo first = pages().get(0);
		assertEquals(6, first.getTouched(51, 561).getType());
		assertEquals(7, first.getTouched(499, 619).getType());
		// The left edge, the bottom edge, the gap between the links at 275 and a point far above
		// all miss, so an element's edges count as outside it.
		assertNull(first.getTouched(50, 590));
		assertNull(first.getTouched(150, 620));
		assertNull(first.getTouched(275, 590));
		assertNull(first.getTouched(300, 300));
	}

	@Test
	public void aPagePermissionAgainstTheUsersPermissions() {
		ArrayList<PageInfo> pages = pages();
		// The list is read once, yet requiresLogin changes with each login below, so it consults
		// the current user's permissions when called.
		assertFalse(GlobalConfig.isLoggedIn());
		assertTrue(pages.get(2).requiresLogin());
		assertFalse(pages.get(0).requiresLogin());
		ArrayList<String> basic = new ArrayList<String>();
		basic.add("basic");
		GlobalConfig.logIn("ben.koch@example.org", act, basic);
		// basic does not satisfy the page's premium, premium does, and logging out locks the page
		// again.
		assertTrue(pages.get(2).requiresLogin());
		ArrayList<String> premium = new ArrayList<String>();
		premium.add("premium");
		GlobalConfig.logIn("anna.berger@example.org", act, premium);
		assertFalse(pages.get(2).requiresLogin());
		GlobalConfig.logOut(act);
		assertTrue(pages.get(2).requiresLogin());
	}
}
