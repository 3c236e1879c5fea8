/*
 * Drives the e-mail screen end to end under Robolectric. Each test launches the app through
 * AppHost and reaches EmailView through the bar's drop-down, its mail icon, a direct intent or a
 * hand-built controller. It then checks attachments in the tree, fills the form and taps Send. The
 * outcome is read in two places: the latest alert dialog's title or message, and the JSON mail
 * list the backend writes to its state file, which mail() searches by subject suffix. Subjects end
 * in System.nanoTime(), so a test finds its own mail among any stored earlier. The helpers share
 * host and view, so a test must assign view before it calls tap, row, box, type, send or string.
 */
package de.ixvolio.pdf2app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.ixvolio.backend.BackendStandIn;
import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.helpers.PDFTreeAdapter;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.R;
import pl.polidea.treeview.TreeViewList;

/**
 * The e-mail job: from the mail entry of the bar to the mail the backend holds, with the checks on
 * the way and the mended faults.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

	/**
	 * The running app; after each click a helper calls its runUntilIdle, so queued work, new
	 * screens and dialogs settle before the next assertion.
	 */
	private AppHost host;
	/**
	 * The e-mail screen under test; every view helper looks its widgets up here.
	 */
	private EmailView view;

	/** Launches the app; logged in or out as asked (the login screen's own GlobalConfig.logIn). */
	private ActionBarMain launch(boolean loggedIn) throws Exception {
		host = new AppHost().launch();
		// Logging out first gives each test the same starting state, whatever was stored before;
		// launch(false) relies on this to hit the login redirect.
		GlobalConfig.logOut(host.current());
		if (loggedIn) {
			logIn(host.current());
		}
		// The cast holds only while the launched screen is the main bar activity.
		return (ActionBarMain) host.current();
	}

	private static void logIn(Activity on) {
		// Logs in with the one permission premium, passing the application context so the login
		// does not hang on the activity given.
		GlobalConfig.logIn("anna.berger@example.org", on.getApplicationContext(), new ArrayList<String>(Arrays.asList("premium")));
	}

	/** Taps an entry of the bar's drop-down (1 mail, 4 vCard), as on a phone in portrait. */
	private Activity tapInMenu(ActionBarMain main, int position) {
		// The drop-down opens as a dialog. The item click goes to that latest dialog's spinnerlist
		// with position as both position and id, and whatever screen then runs is returned.
		main.action_bar_spinner_button.performClick();
		host.runUntilIdle();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerlist)).performItemClick(null, position, position);
		host.runUntilIdle();
		return host.current();
	}

	private void tap(int id) {
		// The looper runs after the click, so the handler's effects are visible when tap returns.
		view.findViewById(id).performClick();
		host.runUntilIdle();
	}

	/** The tree row showing name, scrolled into view. */
	private View row(String name) {
		// The adapter is scanned rather than the visible children, because the row may be off
		// screen. setSelection scrolls it in, and getChildAt is offset by getFirstVisiblePosition:
		// item 9 with first visible 6 is child 3.
		TreeViewList tree = (TreeViewList) view.findViewById(R.id.tree);
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			if (((PDFTreeAdapter.TreeFile) tree.getAdapter().getItem(i)).name.equals(name)) {
				tree.setSelection(i);
				host.runUntilIdle();
				return tree.getChildAt(i - tree.getFirstVisiblePosition());
			}
		}
		// An unknown name fails at once instead of returning null for a later cast to trip over.
		throw new AssertionError("no row " + name);
	}

	/** Taps a tree row (opening or closing it). */
	private void open(String name) {
		TreeViewList tree = (TreeViewList) view.findViewById(R.id.tree);
		View row = row(name);
		// The click carries the row's real adapter position, as a finger tap would, so the node
		// toggles open or closed.
		tree.performItemClick(row, tree.getPositionForView(row), 0);
		host.runUntilIdle();
	}

	private CheckBox box(String name) {
		return (CheckBox) row(name).findViewById(R.id.demo_list_checkbox);
	}

	private void type(int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	/** Fills the form and taps Send; returns the title of the dialog that answers. */
	private String send(String to, String subject, String text) {
		type(R.id.email_address_edit_text, to);
		type(R.id.email_topic_edit_view, subject);
		type(R.id.email_text_edit_view, text);
		// Idling lets the screen react to the typed text before the button is checked. The
		// assertion keeps a disabled button from passing unnoticed.
		host.runUntilIdle();
		assertTrue(view.findViewById(R.id.email_sendbutton).isEnabled());
		tap(R.id.email_sendbutton);
		// Only the latest alert dialog is read, so every send must raise a new one or the previous
		// title comes back.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The mail the backend holds whose subject ends with tag, or null. */
	private static JSONObject mail(String tag) throws Exception {
		Path file = AppHost.backend().stateFile(BackendStandIn.MAILS);
		// A missing state file means nothing was stored yet; it is read as an empty array, so the
		// lookup returns null instead of throwing.
		JSONArray mails = new JSONArray(Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : "[]");
		for (int i = 0; i < mails.length(); i++) {
			// The first mail whose subject ends with tag wins; the nanoTime suffix keeps that
			// match to this test's mail.
			if (mails.getJSONObject(i).optString("subject").endsWith(tag)) {
				return mails.getJSONObject(i);
			}
		}
		return null;
	}

	private String string(int id) {
		return view.getString(id);
	}

	@Test
	public void mailGoesOutWithTheSelection() throws Exception {
		// Starting logged out makes the mail entry lead to the login screen first.
		ActionBarMain main = launch(false);
		// magazine 12 downloaded as the cover flow asks for it, so its pages are in the tree
		main.startService(new Intent(main, DownloaderService.class).putExtra("pdf_id", 12L).putExtra("position", 0).putExtra("type", 6));
		host.runUntilIdle();
		// Position 1 is the mail entry. While logged out it yields LoginActivity, whose REDIRECT
		// extra must name EmailView.
		LoginActivity login = (LoginActivity) tapInMenu(main, 1);
		assertEquals(EmailView.class.getName(), ((Intent) login.getIntent().getParcelableExtra(LoginActivity.REDIRECT)).getComponent().getClassName());
		logIn(login);
		// After the login, loggedIn(false) follows the redirect, and the screen that results must
		// be EmailView.
		login.loggedIn(false);
		host.runUntilIdle();
		view = (EmailView) host.current();

		// choosePdfs brings up the attachment tree, and showEmail below returns to the form.
		tap(R.id.choosePdfs);
		open("Magazin");
		// The whole entry is checked here, while the next entry gets only pages 2 and 4 checked.
		box("WinTech Report 2/2024").performClick();
		open("WinTech Report 1/2024");
		box(string(R.string.page) + " 2").performClick();
		box(string(R.string.page) + " 4").performClick();
		open("Neuheiten");
		box("Neuheiten").performClick();
		// Checking the folder must carry down to its entry.
		assertTrue(box("Produktkatalog 2025").isChecked());
		tap(R.id.showEmail);
		String subject = "Report " + System.nanoTime();
		// Commas and a semicolon both separate addresses; the stored mail must list three.
		assertEquals(string(R.string.Emailversendet), send("leser@example.org, chef@example.org;team@example.org", subject, "Zwei Hefte anbei"));

		// A successful send clears subject and text and resets the tree's checks.
		assertEquals("", ((EditText) view.findViewById(R.id.email_topic_edit_view)).getText().toString());
		assertEquals("", ((EditText) view.findViewById(R.id.email_text_edit_view)).getText().toString());
		assertFalse(box("Magazin").isChecked());
		JSONObject mail = mail(subject);
		assertEquals("[\"leser@example.org\",\"chef@example.org\",\"team@example.org\"]", mail.getJSONArray("emails").toString());
		// magazines maps ids to page lists. Magazine 12 sends only pages 2 and 4, while the two
		// entries checked whole, 13 and 15, are sent as [-1].
		assertEquals("{\"12\":[\"2\",\"4\"],\"13\":[\"-1\"],\"15\":[\"-1\"]}", mail.getJSONObject("magazines").toString());
		// The vCard switch was never touched, so no vCard goes with the mail.
		assertEquals("0", mail.getString("vcard"));
	}

	@Test
	public void sendStaysOffUntilTheServerAnswers() throws Exception {
		view = (EmailView) tapInMenu(launch(true), 1);
		tap(R.id.choosePdfs);
		box("Neuheiten").performClick();
		tap(R.id.showEmail);
		type(R.id.email_address_edit_text, "leser@example.org");
		type(R.id.email_topic_edit_view, "Einmal " + System.nanoTime());
		type(R.id.email_text_edit_view, "Text");
		host.runUntilIdle();
		View button = view.findViewById(R.id.email_sendbutton);
		// the backend stand-in takes the mail only once this test lets go of it
		synchronized (AppHost.backend()) {
			button.performClick();
			// Main-looper time passes while the request cannot finish, and the button must stay
			// disabled throughout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			assertFalse(button.isEnabled());
		}
		// Once the lock is released, the pending send completes and its success dialog shows.
		host.runUntilIdle();
		assertEquals(string(R.string.Emailversendet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void opensBeforeTheAppHasStoredAnything() throws Exception {
		// Opens EmailView straight from an intent, with no launch and no login, so the screen must
		// build from an empty store and still show Send.
		host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), EmailView.class));
		view = (EmailView) host.current();
		assertTrue(view.findViewById(R.id.email_sendbutton).isShown());
	}

	@Test
	@Config(qualifiers = "land")
	public void checksOnTheWayInLandscape() throws Exception {
		ActionBarMain main = launch(true);
		main.action_bar_email_icon.performClick();
		host.runUntilIdle();
		view = (EmailView) host.current();
		// In landscape the tree and the form both show, so no choosePdfs or showEmail taps are
		// needed.
		assertTrue(view.findViewById(R.id.tree).isShown());
		assertTrue(view.findViewById(R.id.email_sendbutton).isShown());
		String subject = "Check " + System.nanoTime();

		ConnectivityManager net = (ConnectivityManager) view.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// With no active network, the network dialog comes even though nothing is checked yet, so
		// the network check runs before the attachment check.
		shadowOf(net).setActiveNetworkInfo(null);
		assertEquals(string(R.string.check_network_connection_dialog_title), send("leser@example.org", subject, "Text"));
		// The original network info is put back so the later checks are reached.
		shadowOf(net).setActiveNetworkInfo(online);

		// A second address without a dot in its domain is refused, again before the attachment
		// check. It is emptied afterwards so it does not mask the next check.
		type(R.id.email_address_edit_text1, "kollege@firma");
		assertEquals(string(R.string.wrong_email_address_format_dialog_title), send("leser@example.org", subject, "Text"));
		type(R.id.email_address_edit_text1, "");

		// With both address fields passing and nothing checked, the attachment check answers.
		assertEquals(string(R.string.unselected_email_attachment_dialog_title), send("leser@example.org", subject, "Text"));

		box("Neuheiten").performClick();
		// With an attachment present, an empty subject is refused; for this check the fault is in
		// the dialog's message, not its title.
		send("leser@example.org", "", "Text");
		assertEquals(string(R.string.empty_email_field_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// no address at all after splitting: the backend refuses the mail (its answer carries a date)
		type(R.id.email_topic_edit_view, subject);
		// Splitting ", " leaves no address, yet the screen still sends.
		type(R.id.email_address_edit_text, ", ");
		tap(R.id.email_sendbutton);
		assertEquals(string(R.string.serverError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The refused mail must not be in the backend's list.
		assertEquals(null, mail(subject));
	}

	/** The app targets SDK 19, so its state is saved before onStop. */
	private ActivityController<EmailView> leave(ActivityController<EmailView> screen, Bundle saved) {
		// Returns the controller, so the caller chooses between restart and destroy.
		return screen.pause().saveInstanceState(saved).stop();
	}

	@Test
	@Config(qualifiers = "land")
	public void comingBackShowsTheFormWithTheSelection() throws Exception {
		launch(true);
		// Built through a controller so the test itself can drive pause, save, stop and restart.
		ActivityController<EmailView> screen = Robolectric.buildActivity(EmailView.class, new Intent(host.current(), EmailView.class)).setup();
		view = screen.get();
		box("Neuheiten").performClick();
		// Back from stop without being recreated, Send must still see the checked entry and
		// succeed.
		leave(screen, new Bundle()).restart().resume();
		host.runUntilIdle();
		assertEquals(string(R.string.Emailversendet), send("leser@example.org", "Zurück " + System.nanoTime(), "Text"));
	}

	@Test
	public void formAndSelectionOutliveLeavingTheApp() throws Exception {
		launch(true);
		Intent intent = new Intent(host.current(), EmailView.class);
		ActivityController<EmailView> screen = Robolectric.buildActivity(EmailView.class, intent).setup();
		view = screen.get();
		tap(R.id.choosePdfs);
		box("Neuheiten").performClick();
		tap(R.id.showEmail);
		type(R.id.email_topic_edit_view, "Betreff");
		// back without being recreated
		leave(screen, new Bundle()).restart().resume();
		host.runUntilIdle();
		// The form, not the tree, shows again, with the typed subject kept.
		assertTrue(view.findViewById(R.id.email_sendbutton).isShown());
		assertEquals("Betreff", ((EditText) view.findViewById(R.id.email_topic_edit_view)).getText().toString());
		// onSendClicked is called directly and must report true with the kept state.
		assertTrue(view.onSendClicked());
		// recreated, as after the system ended it in the background
		Bundle saved = new Bundle();
		// The state goes into the bundle before destroy. A new activity built from the same intent
		// and that bundle must restore the subject, and enough else for onSendClicked to report
		// true.
		leave(screen, saved).destroy();
		view = Robolectric.buildActivity(EmailView.class, intent).setup(saved).get();
		host.runUntilIdle();
		assertEquals("Betreff", ((EditText) view.findViewById(R.id.email_topic_edit_view)).getText().toString());
		assertTrue(view.onSendClicked());
	}

	@Test
	public void aClosedScreenIsCheckedNoMore() throws Exception {
		view = (EmailView) tapInMenu(launch(true), 1);
		type(R.id.email_address_edit_text, "leser@example.org");
		View button = view.findViewById(R.id.email_sendbutton);
		view.finish();
		host.runUntilIdle();
		// After finish no pending check may re-enable Send: the button is disabled by hand and
		// must still be disabled after 400 ms of looper time.
		button.setEnabled(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(button.isEnabled());
	}

	@Test
	public void umlautsArriveAsTyped() throws Exception {
		ActionBarMain main = launch(true);
		// a vCard saved first, so its switch can be used
		Activity vcard = tapInMenu(main, 4);
		((EditText) vcard.findViewById(R.id.last_name_edit_text)).setText("Müller");
		// Saving stores the vCard, which the mail screen's vCard switch needs.
		vcard.findViewById(R.id.speichern_button).performClick();
		host.runUntilIdle();

		view = (EmailView) tapInMenu(main, 1);
		// Switches the vCard on for the first mail.
		tap(R.id.check_email_send_vCard_image_button);
		tap(R.id.choosePdfs);
		box("Neuheiten").performClick();
		tap(R.id.showEmail);
		// The leading space lets both subjects below end in the same tag while staying apart.
		String tag = " " + System.nanoTime();
		// Umlauts, ß and the euro sign in subject and text must reach the backend unchanged.
		assertEquals(string(R.string.Emailversendet), send("leser@example.org", "Grüße aus Köln" + tag, "Schöne Grüße, € 5"));
		JSONObject mail = mail(tag);
		assertEquals("Grüße aus Köln" + tag, mail.getString("subject"));
		assertEquals("Schöne Grüße, € 5", mail.getString("message"));
		// The vCard goes along, and its surname is the one saved above.
		assertEquals("1", mail.getString("vcard"));
		assertEquals("Müller", mail.getString("surname"));

		// the form cleared, the vCard switch shows off: the next mail goes without it, from a user with an umlaut
		GlobalConfig.logIn("jürgen.groß@example.org", view, new ArrayList<String>());
		// The tree was reset by the first send, so the attachment is checked again.
		tap(R.id.choosePdfs);
		box("Neuheiten").performClick();
		tap(R.id.showEmail);
		assertEquals(string(R.string.Emailversendet), send("leser@example.org", "Noch eine" + tag, "Text"));
		assertEquals("0", mail("Noch eine" + tag).getString("vcard"));
		// The sender is the user logged in at send time, umlaut included.
		assertEquals("jürgen.groß@example.org", mail("Noch eine" + tag).getString("sender"));
	}
}
