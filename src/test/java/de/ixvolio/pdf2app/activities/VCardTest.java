/*
 * Robolectric tests of the vCard screen and of the action bar it shares with the mail screen. Each
 * test launches the app through AppHost and keeps the ActionBarMain on top as main. Screens are
 * opened through tapInMenu, which clicks the bar's spinner button and picks a row of the
 * spinnerlist dialog. save clicks the save button and returns the latest alert's title to show
 * which validation message appeared. bar flattens the custom bar into a string so that the title
 * and the visible icons can be compared at once.
 */
package de.ixvolio.pdf2app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.wintech.AppHost;
import de.ixvolio.wintech.R;

/** The vCard job, and the bar that vCard_view and EmailView share. */
@RunWith(RobolectricTestRunner.class)
public class VCardTest {

	/**
	 * Set in each test after launch, not in a setup method.
	 */
	private AppHost host;
	private ActionBarMain main;

	/** Taps an entry of the bar's drop-down (1 mail, 4 vCard) and returns the screen it opens. */
	private Activity tapInMenu(int position) {
		main.action_bar_spinner_button.performClick();
		host.runUntilIdle();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerlist)).performItemClick(null, position, position);
		host.runUntilIdle();
		return host.current();
	}

	private static String text(Activity on, int id) {
		return ((EditText) on.findViewById(id)).getText().toString();
	}

	private String save(Activity vcard) {
		vcard.findViewById(R.id.speichern_button).performClick();
		host.runUntilIdle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void savedVCardIsShownAgain() throws Exception {
		host = new AppHost().launch();
		main = (ActionBarMain) host.current();
		vCard_view vcard = (vCard_view) tapInMenu(4);
		// An empty form is refused with vCard_is_empty.
		assertEquals(vcard.getString(R.string.vCard_is_empty), save(vcard));
		((EditText) vcard.findViewById(R.id.first_name_edit_text)).setText("Jana");
		((EditText) vcard.findViewById(R.id.e_mail_edit_text)).setText("jana.example.org");
		// An address without "@" is refused with error_in_vcard.
		assertEquals(vcard.getString(R.string.error_in_vcard), save(vcard));
		((EditText) vcard.findViewById(R.id.e_mail_edit_text)).setText("jana@example.org");
		((EditText) vcard.findViewById(R.id.company_edit_text)).setText("WinTech");
		vcard.findViewById(R.id.speichern_button).performClick();
		host.runUntilIdle();
		// A valid form saves and closes the screen.
		assertTrue(vcard.isFinishing());

		Activity again = tapInMenu(4);
		// A new instance, so its fields must come from what was saved; fax was never set and reads
		// "".
		assertTrue(again != vcard);
		assertEquals("Jana", text(again, R.id.first_name_edit_text));
		assertEquals("jana@example.org", text(again, R.id.e_mail_edit_text));
		assertEquals("WinTech", text(again, R.id.company_edit_text));
		assertEquals("", text(again, R.id.fax_edit_text));
	}

	@Test
	public void theTitleShowsOnA320PxScreen() throws Exception {
		host = new AppHost().launch();
		main = (ActionBarMain) host.current();
		Activity vcard = tapInMenu(4);
		// Robolectric's default display is 320 px wide, and the bar's view with id 3 must still
		// get a width.
		assertEquals(320, vcard.getResources().getDisplayMetrics().widthPixels);
		assertTrue(vcard.getActionBar().getCustomView().findViewById(3).getWidth() > 0);
	}

	/** The title and icons of the shared bar, as the user sees them. */
	private static String bar(Activity on) {
		ViewGroup bar = (ViewGroup) on.getActionBar().getCustomView();
		String shown = "";
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Text views add their text; other children are read as ImageViews and add their id
			// only when visible with a drawable, giving for example "vCard|4|5|".
			View v = bar.getChildAt(i);
			if (v instanceof TextView) {
				shown += ((TextView) v).getText() + "|";
			} else if (v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null) {
				shown += v.getId() + "|";
			}
		}
		return shown;
	}

	@Test
	public void barShowsTitleIconsAndTerms() throws Exception {
		host = new AppHost().launch();
		main = (ActionBarMain) host.current();
		Activity vcard = tapInMenu(4);
		// title, the vCard icon (4) and the terms icon (5)
		assertEquals("vCard|4|5|", bar(vcard));
		// Icon 5 starts PDFReaderAct with the global terms file as the intent data path.
		vcard.getActionBar().getCustomView().findViewById(5).performClick();
		Intent terms = shadowOf(vcard).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), terms.getComponent().getClassName());
		assertEquals(GlobalConfig.getGlobalTermsFile(), terms.getData().getPath());
		vcard.finish();

		// The mail entry is opened after a login with the "premium" list; its bar shows the same
		// icons under its own title.
		GlobalConfig.logIn("anna.berger@example.org", main.getApplicationContext(), new ArrayList<String>(Arrays.asList("premium")));
		Activity mail = tapInMenu(1);
		assertEquals(mail.getString(R.string.email_senden_text) + "|4|5|", bar(mail));
	}
}
