/*
 * Drives the app's account screens with Robolectric and an AppHost that starts activities and runs
 * their queued work, then checks the visible widgets, GlobalConfig's login state and the backend's
 * state files. setUp gives each test a new host, sets the application id and logs out, so no login
 * or screen from an earlier test carries over. Helpers type into fields, press a button and then
 * call host.runUntilIdle, so the request and the handling of its answer both finish before any
 * assertion runs. Addresses made by fresh differ on each call, so registrations do not meet an
 * address the backend already holds.
 */
package de.ixvolio.pdf2app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.ixvolio.backend.BackendStandIn;
import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.R;

/**
 * Log in, log out, forgotten password and registration against the backend stand-in, from where
 * the app offers them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The application context through which GlobalConfig stores and reads back the logged-in user.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced in setUp, so current() never returns a screen started by an earlier test.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// A new host per test, so the list of started screens begins empty.
		host = new AppHost();
		// as MainActivity sets it when the app starts
		GlobalConfig.setAPPLICATION_ID(GlobalConfig.SPOT_APP_ID);
		// Clears the stored user; otherwise a test that checks getUser or isLoggedIn could see the
		// user left by a previous test.
		GlobalConfig.logOut(app);
	}

	@Test
	public void logInFromTheBar() throws Exception {
		host.launch();
		ActionBarMain bar = (ActionBarMain) host.current();
		// menu returns whatever screen the drop-down entry started, here the login screen opened
		// by the bar's login entry.
		Activity screen = menu(bar, bar.action_bar_log_in_icon);
		assertTrue(screen instanceof LoginActivity);

		// This account holds the "premium" permission, which is checked below.
		logIn(screen, "anna.berger@example.org", "premium-anna");

		// A successful login finishes the login screen, so the bar becomes the current screen
		// again.
		assertTrue(screen.isFinishing());
		assertEquals(bar, host.current());
		// what a restart reads back
		assertEquals("anna.berger@example.org", GlobalConfig.getUser(app));
		assertTrue(GlobalConfig.isLoggedIn());
		assertTrue(GlobalConfig.checkPermissions("premium"));

		// logged out, the e-mail entry asks for a login first and then opens the e-mail screen
		GlobalConfig.logOut(app);
		// While logged out, the e-mail entry starts the login screen first; after this login it
		// goes on to EmailView, which must then be on top.
		logIn(menu(bar, bar.action_bar_email_icon), "ben.koch@example.org", "basic-ben");
		assertTrue(host.current() instanceof EmailView);
	}

	@Test
	public void theRedirectOutlivesARotation() {
		Intent redirect = new Intent(app, EmailView.class);
		// The login screen gets the EmailView intent under REDIRECT and is set up completely
		// before the rotation.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra(LoginActivity.REDIRECT, redirect)).setup();
		// recreate() destroys the activity and builds a new instance, as a configuration change
		// does; loggedIn(false) is then called on that new instance.
		screen.recreate().get().loggedIn(false);
		// The redirect must still start EmailView, so it has to survive in the rebuilt instance.
		assertEquals(EmailView.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsErrorAndClearsPassword() {
		Activity screen = openLogin();
		// A known address with another account's password, so only the password is wrong.
		logIn(screen, "ben.koch@example.org", "premium-anna");

		TextView error = (TextView) screen.findViewById(R.id.userError);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("E-Mail oder Passwort falsch.", error.getText().toString());
		// After the failed attempt the password field is emptied.
		assertEquals("", text(screen, R.id.log_in_passwort_edit_text));
		assertFalse(screen.isFinishing());
		assertFalse(GlobalConfig.isLoggedIn());
	}

	@Test
	public void emptyFieldsAreAskedFor() {
		Activity screen = openLogin();
		TextView error = (TextView) screen.findViewById(R.id.userError);
		// With the e-mail empty the check stops before any request, and only usernameNeeded is
		// shown.
		logIn(screen, "", "basic-ben");
		assertEquals(app.getString(R.string.usernameNeeded), error.getText().toString());
		// The same error view is reused, so its text is now replaced by passwordNeeded.
		logIn(screen, "ben.koch@example.org", "");
		assertEquals(app.getString(R.string.passwordNeeded), error.getText().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void logOutFromTheLoginScreen() {
		logIn(openLogin(), "ben.koch@example.org", "basic-ben");
		assertTrue(GlobalConfig.checkPermissions("basic"));
		// a different permission that contains "basic" is not held
		assertFalse(GlobalConfig.checkPermissions("basicplus"));

		// Opening the login screen while logged in shows the stored address, and the button turns
		// into Logout.
		Activity screen = openLogin();
		assertEquals("ben.koch@example.org", text(screen, R.id.log_in_benutzername_edit_text));
		Button button = (Button) screen.findViewById(R.id.log_in_button);
		assertEquals("Logout", button.getText().toString());
		button.performClick();
		host.runUntilIdle();

		assertFalse(GlobalConfig.isLoggedIn());
		// After logout the stored user reads back as null, not as an empty string.
		assertNull(GlobalConfig.getUser(app));
		assertFalse(GlobalConfig.checkPermissions("basic"));
	}

	@Test
	public void forgottenPasswordMailsAKnownUser() throws Exception {
		Activity screen = openForgottenPassword();
		((EditText) screen.findViewById(R.id.email_editText_forgotten_dialog)).setText("ben.koch@example.org");
		// click finds the request button by its visible text.
		click(screen, R.string.request_forgotten_dialog);

		assertTrue(screen.isFinishing());
		// The backend's MAILS state file holds the address once the request has been handled.
		assertTrue(state(BackendStandIn.MAILS).contains("ben.koch@example.org"));
	}

	@Test
	public void forgottenPasswordOfAnUnknownEmailSaysSo() {
		Activity screen = openForgottenPassword();
		((EditText) screen.findViewById(R.id.email_editText_forgotten_dialog)).setText(fresh("nobody"));
		click(screen, R.string.request_forgotten_dialog);

		assertFalse(screen.isFinishing());
		// The screen stays open and the no_user view shows user_not_found.
		assertEquals(app.getString(R.string.user_not_found), text(screen, R.id.no_user));
	}

	@Test
	public void forgottenPasswordOfANonAsciiEmailReachesTheServer() throws Exception {
		String email = fresh("łukasz.müller");
		// Registers the non-ASCII address directly with the backend, so the request below can only
		// fail if the address is mangled on its way.
		registerElsewhere(email);
		Activity screen = openForgottenPassword();
		((EditText) screen.findViewById(R.id.email_editText_forgotten_dialog)).setText(email);
		click(screen, R.string.request_forgotten_dialog);

		// An empty no_user view together with a finished screen shows that the server found the
		// user.
		assertEquals("", text(screen, R.id.no_user));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void registerANewUser() throws Exception {
		String email = fresh("clara");
		Activity screen = register("Clara", "Vogel", email, "clara-1", "clara-1");

		// Success finishes the registration screen, and the backend's USERS state file then lists
		// the address.
		assertTrue(screen.isFinishing());
		assertTrue(state(BackendStandIn.USERS).contains(email));
	}

	@Test
	public void registeredUmlautPasswordLogsIn() {
		String email = fresh("dora");
		// Registration and login both send the same umlaut and euro-sign password; the login
		// succeeds only if both requests encode it the same way.
		assertTrue(register("Dora", "Weiß", email, "Grüße-€", "Grüße-€").isFinishing());

		Activity screen = openLogin();
		logIn(screen, email, "Grüße-€");
		assertTrue(screen.isFinishing());
		assertEquals(email, GlobalConfig.getUser(app));
	}

	@Test
	public void registerAKnownEmailSaysSo() {
		// This address is already registered, so the screen stays open and an alert dialog says
		// so.
		Activity screen = register("Anna", "Berger", "anna.berger@example.org", "x", "x");

		assertFalse(screen.isFinishing());
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(app.getString(R.string.user_already_registered), message.getText().toString());
	}

	@Test
	public void aServerOutOfReachKeepsTheScreenOpen() throws Exception {
		Activity forgotten = openForgottenPassword();
		((EditText) forgotten.findViewById(R.id.email_editText_forgotten_dialog)).setText("ben.koch@example.org");
		// Reflection reaches the private static SERVER_API_URL so the server address can be
		// swapped for this test.
		Field api = GlobalConfig.class.getDeclaredField("SERVER_API_URL");
		api.setAccessible(true);
		// The old address is saved here and put back in the finally block, so later tests reach
		// the backend again even when an assertion fails.
		Object url = api.get(null);
		// nothing listens on port 1, as without a network
		api.set(null, "http://127.0.0.1:1/api.php/");
		try {
			click(forgotten, R.string.request_forgotten_dialog);
			assertFalse(forgotten.isFinishing());
			// A registration sent to the unreachable server also keeps its screen open.
			assertFalse(register("Emil", "Roth", fresh("emil"), "e-1", "e-1").isFinishing());
		} finally {
			api.set(null, url);
		}
	}

	@Test
	public void emptyAndInvalidFieldsShowRedHints() {
		// All fields empty: each empty field shows empty_field_error as its hint, in errorRed.
		Activity screen = register("", "", "", "", "");
		int red = app.getResources().getColor(R.color.errorRed);
		EditText first = (EditText) screen.findViewById(R.id.register_dialog_first_name_edit_text);
		assertEquals(app.getString(R.string.empty_field_error), first.getHint().toString());
		assertEquals(red, first.getCurrentHintTextColor());

		// A second submission on the same screen: "emil.roth@" has no domain, and "a" and "b" do
		// not match.
		fill(screen, "Emil", "Roth", "emil.roth@", "a", "b");
		EditText email = (EditText) screen.findViewById(R.id.register_dialog_email_address_edit_text);
		EditText again = (EditText) screen.findViewById(R.id.register_dialog_again_password_edit_text);
		assertEquals(app.getString(R.string.invalid_email), email.getHint().toString());
		assertEquals(red, email.getCurrentHintTextColor());
		assertEquals(app.getString(R.string.passwords_arent_equal), again.getHint().toString());
		assertEquals(red, again.getCurrentHintTextColor());
		assertFalse(screen.isFinishing());
	}

	/** opens the bar's drop-down menu and clicks the entry of the given icon */
	private Activity menu(ActionBarMain bar, ImageView icon) {
		// The spinner button opens a dialog holding the list of menu entries.
		bar.action_bar_spinner_button.performClick();
		host.runUntilIdle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerlist);
		// The list's items are the bar's own ImageViews, so an entry is found by identity with the
		// icon, and every row that matches is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == icon) {
				// performItemClick needs a row view, so one is built fresh from the adapter.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		host.runUntilIdle();
		return host.current();
	}

	/** the login screen as the bar's login icon opens it */
	private Activity openLogin() {
		// The SINGLE_TOP flag and the ClassName extra are the ones the bar's login icon sets.
		host.start(new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("ClassName", "action_bar_log_in_icon"));
		return host.current();
	}

	/** types e-mail and password into the login view and presses its button */
	private void logIn(Activity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.log_in_benutzername_edit_text)).setText(email);
		((EditText) screen.findViewById(R.id.log_in_passwort_edit_text)).setText(password);
		screen.findViewById(R.id.log_in_button).performClick();
		// Runs the login request and the handling of its answer before the caller asserts.
		host.runUntilIdle();
	}

	/** the forgotten-password screen from the login view's link */
	private Activity openForgottenPassword() {
		// The forgotten-password link of a freshly opened login screen starts the
		// forgotten-password screen, which then becomes current.
		openLogin().findViewById(R.id.log_in_passwort_vergessen_text).performClick();
		host.runUntilIdle();
		return host.current();
	}

	/**
	 * The registration screen started as the login view's register link would (the link is hidden
	 * while IS_REGISTRATION_ENABLED is false), filled in and sent with the terms box ticked.
	 */
	private Activity register(String first, String last, String email, String password, String again) {
		// The url and "authorization header on" extras are the ones the register link passes.
		host.start(new Intent(app, RegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("url", GlobalConfig.getRegisterSiteUrl()).putExtra("authorization header on", true));
		Activity screen = host.current();
		((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
		fill(screen, first, last, email, password, again);
		return screen;
	}

	private void fill(Activity screen, String first, String last, String email, String password, String again) {
		((EditText) screen.findViewById(R.id.register_dialog_first_name_edit_text)).setText(first);
		((EditText) screen.findViewById(R.id.register_dialog_last_name__edit_text)).setText(last);
		((EditText) screen.findViewById(R.id.register_dialog_email_address_edit_text)).setText(email);
		((EditText) screen.findViewById(R.id.register_dialog_password_edit_text)).setText(password);
		((EditText) screen.findViewById(R.id.register_dialog_again_password_edit_text)).setText(again);
		// Presses the registration button and waits until the request or the field checks have
		// finished.
		screen.findViewById(R.id.register_dialog_registration_button).performClick();
		host.runUntilIdle();
	}

	/** clicks the button showing the given text */
	private void click(Activity screen, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; only
		// the first match is clicked, and with no match get(0) throws, which fails the test.
		screen.getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		host.runUntilIdle();
	}

	private static String text(Activity screen, int id) {
		// Reads a TextView's current text as a plain String, for example "" once a field has been
		// cleared.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String fresh(String name) {
		// For example, fresh("clara") gives "clara.<nanoTime>@example.org", a new address on each
		// call.
		return name + "." + System.nanoTime() + "@example.org";
	}

	private static String state(String file) throws Exception {
		// Reads the whole state file as UTF-8; the tests only check whether it contains an
		// address.
		return new String(Files.readAllBytes(AppHost.backend().stateFile(file)), StandardCharsets.UTF_8);
	}

	/** a user the backend knows from elsewhere (e.g. its web sign-up), posted in UTF-8 */
	private static void registerElsewhere(String email) throws Exception {
		// The same JSON fields the registration screen sends; the address here carries non-ASCII
		// letters.
		JSONObject data = new JSONObject().put("firstName", "Łukasz").put("lastName", "Müller").put("emailAddress", email).put("password", "x");
		HttpURLConnection post = (HttpURLConnection) new URL(GlobalConfig.getRegisterSiteUrl()).openConnection();
		post.setDoOutput(true);
		// Basic authentication: GlobalConfig's auth string is encoded in UTF-8 and then in Base64.
		post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(GlobalConfig.getAuthString().getBytes(StandardCharsets.UTF_8)));
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = post.getOutputStream();
		// URLEncoder turns every non-ASCII character into %XX escapes of its UTF-8 bytes, so the
		// body is plain ASCII and can be written as US_ASCII.
		out.write(("data=" + URLEncoder.encode(data.toString(), "UTF-8")).getBytes(StandardCharsets.US_ASCII));
		out.close();
		assertEquals(200, post.getResponseCode());
		// Along with the 200 status, a "code":0 in the answer is taken as a successful
		// registration.
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":0"));
	}
}
