/*
 * Builds a custom action bar when the options menu is created: it measures the screen to choose
 * icon margins, then creates a home icon, title icon and title text. Depending on the activity's
 * runtime class name (EmailView or vCard_view), it also adds a right-aligned mail or vCard icon
 * and a privacy icon that opens a terms PDF in PDFReaderAct. The views are positioned in a
 * RelativeLayout through hand-set ids and RIGHT_OF rules, and that layout becomes the action bar's
 * custom view. A DatabaseManager objects adapter loads the icon images and title text and is
 * closed before the views are assembled.
 */
package de.ixvolio.pdf2app.actionBars;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.activities.PDFReaderAct;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.wintech.R;

import java.io.File;

public class ActionBarVCard extends FragmentActivity {
	private ActionBar action;
	private RelativeLayout relative;
	private ImageView action_bar_home_icon;
	public ImageView action_bar_vCard_icon;
	private ImageView action_bar_title_icon;
	private ImageView action_bar_mail_icon;
	private ImageView action_bar_privacy_icon;
	private RelativeLayout.LayoutParams params;
	private TextView action_bar_title_text;
	/**
	 * Filled in onCreateOptionsMenu from the display metrics in pixels; the two margins feed every
	 * icon's LayoutParams below.
	 */
	private int height,width, iconLeftMargin, iconRightMargin;
	/**
	 * Returned by getViewId; because it is static and not final, assigning it changes the value
	 * seen by every instance.
	 */
	public static int VIEW_ID = 5;
	private DatabaseManager dbManager;

	public int getViewId(){
		return VIEW_ID;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		height = dm.heightPixels;
		width = dm.widthPixels;
		// Both dimensions must exceed 480 px for the 30/15 margins, so an 800x480 screen (height
		// exactly 480) gets 10/10.
		if(width>480&&height>480){
			iconLeftMargin=30;
			iconRightMargin=15;
		}
		else{
			iconLeftMargin = 10;
			iconRightMargin = 10;
		}
		// A fresh LayoutParams is created for each view because setLayoutParams keeps the object,
		// and reusing one would make views share rules and margins.
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);


		action = getActionBar();

		dbManager = new DatabaseManager(getApplicationContext());
		// The adapter fetched after waitForTurn serves every image and text setup below and is
		// released by closeObjectsDbAdapter once they are done.
		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();

		action.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.pasek_menu_android));
		relative = new RelativeLayout(getApplicationContext());

		action_bar_home_icon = new ImageView(getApplicationContext());
		action_bar_vCard_icon = new ImageView(getApplicationContext());
		action_bar_title_icon = new ImageView(getApplicationContext());
		action_bar_title_text = new TextView(getApplicationContext());
		action_bar_mail_icon = new ImageView(getApplicationContext());
		action_bar_privacy_icon = new ImageView(getApplicationContext());

		objects.setupImageView(R.drawable.home_android, action_bar_home_icon);
		params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
		// The home icon starts hidden, but it still gets id 1 because the title icon is placed
		// RIGHT_OF it.
		action_bar_home_icon.setVisibility(View.GONE);
		action_bar_home_icon.setLayoutParams(params);
		action_bar_home_icon.setId(1);
		action_bar_home_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller receives result code HOME.
				ActionBarVCard.this.setResult(ActionBarMain.HOME);
				ActionBarVCard.this.finish();

			}
		});



		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// No image is set on the title icon in this method; it only anchors the title text through
		// id 2.
		params.addRule(RelativeLayout.RIGHT_OF, action_bar_home_icon.getId());
		params.setMargins(10, 10, 5, 0);
		action_bar_title_icon.setLayoutParams(params);
		action_bar_title_icon.setId(2);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, action_bar_title_icon.getId());
		// The title is chosen by comparing the full class name as a string, so a subclass with any
		// other name or package gets no title text.
		if(getClass().getName().equals("de.ixvolio.pdf2app.activities.EmailView"))
		{
			objects.setupText(R.string.email_senden_text,action_bar_title_text);
		}
		
		else if(getClass().getName().equals("de.ixvolio.pdf2app.activities.vCard_view"))
		{
			action_bar_title_text.setText("vCard");
		}
		
		action_bar_title_text.setTextSize(24);
		action_bar_title_text.setLayoutParams(params);
		action_bar_title_text.setId(3);

		// On narrow screens the title scrolls as a single-line marquee
		if(width<=480){
			action_bar_title_text.setSingleLine(true);
			action_bar_title_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// For example, a 480 px wide screen gives a 130 px title, and a 320 px one a quarter
			// of its width, 80 px.
			action_bar_title_text.setWidth(Math.max(width-350, width/4));
			// A marquee only scrolls while the TextView is selected, so this call starts the
			// scrolling.
			action_bar_title_text.setSelected(true);

		}

		if(getClass().getName().equals("de.ixvolio.pdf2app.activities.EmailView"))
		{
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The mail icon sits at the parent's right edge, while the privacy icon follows the
			// title text through id 3.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, iconRightMargin, 0);

			objects.setupImageView(R.drawable.action_bar_email,action_bar_mail_icon);
			action_bar_mail_icon.setLayoutParams(params);
			action_bar_mail_icon.setId(4);

			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, action_bar_title_text.getId());
			params.setMargins(iconLeftMargin, 0, iconRightMargin,0);
			objects.setupImageView(R.drawable.action_bar_impressum,action_bar_privacy_icon);
			action_bar_privacy_icon.setLayoutParams(params);
			action_bar_privacy_icon.setId(5);
			// Visibility is decided once, when the menu is created, so a terms file created later
			// stays hidden until the menu is rebuilt.
			File myFile = new File(GlobalConfig.getGlobalTermsFile());

			// The icon shows only if the terms file it opens exists.
			if(myFile.exists()){
				action_bar_privacy_icon.setVisibility(View.VISIBLE);
			}
			else{
				action_bar_privacy_icon.setVisibility(View.GONE);
			}

			action_bar_privacy_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					File f = new File(GlobalConfig.getGlobalTermsFile());
					Intent intent = new Intent();
					// The data carries the PDF MIME type, but setClass makes the intent explicit,
					// so PDFReaderAct always handles it.
					intent.setDataAndType(Uri.fromFile(f), "application/pdf");
					intent.setClass(getApplicationContext(), PDFReaderAct.class);
					intent.setAction(Intent.ACTION_VIEW);

					intent.putExtra("base path", GlobalConfig.getBaseDirectory());
					// The file name minus its last four characters, so "terms.pdf" gives "terms";
					// this assumes a four-character extension.
					intent.putExtra("file path", f.getName().substring(0,f.getName().length()-4));
					ActionBarVCard.this.startActivity(intent);
				}
			});
		}
		else if(getClass().getName().equals("de.ixvolio.pdf2app.activities.vCard_view"))
		{
			// Same layout as the EmailView branch, with the vCard icon taking id 4 and the
			// right-edge slot.
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, iconRightMargin, 0);

			objects.setupImageView(R.drawable.action_bar_vcard,action_bar_vCard_icon);
			action_bar_vCard_icon.setLayoutParams(params);
			action_bar_vCard_icon.setId(4);

			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, action_bar_title_text.getId());
			params.setMargins(iconLeftMargin, 0, iconRightMargin,0);
			objects.setupImageView(R.drawable.action_bar_impressum,action_bar_privacy_icon);
			action_bar_privacy_icon.setLayoutParams(params);
			action_bar_privacy_icon.setId(5);
			File myFile = new File(GlobalConfig.getGlobalTermsFile());
			
			if(myFile.exists()){
				action_bar_privacy_icon.setVisibility(View.VISIBLE);
			}
			else{
				action_bar_privacy_icon.setVisibility(View.GONE);
			}

			action_bar_privacy_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					File f = new File(GlobalConfig.getGlobalTermsFile());
					Intent intent = new Intent();
					intent.setDataAndType(Uri.fromFile(f), "application/pdf");
					intent.setClass(getApplicationContext(), PDFReaderAct.class);
					intent.setAction(Intent.ACTION_VIEW);

					intent.putExtra("base path", GlobalConfig.getBaseDirectory());
					intent.putExtra("file path", f.getName().substring(0,f.getName().length()-4));
					ActionBarVCard.this.startActivity(intent);
				}
			});
		}
			
		// The adapter is closed here because neither click listener uses it.
		dbManager.closeObjectsDbAdapter();

		// Hides the built-in home and title so that only the RelativeLayout is shown.
		action.setDisplayShowCustomEnabled(true);  
		action.setDisplayShowHomeEnabled(false);  
		action.setDisplayShowTitleEnabled(false);

		relative.addView(action_bar_home_icon);
		relative.addView(action_bar_title_icon);
		relative.addView(action_bar_title_text);
		// Adds the right-side icons only for the matching class, repeating the checks used while
		// building them.
		if(getClass().getName().equals("de.ixvolio.pdf2app.activities.EmailView")){
			relative.addView(action_bar_mail_icon);
			relative.addView(action_bar_privacy_icon);
		}
		else if(getClass().getName().equals("de.ixvolio.pdf2app.activities.vCard_view"))
		{
			relative.addView(action_bar_vCard_icon);
			relative.addView(action_bar_privacy_icon);
		}
		relative.setGravity(Gravity.CENTER);
		action.setCustomView(relative);
		// Returning true is what lets the menu, and with it this setup, be displayed.
		return true;
	}
}
