/*
 * An activity that builds a custom action bar from image buttons and sends their clicks to other
 * activities and a download service. onCreate works out the display size and screen-size class.
 * initOnCreate then creates every icon view and places them with RelativeLayout rules, passing the
 * shared field prevView from one icon to the next to form a chain. onCreateOptionsMenu loads
 * images through the objects database adapter, attaches click listeners and installs either the
 * built RelativeLayout or, on large landscape screens, an inflated layout as the bar's custom
 * view. On smaller screens some icons are hidden and collected into allResults; a ListDialog
 * drop-down shows them, and showList maps each tap back to an action from the list's size and
 * order. The delete flag is kept across recreation in the saved instance state, and the toggle
 * flag is kept in the "p2a" preferences across pause and resume.
 */
package de.ixvolio.pdf2app.actionBars;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.pdf2app.activities.DownloaderService;
import de.ixvolio.pdf2app.activities.EmailView;
import de.ixvolio.pdf2app.activities.LoginActivity;
import de.ixvolio.pdf2app.activities.PDFReaderAct;
import de.ixvolio.pdf2app.activities.SettingsActivity;
import de.ixvolio.pdf2app.activities.StartDownload;
import de.ixvolio.pdf2app.activities.vCard_view;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.database.Res2ViewDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.gallery.ListViewGallery;
import de.ixvolio.pdf2app.helpers.Utils;
import de.ixvolio.pdf2app.views.ListDialog;
import de.ixvolio.wintech.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ListDialog callback lets this activity react when the drop-down closes, which it uses to
 * flip the spinner icon back to its normal image.
 */
public class ActionBarMain extends Activity implements ListDialog.ListDialogCallbackListener {

	/**
	 * Scratch layout params. Each placement step assigns a new instance here and hands it to one
	 * view, so the field holds only the most recently created set.
	 */
	public RelativeLayout.LayoutParams params;

	/**
	 * BASE_PATH and FILEPATH are intent extra keys used for the PDF reader and gallery intents.
	 * TOGGLE_VIEW is the key of the toggle flag in the "p2a" preferences.
	 */
	public static final String BASE_PATH = "base path";
	public static final String FILEPATH = "file path";
	public static final String LISTVIEW_SELECTED = "listview selected";
	public static final String TOGGLE_VIEW = "toggle view";
	public static final String IS_AUTO_SYNC_ENABLED = "isAutoSyncEnabled";
	protected static final String NAME = "name";
	protected static final String FILE = "file";
	/**
	 * LIST and FLOW are the request codes passed to startActivityForResult when switching to the
	 * list gallery or to cover flow.
	 */
	protected static final int NONE = 0;
	protected static final int LIST = 1;
	protected static final int FLOW = 2;
	/**
	 * SWITCH and HOME are result codes set before finish(). HOME (2) is also reused as the header
	 * text's view id.
	 */
	protected static final int SWITCH = 1;
	public static final int HOME = 2;
	private static final String POSITION = "position";
	/**
	 * Key under which deleteOn is written in onSaveInstanceState() and read back in onCreate().
	 */
	private static final String DELETE = "delete";
	public ImageView action_bar_home_icon;
	public ImageView action_bar_header_icon;
	public TextView action_bar_header_text;
	public ImageView action_bar_toggleView_icon;
	public ImageView action_bar_vCard_icon;
	public ImageView action_bar_delete_icon;
	public ImageView action_bar_log_in_icon;
	public ImageView action_bar_email_icon;
	public ImageView action_bar_terms_icon;
	public ImageView action_bar_back_button;
	public ImageView action_bar_spinner_button;
	public ImageView action_bar_refresh_button;
	public ImageView action_bar_settings_button;
	public RelativeLayout relative;
	public ActionBar action;

	/**
	 * When false, most buttons of the inflated large-landscape bar do nothing on click; the terms
	 * and list toggle buttons do not check it.
	 */
	public boolean buttonsEnabled = true;
	/**
	 * Icons currently offered in the drop-down. The list is cleared and refilled on each spinner
	 * click, and lAdapter wraps this same list, so the adapter reads the latest contents.
	 */
	protected ArrayList<ImageView> allResults;

	ListAdapter lAdapter;

	/**
	 * Passed to Res2ViewDBAdapter.getButtons() to select this view's buttons. Because the field is
	 * static, every instance shares it.
	 */
	public static long VIEW_ID = 1;

	/**
	 * Title set through setTitleText(). When non-null it replaces the default category or magazine
	 * caption on every rebuild.
	 */
	private String titleText = null;
	/**
	 * Decides whether initOnCreateOptionsMenu() adds the home icon; showHome() sets it.
	 */
	private boolean show = true;
	/**
	 * Delete mode flag, flipped by the delete icon and by drop-down entries, and kept across
	 * recreation through the saved state.
	 */
	private boolean deleteOn = false;
	/**
	 * True while the list gallery is the current view. It decides which image the toggle shows and
	 * which activity changeView() opens.
	 */
	private boolean listViewSelected = false;
	/**
	 * Set by initOnCreate() when the database button list contains the cover flow or list view
	 * drawable; either one causes the toggle icon to be anchored.
	 */
	private boolean showCoverView = false;
	private boolean showListView = false;
	/**
	 * Written to the "p2a" preferences in onPause() and read back in onResume().
	 */
	private boolean toggleView = false;
	/**
	 * Starts true. initOnCreate() may set it again from the button list, and onCreate() clears it
	 * afterwards for application ID 17, so the clear takes effect.
	 */
	private boolean showVCard = true;
	private boolean showEmail = false;
	private DownloaderService downloader;
	boolean check = false;
	int lastWidthLogIn = 0;
	int suma = 0;
	int lastWidthPrivacy = 0;
	int lastWidthEmail = 0;
	int lastWidthVCard = 0;
	int lastWidthText = 0;
	int lastWidthDelete = 0;
	/**
	 * Header text width, cached in GlobalConfig once a non-zero measurement is taken.
	 */
	private int textWidth = 0;
	/**
	 * Display size in pixels. When the fallback in handleDisplayResolutionAndOrientation() fills
	 * them, height is the longer side and width the shorter.
	 */
	int width;
	int height;
	/**
	 * Holds one of "Small", "Normal", "Large" or "X-Large". It is set in
	 * handleDisplayResolutionAndOrientation() and tested by the layout code to choose a bar
	 * arrangement.
	 */
	private String displaySize;
	private int iconLeftMargin;
	private int iconRightMargin;
	private String nameClass;
	/**
	 * Request code that onActivityResult() answers by resetting the refresh icon image.
	 */
	protected int END_REFRESH = 12;
	private int position;
	/**
	 * Intent field shared by the drop-down handlers. Some entries overwrite it, and the
	 * three-entry login case passes whatever it currently holds as the login redirect.
	 */
	protected Intent intent;
	AssetManager am;
	/**
	 * Root asset names, filled on the first checkIfInAssets() call and reused afterwards.
	 */
	List<String> mapList = null;
	protected DatabaseManager dbManager;
	/**
	 * Anchor for the next icon. Each placement adds a LEFT_OF or RIGHT_OF rule against prevView's
	 * id and then moves prevView to the view just placed, building a chain that grows leftward
	 * from the right edge.
	 */
	View prevView;
	ViewTreeObserver vto;
	/**
	 * Gallery position, forwarded as the "position" extra when changeView() switches views.
	 */
	protected int pos;

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("DEBUG", "ActionBarMainActivity.onCreate()");

		// Only the delete flag is restored from the saved state. Everything else is rebuilt from
		// config and the database.
		if( savedInstanceState != null ) {
			deleteOn = savedInstanceState.getBoolean(DELETE, false );
		}
		// The list view counts as selected whenever cover flow is configured as hidden.
		listViewSelected = !GlobalConfig.getCoverflowVisibility(getApplicationContext());

		// Must run before initOnCreate(), which reads displaySize and the icon margins computed
		// here.
		handleDisplayResolutionAndOrientation();
		initOnCreate();

		MY_DEBUG.LOG(getClass(), "app ID: " + GlobalConfig.getApplicationID());

		// Runs after initOnCreate(), so it overrides a vCard entry from the button list. For
		// application ID 17 the vCard icon is then left out of both the bar and the drop-down.
		if (GlobalConfig.getApplicationID() == 17) {
			showVCard = false;
		}
	}

	private void handleDisplayResolutionAndOrientation() {
		height = GlobalConfig.getDisplayHeight();
		width = GlobalConfig.getDisplayWidth();

		// A zero in either dimension means GlobalConfig holds no size yet. The window's display
		// metrics are then read once and stored, so later calls skip this branch.
		if (height == 0 || width == 0) {
			DisplayMetrics dm = new DisplayMetrics(); // --- in case something
														// went wrong!
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			height = dm.heightPixels;
			width = dm.widthPixels;
			// Normalizes the size to portrait. For example, metrics of 1920x1080 in landscape give
			// height 1920 and width 1080. The next step reads dm rather than the fields because
			// height has already been overwritten.
			height = Math.max(width, height);
			width = Math.min(dm.widthPixels, dm.heightPixels);

			GlobalConfig.setDisplayHeight(height);
			GlobalConfig.setDisplayWidth(width);
		}

		MY_DEBUG.LOG("CoverFlowActivity", "display height: " + height);
		MY_DEBUG.LOG("CoverFlowActivity", "display width: " + width);

		// determine the screen size category
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			displaySize = "Large";
			MY_DEBUG.LOG("CoverFlowActivity", "Display size: large");
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				iconLeftMargin = 60;
				iconRightMargin = 30;
			}
			else {
				iconLeftMargin = 20;
				iconRightMargin = 20;
			}

		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			displaySize = "Normal";
			MY_DEBUG.LOG("CoverFlowActivity", "Display size: normal");

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				iconLeftMargin = 10;
				iconRightMargin = 10;
			}
			else {
				iconLeftMargin = 10;
				iconRightMargin = 10;
			}
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			displaySize = "Small";
			MY_DEBUG.LOG("CoverFlowActivity", "Display size: small");

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				iconLeftMargin = 10;
				iconRightMargin = 10;
			}
			else {
				iconLeftMargin = 10;
				iconRightMargin = 10;
			}
		}
		else {
			displaySize = "X-Large";
			MY_DEBUG.LOG("CoverFlowActivity", "Display size: x-large");

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				iconLeftMargin = 10;
				iconRightMargin = 10;
			}
			else {
				iconLeftMargin = 10;
				iconRightMargin = 10;
			}
		}

		MY_DEBUG.LOG(getClass(), "if x-large " + displaySize);
	}

	private void initOnCreate() {
		// Default result, so the caller sees RESULT_CANCELED unless home or a view switch sets
		// another code before finish().
		setResult(Activity.RESULT_CANCELED);
		dbManager = new DatabaseManager(getApplicationContext());
		// waitForTurn() comes before each adapter is fetched here and in most handlers, and the
		// adapter is closed once its work is done.
		dbManager.waitForTurn();

		// Preferences file named after the application ID written as a decimal string.
		shared = getApplicationContext().getSharedPreferences(Integer.toString(GlobalConfig.getAPPLICATION_ID()),
				Context.MODE_PRIVATE);

		Res2ViewDBAdapter rel = dbManager.getRes2ViewDbAdapter();
		// Returns drawable resource ids for this view's buttons. Only the cover flow, list view
		// and vCard ids change a flag below; any other id is ignored, and duplicates only set the
		// same flag again.
		ArrayList<Integer> buttonIds = rel.getButtons(VIEW_ID);
		dbManager.closeRes2ViewDbAdapter();

		for (Integer id : buttonIds) {
			switch (id) {
			case R.drawable.action_bar_coverflow:
				showCoverView = true;
				break;
			case R.drawable.action_bar_listview:
				showListView = true;
				break;
			case R.drawable.action_bar_vcard:
				showVCard = true;
				break;
			default:
				// do nothing as button ID doesn't need to be checked
				break;
			}
		}

		// Email is enabled regardless of what the button list holds.
		showEmail = true;

		// Kept when setupActionBar() runs this method again, so lAdapter stays attached to the
		// same list.
		if (allResults == null) {
			allResults = new ArrayList<ImageView>();
		}

		// Every call creates new views. Listeners and images from an earlier build are dropped, so
		// initOnCreateOptionsMenu() has to run again afterwards to set them.
		action_bar_home_icon = new ImageView(getApplicationContext());
		action_bar_header_icon = new ImageView(getApplicationContext());
		action_bar_toggleView_icon = new ImageView(getApplicationContext());
		action_bar_vCard_icon = new ImageView(getApplicationContext());
		action_bar_delete_icon = new ImageView(getApplicationContext());
		action_bar_log_in_icon = new ImageView(getApplicationContext());
		action_bar_terms_icon = new ImageView(getApplicationContext());
		action_bar_email_icon = new ImageView(getApplicationContext());
		action_bar_back_button = new ImageView(getApplicationContext());
		action_bar_spinner_button = new ImageView(getApplicationContext());
		action_bar_refresh_button = new ImageView(getApplicationContext());
		action_bar_settings_button = new ImageView(getApplicationContext());

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(20, 0, 0, 0);
			action_bar_home_icon.setLayoutParams(params);
			// Id 1 gives the terms icon a target for its RIGHT_OF rule. RelativeLayout resolves
			// rules by id, so an icon needs its id before later views anchor to it.
			action_bar_home_icon.setId(1);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, action_bar_home_icon.getId());
		params.setMargins(20, 0, 0, 0);
		action_bar_terms_icon.setLayoutParams(params);
		action_bar_terms_icon.setId(R.id.action_bar_data_privacy);
		// Left cluster: home at the parent's left edge, terms to its right, and the header text to
		// the right of terms.
		prevView = action_bar_terms_icon;

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, prevView.getId());
		params.setMargins(30, 0, 0, 0);

		action_bar_header_text = new TextView(getApplicationContext());
		action_bar_header_text.setTextSize(24);
		action_bar_header_text.setLayoutParams(params);

		// The header text takes id HOME (2).
		action_bar_header_text.setId(HOME);
		// On X-Large screens, login is placed left of terms, and terms is then re-placed left of
		// login with id 12. vCard goes left of login, and settings is pinned to the right edge,
		// becoming the anchor for email.
		if (displaySize.equals("X-Large")) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_log_in_icon.setLayoutParams(params);
			action_bar_log_in_icon.setId(11);
			prevView = action_bar_log_in_icon;

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_terms_icon.setLayoutParams(params);
			action_bar_terms_icon.setId(12);

			if (showVCard == true) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
				params.setMargins(iconLeftMargin, 0, 0, 0);
				action_bar_vCard_icon.setLayoutParams(params);
				action_bar_vCard_icon.setId(10);
				prevView = action_bar_vCard_icon;
			}

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
			action_bar_settings_button.setLayoutParams(params);
			action_bar_settings_button.setId(3);
			prevView = action_bar_settings_button;

		}
		else {

			// Other sizes start the right-hand chain with the login icon pinned to the parent's
			// right edge, with id 3.
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
			action_bar_log_in_icon.setLayoutParams(params);
			action_bar_log_in_icon.setId(3);
			prevView = action_bar_log_in_icon;
		}

		// The terms icon is shown only when the terms file exists on disk. Otherwise GONE removes
		// it from the layout entirely.
		File myFile = new File(GlobalConfig.getGlobalTermsFile());
		if (myFile.exists()) {
			action_bar_terms_icon.setVisibility(View.VISIBLE);
		}
		else {
			action_bar_terms_icon.setVisibility(View.GONE);
		}

		// Only flips deleteOn. Nothing here redraws; code that reads getDelete() sees the change.
		action_bar_delete_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDelete(!deleteOn);
			}
		});

		// Email sits left of the chain's last icon, then refresh, then the toggle. On non-X-Large
		// screens this gives, from the right edge, login, email, refresh, toggle, until a display
		// helper rearranges them.
		if (showEmail) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_email_icon.setLayoutParams(params);
			action_bar_email_icon.setId(8);
			prevView = action_bar_email_icon;
		}
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_refresh_button.setLayoutParams(params);
		action_bar_refresh_button.setId(9);
		prevView = action_bar_refresh_button;

		// The toggle is anchored only when the button list offered a list or cover flow view.
		if (showListView || showCoverView) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_toggleView_icon.setLayoutParams(params);
			action_bar_toggleView_icon.setId(10);
			prevView = action_bar_toggleView_icon;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The bar is built when the options menu is created. Returning true lets the menu be
		// displayed.
		initOnCreateOptionsMenu();
		return true;
	}

	private void initOnCreateOptionsMenu() {
		// Launchers put a "ClassName" extra naming the button that opened this screen. It selects
		// the toggle image further down.
		nameClass = this.getIntent().getStringExtra("ClassName");

		action = getActionBar();
		// The objects adapter fetched here stays open through the whole build and is closed once
		// the settings and refresh images are set.
		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupBarBackground(R.drawable.pasek_menu_android, action);

		// Detaches the icons from the previous layout. A view can have only one parent, so
		// re-adding the same icons to the new RelativeLayout on a rebuild depends on this.
		if (relative != null) {
			relative.removeAllViews();
		}
		relative = new RelativeLayout(getApplicationContext());

		action_bar_home_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Result HOME (2) tells the caller to go home, and then this screen closes.
				setResult(HOME);
				finish();
			}
		});

		if (titleText != null) {
			action_bar_header_text.setText(titleText);
		}
		else {
			// Without a set title, the "load categories" flag (default true) in the attachment
			// preferences chooses between the Kategorien and Magazine captions.
			SharedPreferences prefs = getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
			Log.d("DEBUG", "has categories? " + prefs.getBoolean("load categories", true));
			if (prefs.getBoolean("load categories", true)) {
				objects.setupText(R.string.Kategorien, action_bar_header_text);
			}
			else {
				objects.setupText(R.string.Magazine, action_bar_header_text);
			}
			action_bar_header_text.setEllipsize(TextUtils.TruncateAt.END);
		}
		objects.setupImageView(R.drawable.back_android, action_bar_back_button);
		objects.setupImageView(R.drawable.home_android, action_bar_home_icon);

		textWidth = GlobalConfig.getActionBarHeaderTextWidth();
		// Before layout the measured width can be 0. Storing 0 keeps this check true, so the next
		// build measures again.
		if (textWidth == 0) {
			textWidth = action_bar_header_text.getMeasuredWidth();
			GlobalConfig.setActionBarHeaderTextWidth(textWidth);
		}

		MY_DEBUG.LOG(getClass(), "displaySize: " + displaySize);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d("DEBUG", "Configuration.ORIENTATION_PORTRAIT");
			{
				this.params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				this.params.addRule(RelativeLayout.RIGHT_OF, action_bar_terms_icon.getId());
				// The left margin is two percent of the width; for example, 1080 px gives (int)
				// 21.6 = 21.
				this.params.setMargins((int) (width * 0.02), 0, 0, 0);

				action_bar_header_text.setSingleLine(true);
				action_bar_header_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// Full width at first. The helper called below narrows it to a quarter, for
				// example 1080 / 4 = 270.
				action_bar_header_text.setWidth(width);
				action_bar_header_text.setSelected(true);
				action_bar_header_text.setLayoutParams(this.params);

				lastWidthText = textWidth;

				// Small and Normal screens move every icon except the toggle into the drop-down.
				// Large and X-Large keep email, refresh and toggle in the bar and list the rest.
				if (displaySize.equals("Small") || displaySize.equals("Normal")) {
					displayToggleSpinner(width / 4);
				}
				else if (displaySize.equals("Large") || displaySize.equals("X-Large")) {
					displayToogleEmailVcard(width / 4);
				}
				else if (displaySize.equals("X-Large")) {

				}

			}

		}
		else {
			Log.d("DEBUG", "Configuration.ORIENTATION_LANDSCAPE");

			action_bar_header_text.setSingleLine(true);
			action_bar_header_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// In landscape the header is a third of the longer side, for example 1920 / 3 = 640.
			// Small narrows it to 1920 / 4 = 480, while Normal keeps 640. Large and X-Large get no
			// helper here because they use the inflated layout further down.
			action_bar_header_text.setWidth(height / 3);
			action_bar_header_text.setSelected(true);

			lastWidthText = textWidth;

			if (displaySize == "Small") {
				displayToggleSpinner(height / 4);
			}
			else if (displaySize == "Normal") {
				displayToogleEmailVcard(height / 3);
			}

		}

		// Clicking terms opens the PDF reader on the global terms file, with the terms directory
		// as base path.
		objects.setupImageView(R.drawable.action_bar_impressum, action_bar_terms_icon);
		action_bar_terms_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
				objects.setupImageView(R.drawable.action_bar_delete, action_bar_delete_icon);
				File f = new File(GlobalConfig.getGlobalTermsFile());
				Intent intent = new Intent();
				intent.setDataAndType(Uri.fromFile(f), "application/pdf");
				intent.setClass(getApplicationContext(), PDFReaderAct.class);
				intent.setAction(Intent.ACTION_VIEW);

				intent.putExtra("IS_IMPRESSUM", true);
				intent.putExtra("IMPRESSUM", "termsOff");
				intent.putExtra("runLoadPages", true);
				intent.putExtra(BASE_PATH, GlobalConfig.getBaseTermsDirectory());
				// Drops the last four characters, so a file named terms.pdf is passed as terms.
				intent.putExtra(FILEPATH, f.getName().substring(0, f.getName().length() - 4));
				Log.d("DEBUG", "IMPRESSUM FILE NAME: " + f.getName());
				MY_DEBUG.LOG(getClass(),
						"terms: " + GlobalConfig.getBaseTermsDirectory()
								+ f.getName().substring(0, f.getName().length() - 4));
				startActivity(intent);

			}
		});

		if ("action_bar_log_in_icon".equals(nameClass)) {
			objects.setupImageView(R.drawable.action_bar_login, action_bar_log_in_icon);
		}
		else {
			objects.setupImageView(R.drawable.action_bar_login, action_bar_log_in_icon);
		}

		// openKeyboard() schedules the soft keyboard 300 ms later. SINGLE_TOP reuses a login
		// screen already at the top of the stack instead of stacking another one.
		action_bar_log_in_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openKeyboard();
				Intent intent = new Intent(ActionBarMain.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ClassName", "action_bar_log_in_icon");
				ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
				objects.setupImageView(R.drawable.action_bar_login, action_bar_log_in_icon);
				startActivity(intent);
			}
		});
		objects.setupImageView(R.drawable.action_bar_delete, action_bar_delete_icon);

		// vCard clicks open vCard_view, tagging the intent with the button's name in "ClassName".
		if (showVCard) {
			if ("action_bar_terms_icon".equals(nameClass)) {
				objects.setupImageView(R.drawable.action_bar_impressum, action_bar_terms_icon);

			}
			else {
				objects.setupImageView(R.drawable.action_bar_impressum, action_bar_terms_icon);
			}
			objects.setupImageView(R.drawable.action_bar_vcard, action_bar_vCard_icon);
			action_bar_vCard_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ActionBarMain.this, vCard_view.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					dbManager.waitForTurn();
					ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
					objects.setupImageView(R.drawable.action_bar_vcard, action_bar_vCard_icon);
					dbManager.closeObjectsDbAdapter();
					intent.putExtra("ClassName", "action_bar_vCard_icon");
					startActivity(intent);

				}
			});

		}

		if (showEmail) {
			objects.setupImageView(R.drawable.action_bar_email, action_bar_email_icon);
			action_bar_email_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ActionBarMain.this, EmailView.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					dbManager.waitForTurn();
					ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
					objects.setupImageView(R.drawable.action_bar_email, action_bar_email_icon);
					dbManager.closeObjectsDbAdapter();
					intent.putExtra("ClassName", "action_bar_email_icon");

					// Logged-out users go to LoginActivity instead. The email intent is handed
					// over under "redirect", along with the "emailText" flag.
					if (GlobalConfig.isLoggedIn()) {
						startActivity(intent);
					}
					else {
						openKeyboard();
						Intent redirect = new Intent(ActionBarMain.this, LoginActivity.class);
						redirect.putExtra("redirect", intent);
						redirect.putExtra("emailText", true);
						startActivity(redirect);
					}

				}

			});

		}
		// The toggle image shows the view the user can switch to. Coming from the list button it
		// shows cover flow; coming from the cover flow button it shows the list.
		if ("action_bar_listView_icon".equals(nameClass)) {
			objects.setupImageView(R.drawable.action_bar_coverflow, action_bar_toggleView_icon);
			listViewSelected = true;
		}
		else if ("action_bar_coverView_icon".equals(nameClass)) {
			objects.setupImageView(R.drawable.action_bar_listview, action_bar_toggleView_icon);
			listViewSelected = false;
		}
		else {
			if (listViewSelected) {
				objects.setupImageView(R.drawable.action_bar_coverflow, action_bar_toggleView_icon);
			}
			else {
				objects.setupImageView(R.drawable.action_bar_listview, action_bar_toggleView_icon);
			}
			action_bar_toggleView_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listViewSelected == false && GlobalConfig.getListViewVisibility(getApplicationContext())) {
						listViewSelected = true;
						action_bar_toggleView_icon.setId(7);
						Intent intent = new Intent(ActionBarMain.this, ListViewGallery.class);
						dbManager.waitForTurn();
						ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
						objects.setupImageView(R.drawable.action_bar_listview, action_bar_toggleView_icon);
						dbManager.closeObjectsDbAdapter();
						intent.putExtra("ClassName", "action_bar_listView_icon");
						setPos(getPos());
						position = getPos();
						Bundle args = getIntent().getExtras();
						if (args != null) {
							intent.putExtra("file", args.getString("file", null));
							intent.putExtra("name", args.getString("name", null));
							intent.putExtra("base path", args.getString(BASE_PATH, null));
							intent.putExtra("position", position);
						}

						setResult(SWITCH);
						finish();
						startActivityForResult(intent, LIST);
					}
					else if (GlobalConfig.getCoverflowVisibility(getApplicationContext())) {
						listViewSelected = false;
						action_bar_toggleView_icon.setId(8);
						Intent intent = new Intent(ActionBarMain.this, CoverFlowActivity.class);
						dbManager.waitForTurn();
						ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
						objects.setupImageView(R.drawable.action_bar_coverflow, action_bar_toggleView_icon);
						dbManager.closeObjectsDbAdapter();
						intent.putExtra("ClassName", "action_bar_coverView_icon");
						Bundle args = getIntent().getExtras();
						setPos(getPos());
						position = getPos();

						if (args != null) {
							intent.putExtra("file", args.getString("file", null));
							intent.putExtra("name", args.getString("name", null));
							intent.putExtra("base path", args.getString(BASE_PATH, null));
							intent.putExtra("position", position);
						}

						setResult(SWITCH);
						finish();
						startActivityForResult(intent, FLOW);
					}
				}
			});
		}

		objects.setupImageView(R.drawable.action_bar_settings, action_bar_settings_button);
		objects.setupImageView(R.drawable.action_bar_refresh, action_bar_refresh_button);
		dbManager.closeObjectsDbAdapter();

		// Only the custom view is shown; the platform home icon and title are hidden.
		action.setDisplayShowCustomEnabled(true);
		action.setDisplayShowHomeEnabled(false);
		action.setDisplayShowTitleEnabled(false);

		// show becomes false after showHome(false), which leaves the home icon out of the bar.
		if (show) {
			relative.addView(action_bar_home_icon);
		}
		relative.addView(action_bar_header_text);

		
		relative.addView(action_bar_terms_icon);

		action_bar_settings_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dbManager.waitForTurn();
				ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
				objects.setupImageView(R.drawable.action_bar_settings, action_bar_settings_button);
				dbManager.closeObjectsDbAdapter();
				Intent redirect = new Intent(ActionBarMain.this, SettingsActivity.class);
				startActivity(redirect);
			}
		});

		relative.addView(action_bar_refresh_button);

		// Application ID 17 leaves the email icon out of the bar, and the vCard icon below as
		// well.
		if (GlobalConfig.getAPPLICATION_ID() != 17)
			relative.addView(action_bar_email_icon);

		MY_DEBUG.LOG(getClass(), "showtoggle: " + showListView + " " + showCoverView);
		relative.addView(action_bar_toggleView_icon);

		// Settings continues the right-to-left chain from whatever prevView the display helper
		// left, followed by delete and then vCard, with ids 15, 23 and 19.
		this.params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		this.params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_settings_button.setLayoutParams(this.params);
		action_bar_settings_button.setId(15);
		prevView = action_bar_settings_button;
		relative.addView(action_bar_settings_button);

		this.params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		this.params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_delete_icon.setLayoutParams(this.params);
		action_bar_delete_icon.setId(23);
		prevView = action_bar_delete_icon;

		if (showVCard) {
			this.params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			this.params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			this.params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_vCard_icon.setLayoutParams(this.params);
			action_bar_vCard_icon.setId(19);
			prevView = action_bar_vCard_icon;
			if (GlobalConfig.getAPPLICATION_ID() != 17) {
				relative.addView(action_bar_vCard_icon);
			}
		}
		relative.addView(action_bar_delete_icon);
		relative.addView(action_bar_log_in_icon);
		// The spinner is always added. The display helpers give it its image, position and click
		// handler.
		relative.addView(action_bar_spinner_button);

		// Refresh resets its image. When online it starts DownloaderService with GET_CONFIG; when
		// offline it shows the dialog that leads to the wireless settings.
		action_bar_refresh_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dbManager.waitForTurn();
				ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
				objects.setupImageView(R.drawable.action_bar_refresh, action_bar_refresh_button);
				dbManager.closeObjectsDbAdapter();
				Log.e("DEBUG", "Refresh clicked");
				Intent newIntent = new Intent(ActionBarMain.this, StartDownload.class);
				newIntent.putExtra("type", DownloaderService.GET_CONFIG);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (Utils.isOnline(getApplicationContext())) {
					Log.e("DEBUG", "App is online!");
					Intent mServiceIntent = new Intent(ActionBarMain.this, DownloaderService.class);
					mServiceIntent.putExtra("type", DownloaderService.GET_CONFIG);
					mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(mServiceIntent);
				}
				else {
					showOfflineDialog();
				}
			}
		});

		// Toggle clicks run changeView(), which switches between the list gallery and cover flow.
		action_bar_toggleView_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView();
			}
		});

		relative.setGravity(Gravity.CENTER);

		// Large and X-Large screens in landscape use the inflated fullscreen layout instead of the
		// built RelativeLayout. Its buttons call the same helper methods that the built icons use.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (displaySize.equals("Large") || displaySize.equals("X-Large"))) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.actionbar_layout_fullscreen, null);

			ImageView impressum = (ImageView) view.findViewById(R.id.impressum);
			impressum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTerms();
				}
			});

			ImageView listview = (ImageView) view.findViewById(R.id.listview);
			// With no matching "ClassName", the image from the layout file and the earlier
			// listViewSelected value are kept.
			if ("action_bar_listView_icon".equals(nameClass)) {
				listview.setImageResource(R.drawable.action_bar_coverflow);
				listViewSelected = true;
			}
			else if ("action_bar_coverView_icon".equals(nameClass)) {
				listview.setImageResource(R.drawable.action_bar_listview);
				listViewSelected = false;
			}
			listview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeView();
				}
			});

			ImageView refresh = (ImageView) view.findViewById(R.id.synchro);
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonsEnabled) {
						synchronize();
					}
				}
			});

			ImageView email = (ImageView) view.findViewById(R.id.email);
			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonsEnabled) {
						sendMail();
					}
				}
			});

			ImageView settings = (ImageView) view.findViewById(R.id.settings);
			settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonsEnabled) {
						showSettings();
					}
				}
			});

			ImageView delete = (ImageView) view.findViewById(R.id.delete_ImageView);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonsEnabled) {
						setDelete(!deleteOn);
					}
				}
			});

			ImageView vcard = (ImageView) view.findViewById(R.id.vcard);
			vcard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonsEnabled) {
						showVcard();
					}
				}
			});

			ImageView login = (ImageView) view.findViewById(R.id.login);
			login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonsEnabled) {
						showLogin();
					}
				}
			});

			TextView text = (TextView) view.findViewById(R.id.directory_text);
			text.setTextSize(24);
			if (titleText != null) {
				text.setText(titleText);
			}
			else {
				objects.setupText(R.string.Magazine, text);
				text.setEllipsize(TextUtils.TruncateAt.END);
			}

			// All children are detached and re-added, so this code chooses which ones stay visible
			// and which are collapsed.
			view.removeAllViews();
			view.addView(impressum);
			view.addView(login);
			// For ID 17, vCard stays in the layout with zero width and margins and is INVISIBLE.
			// Sibling rules that name it still resolve, but it takes no room. Email is handled the
			// same way below.
			if (GlobalConfig.getAPPLICATION_ID() != 17) {
				view.addView(vcard);
			}
			else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vcard.getLayoutParams();
				params.width = 0;
				params.leftMargin = 0;
				params.rightMargin = 0;
				vcard.setLayoutParams(params);
				vcard.setVisibility(View.INVISIBLE);
				view.addView(vcard);
			}
			view.addView(delete);
			view.addView(settings);
			if (GlobalConfig.getAPPLICATION_ID() != 17) {
				view.addView(email);
			}
			else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) email.getLayoutParams();
				params.width = 0;
				params.leftMargin = 0;
				params.rightMargin = 0;
				email.setLayoutParams(params);
				email.setVisibility(View.INVISIBLE);
				view.addView(email);
			}
			view.addView(refresh);
			view.addView(listview);
			view.addView(text);
			action.setCustomView(view);
		}
		else {
			action.setCustomView(relative);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only END_REFRESH is handled, by resetting the refresh image. Any other request or result
		// code is ignored here.
		if (requestCode == END_REFRESH) {
			dbManager.waitForTurn();
			ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
			objects.setupImageView(R.drawable.action_bar_refresh, action_bar_refresh_button);
			dbManager.closeObjectsDbAdapter();
		}
	}

	private void displayAll(int i) {
		action_bar_header_text.setSingleLine(true);
		action_bar_header_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		action_bar_header_text.setWidth(i);
		action_bar_header_text.setSelected(true);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_refresh_button.setLayoutParams(params);
		action_bar_refresh_button.setId(5);
		prevView = action_bar_refresh_button;

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_settings_button.setLayoutParams(params);
		action_bar_settings_button.setId(6);
		prevView = action_bar_settings_button;

		if (showVCard == true && GlobalConfig.getApplicationID() != 17) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_vCard_icon.setLayoutParams(params);
			action_bar_vCard_icon.setId(7);
			prevView = action_bar_vCard_icon;

		}

		if (showEmail && GlobalConfig.getApplicationID() != 17) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_email_icon.setLayoutParams(params);
			action_bar_email_icon.setId(8);
			prevView = action_bar_email_icon;

		}

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_toggleView_icon.setLayoutParams(params);
		action_bar_toggleView_icon.setId(9);
		prevView = action_bar_toggleView_icon;

	}

	/**
	 * Keeps email (unless the ID is 17), refresh and toggle in the bar, chained left of a spinner
	 * pinned to the right edge. Login, delete, settings and vCard are hidden and listed in the
	 * drop-down instead. The header is narrowed to headerTextWidth.
	 */
	private void displayToogleEmailVcard(int headerTextWidth) {

		MY_DEBUG.LOG(getClass(), "displayToogleEmailVcard");

		action_bar_header_text.setSingleLine(true);
		action_bar_header_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		action_bar_header_text.setWidth(headerTextWidth);
		action_bar_header_text.setSelected(true);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
		action_bar_spinner_button.setLayoutParams(params);
		action_bar_spinner_button.setId(10);
		prevView = action_bar_spinner_button;
		// The tag mirrors the current spinner image, so handleSpinnerIconChange() can flip between
		// the normal and selected images.
		action_bar_spinner_button.setImageResource(R.drawable.action_bar_drop_down);
		action_bar_spinner_button.setTag(R.drawable.action_bar_drop_down);

		action_bar_spinner_button.setVisibility(ImageView.VISIBLE);
		action_bar_log_in_icon.setVisibility(ImageView.GONE);
		action_bar_delete_icon.setVisibility(ImageView.GONE);
		action_bar_settings_button.setVisibility(ImageView.GONE);
		action_bar_vCard_icon.setVisibility(ImageView.GONE);

		if (showEmail && GlobalConfig.getApplicationID() != 17) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
			params.setMargins(iconLeftMargin, 0, 0, 0);
			action_bar_email_icon.setLayoutParams(params);
			action_bar_email_icon.setId(6);
			prevView = action_bar_email_icon;

		}
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_refresh_button.setLayoutParams(params);
		action_bar_refresh_button.setId(5);
		prevView = action_bar_refresh_button;

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_toggleView_icon.setLayoutParams(params);
		action_bar_toggleView_icon.setId(7);
		prevView = action_bar_toggleView_icon;

		action_bar_spinner_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSpinnerIconChange();

				// Rebuilt on each click in the order settings, delete, vCard, login. For ID 17
				// vCard is skipped, leaving three entries. showList() maps taps by this order and
				// by the size.
				allResults.clear();
				ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
				objects.setupImageView(R.drawable.action_bar_vcard, action_bar_vCard_icon);

				allResults.add(action_bar_settings_button);
				allResults.add(action_bar_delete_icon);

				if (GlobalConfig.getApplicationID() != 17) {
					allResults.add(action_bar_vCard_icon);
				}

				allResults.add(action_bar_log_in_icon);

				showList(allResults.size());
			}
		});
	}

	/**
	 * Hides every icon except the toggle, which sits next to the right-pinned spinner, and offers
	 * all the hidden icons in the drop-down.
	 */
	private void displayToggleSpinner(int headerTextWidth) {
		action_bar_header_text.setSingleLine(true);
		action_bar_header_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		action_bar_header_text.setWidth(headerTextWidth);
		action_bar_header_text.setSelected(true);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
		action_bar_spinner_button.setLayoutParams(params);
		action_bar_spinner_button.setId(10);
		prevView = action_bar_spinner_button;
		action_bar_spinner_button.setImageResource(R.drawable.action_bar_drop_down);
		action_bar_spinner_button.setTag(R.drawable.action_bar_drop_down);

		action_bar_spinner_button.setVisibility(ImageView.VISIBLE);
		action_bar_log_in_icon.setVisibility(ImageView.GONE);
		action_bar_delete_icon.setVisibility(ImageView.GONE);
		action_bar_vCard_icon.setVisibility(ImageView.GONE);
		action_bar_email_icon.setVisibility(ImageView.GONE);
		action_bar_settings_button.setVisibility(ImageView.GONE);
		action_bar_refresh_button.setVisibility(ImageView.GONE);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
		params.setMargins(iconLeftMargin, 0, 0, 0);
		action_bar_toggleView_icon.setLayoutParams(params);
		action_bar_toggleView_icon.setId(7);
		prevView = action_bar_toggleView_icon;

		action_bar_spinner_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSpinnerIconChange();

				// Order is refresh, email, settings, delete, vCard, login: six entries normally,
				// or four (refresh, settings, delete, login) for ID 17. showList() tells this
				// four-entry list apart by checking whether entry 0 is the refresh icon.
				allResults.clear();
				ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
				objects.setupImageView(R.drawable.action_bar_vcard, action_bar_vCard_icon);

				allResults.add(action_bar_refresh_button);

				if (showEmail && GlobalConfig.getApplicationID() != 17)
					allResults.add(action_bar_email_icon);

				allResults.add(action_bar_settings_button);
				allResults.add(action_bar_delete_icon);

				if (showVCard && GlobalConfig.getApplicationID() != 17) {
					allResults.add(action_bar_vCard_icon);
				}

				allResults.add(action_bar_log_in_icon);

				showList(allResults.size());
			}
		});
	}

	public int getLastWidthText() {
		return lastWidthText;
	}

	public void setLastWidthText(int lastWidthText) {
		this.lastWidthText = lastWidthText;
	}

	/**
	 * Stores the title for later rebuilds and updates the live header when the view already
	 * exists.
	 */
	protected void setTitleText(String title) {
		titleText = title;
		if (action_bar_header_text != null) {
			action_bar_header_text.setText(title);
		}
	}

	/**
	 * When show is true, the home icon is removed from the current layout. The flag then decides
	 * whether the next build adds it.
	 */
	protected void showHome(boolean show) {
		if (show && action_bar_home_icon != null) {
			relative.removeView(action_bar_home_icon);
		}
		this.show = show;
	}

	/**
	 * Only stores the flag. getDelete() reports it and onSaveInstanceState() saves it.
	 */
	protected void setDelete(boolean on) {
		deleteOn = on;
	}

	protected boolean getDelete() {
		return deleteOn;
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putBoolean( DELETE, deleteOn );
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stored in the "p2a" preferences; commit() writes to disk before returning.
		SharedPreferences preferences = getSharedPreferences("p2a", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(TOGGLE_VIEW, toggleView);
		editor.commit();

	}

	/**
	 * Runs after onCreate(), so dbManager and the icon views already exist. It reapplies the
	 * database images to the icons and restores toggleView.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_email, action_bar_email_icon);
		objects.setupImageView(R.drawable.action_bar_vcard, action_bar_vCard_icon);
		objects.setupImageView(R.drawable.action_bar_delete, action_bar_delete_icon);
		objects.setupImageView(R.drawable.action_bar_login, action_bar_log_in_icon);
		objects.setupImageView(R.drawable.action_bar_refresh, action_bar_refresh_button);
		objects.setupImageView(R.drawable.action_bar_settings, action_bar_settings_button);
		dbManager.closeObjectsDbAdapter();

		SharedPreferences preferences = getSharedPreferences("p2a", Context.MODE_PRIVATE);
		toggleView = preferences.getBoolean(TOGGLE_VIEW, false);
	}

	public long getViewId() {
		return VIEW_ID;
	}

	/**
	 * Adapter for the drop-down. Each row is a spinner_item whose image copies the drawable of the
	 * icon at that position.
	 */
	private class ListAdapter extends ArrayAdapter<ImageView> {

		private final ArrayList<ImageView> items;

		public ListAdapter(Context context, int textViewResourceId, ArrayList<ImageView> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/* we override the getView(...) method to build our individual cells */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reuse the recycled view if there is one, otherwise inflate a new cell
			View v = convertView;
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.spinner_item, null);

			}

			// items is the same list as allResults, so each row reads the icon currently at its
			// index.
			ImageView o = items.get(position);
			if (o != null) {
				ImageView pt = (ImageView) v.findViewById(R.id.spinnerImage);
				if (pt != null) {
					pt.setImageDrawable(items.get(position).getDrawable());
				}
			}
			return v;
		}
	}

	private void handleSpinnerIconChange() {
		// A display helper must have set the tag first, because unboxing a null tag throws. The
		// two drop-down drawables flip into each other; any other value leaves the image
		// unchanged.
		Integer tag = (Integer) action_bar_spinner_button.getTag();

		switch (tag) {
		case R.drawable.action_bar_drop_down:
			action_bar_spinner_button.setImageResource(R.drawable.action_bar_drop_down_selected);
			action_bar_spinner_button.setTag(R.drawable.action_bar_drop_down_selected);
			break;

		case R.drawable.action_bar_drop_down_selected:
			action_bar_spinner_button.setImageResource(R.drawable.action_bar_drop_down);
			action_bar_spinner_button.setTag(R.drawable.action_bar_drop_down);
			break;
		}
	}

	/**
	 * Closing the drop-down flips the spinner back, undoing the flip made when it opened.
	 */
	@Override
	public void onListDialogClosed() {
		handleSpinnerIconChange();
	}

	/**
	 * size is the entry count at click time. Each layout fills allResults in a fixed order, so the
	 * tapped index together with size identifies the icon.
	 */
	private void showList(final int size) {
		final ListDialog listDialog = new ListDialog(this);
		listDialog.setCanceledOnTouchOutside(true);
		ListView lv = (ListView) listDialog.findViewById(R.id.spinnerlist);
		// Created once over allResults and reused by every later dialog.
		if (lAdapter == null) {
			lAdapter = new ListAdapter(getBaseContext(), R.layout.spinner_item, allResults);
		}
		lv.setAdapter(lAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Traced lists: three entries are settings, delete, login. Four with refresh first
				// are refresh, settings, delete, login. Four otherwise are settings, delete,
				// vCard, login. Six are refresh, email, settings, delete, vCard, login.
				switch (position) {
				case 1:
					Log.e("DEBUG", "CASE 1!");
					// Index 1 in the three-entry list is delete.
					if (size < 4) {
						setDelete(!deleteOn);
					}
					else {
						// With size 4 and refresh first, the list is read as refresh(0),
						// settings(1), delete(2), login(3), which displayToggleSpinner() builds
						// when email and vCard are left out. Otherwise it is read as settings(0),
						// delete(1), vCard(2), login(3), which displayToogleEmailVcard() builds.
						if (size == 4) {
							if (allResults.get(0) == action_bar_refresh_button) {
								Intent redirect = new Intent(ActionBarMain.this, SettingsActivity.class);
								startActivity(redirect);
							}
							else {
								setDelete(!deleteOn);
							}
						}
						else {
							if (size > 4) {
								// With more than four entries, index 1 is email. Logged-out users
								// are sent to login with the email intent as redirect.
								intent = new Intent(ActionBarMain.this, EmailView.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								dbManager.waitForTurn();
								ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
								objects.setupImageView(R.drawable.action_bar_email, action_bar_email_icon);
								dbManager.closeObjectsDbAdapter();
								intent.putExtra("ClassName", "action_bar_email_icon");

								if (GlobalConfig.isLoggedIn()) {
									startActivity(intent);
								}
								else {
									openKeyboard();
									Intent redirect = new Intent(ActionBarMain.this, LoginActivity.class);
									redirect.putExtra("redirect", intent);
									startActivity(redirect);
								}
							}
							else {
								Intent redirect = new Intent(ActionBarMain.this, SettingsActivity.class);
								startActivity(redirect);
							}
						}
					}
					break;
				case 2:
					Log.e("DEBUG", "CASE 2!");
					// Index 2 in the three-entry list is login.
					if (size < 4) {
						openKeyboard();
						Intent loginIntent = new Intent(ActionBarMain.this, LoginActivity.class);
						loginIntent.putExtra("redirect", intent);
						startActivity(loginIntent);
					}
					else {
						if (size == 4) {
							if (allResults.get(0) == action_bar_refresh_button) {
								setDelete(!deleteOn);
							}
							else {
								openKeyboard();
								intent = new Intent(ActionBarMain.this, vCard_view.class);
								startActivity(intent);
							}
						}
						else {
							// In the six-entry list, index 2 is settings.
							if (size > 4) {
								showSettings();
							}
							else {
								setDelete(!deleteOn);
							}
						}
					}
					break;
				case 4:
					Log.e("DEBUG", "CASE 4!");
					// Index 4 exists only in the six-entry list, where it is vCard.
					if (showVCard) {
						intent = new Intent(ActionBarMain.this, vCard_view.class);
					}
					else {
						intent = new Intent(ActionBarMain.this, EmailView.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						dbManager.waitForTurn();
						ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
						objects.setupImageView(R.drawable.action_bar_email, action_bar_email_icon);
						dbManager.closeObjectsDbAdapter();
						intent.putExtra("ClassName", "action_bar_email_icon");

						if (GlobalConfig.isLoggedIn()) {
							startActivity(intent);
						}
						else {
							openKeyboard();
							Intent redirect = new Intent(ActionBarMain.this, LoginActivity.class);
							redirect.putExtra("redirect", intent);
							startActivity(redirect);
						}

					}
					startActivity(intent);
					break;
				// Index 5, the last of six entries, is login.
				case 5:
					Log.e("DEBUG", "CASE 5!");
					openKeyboard();
					intent = new Intent(ActionBarMain.this, LoginActivity.class);
					startActivity(intent);
					break;
				case 0:
					Log.e("DEBUG", "CASE 0! get: " + getResources().getConfiguration().orientation);
					Log.e("DEBUG", "CASE 0! static: " + Configuration.ORIENTATION_PORTRAIT);
					// Index 0 is settings with three entries, or with four when settings leads.
					// Otherwise it is refresh, which starts the config download when online and
					// shows the offline dialog when not.
					if (size < 4) {
						Intent redirect = new Intent(ActionBarMain.this, SettingsActivity.class);
						startActivity(redirect);
					}
					else {
						if (size == 4) {
							if (allResults.get(0) == action_bar_refresh_button) {
								MY_DEBUG.LOG(getClass(), "start downloading in DownloaderService");
								Intent newIntent = new Intent(ActionBarMain.this, StartDownload.class);
								newIntent.putExtra("type", DownloaderService.GET_CONFIG);
								newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								if (Utils.isOnline(getApplicationContext())) {
									Log.d("DEBUG", "App is online!");
									Intent mServiceIntent = new Intent(ActionBarMain.this, DownloaderService.class);
									mServiceIntent.putExtra("type", DownloaderService.GET_CONFIG);
									mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startService(mServiceIntent);
								}
								else {
									showOfflineDialog();
								}

							}
							else {
								Intent redirect = new Intent(ActionBarMain.this, SettingsActivity.class);
								startActivity(redirect);
							}
						}
						else {
							MY_DEBUG.LOG(getClass(), "start downloading in DownloaderService");
							Intent newIntent = new Intent(ActionBarMain.this, StartDownload.class);
							newIntent.putExtra("type", DownloaderService.GET_CONFIG);
							newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							if (Utils.isOnline(getApplicationContext())) {
								Log.d("DEBUG", "App is online!");
								Intent mServiceIntent = new Intent(ActionBarMain.this, DownloaderService.class);
								mServiceIntent.putExtra("type", DownloaderService.GET_CONFIG);
								mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startService(mServiceIntent);
							}
							else {
								showOfflineDialog();
							}
						}
					}
					break;
				case 3:
					Log.e("DEBUG", "CASE 3!");
					// Index 3 is login in both four-entry lists and delete in the six-entry list.
					if (size <= 4) {
						openKeyboard();
						intent = new Intent(ActionBarMain.this, LoginActivity.class);
						startActivity(intent);
					}
					else {
						setDelete(!deleteOn);
					}
					break;
				}

				// The dialog closes after any tap, whichever entry was handled.
				listDialog.dismiss();
			}
		});

		WindowManager.LayoutParams WMLP = listDialog.getWindow().getAttributes();
		// Places the dialog just under the bar at the right edge, 1.3 times the spinner's width
		// wide; for example, a width of 100 px gives 130.
		WMLP.gravity = Gravity.TOP | Gravity.RIGHT;
		WMLP.y = action.getHeight(); // y position
		WMLP.width = (int) (action_bar_spinner_button.getMeasuredWidth() * 1.3);
		listDialog.getWindow().setAttributes(WMLP);

		listDialog.show();
	}

	public boolean checkIfInAssets(String assetName) {

		// Root asset names are listed once and cached. Later calls only search the cached list.
		if (mapList == null) {
			am = getAssets();
			try {
				mapList = Arrays.asList(am.list(""));
			}
			catch (IOException e) {

			}
		}

		return mapList.contains(assetName);

	}

	/**
	 * Repeats the create-time steps and the bar build in the same order, using fresh icon views.
	 */
	public void setupActionBar() {
		handleDisplayResolutionAndOrientation();
		initOnCreate();
		initOnCreateOptionsMenu();
	}

	public void openKeyboard() {
		MY_DEBUG.LOG(getClass(), "keyboard open!");
		// The Handler runs on the calling thread's looper. After 300 ms, SHOW_FORCED toggles the
		// soft keyboard; by then each caller has already issued its startActivity.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}, 300);
	}

	private void changeView() {
		// Switches to the list gallery when it is not current and is allowed. Otherwise it
		// switches to cover flow if that is allowed; if neither holds, nothing happens. For
		// example, with listViewSelected true the user goes to cover flow.
		if (!listViewSelected && GlobalConfig.getListViewVisibility(getApplicationContext())) {
			listViewSelected = true;
			action_bar_toggleView_icon.setId(7);

			Intent intent = new Intent(this, ListViewGallery.class);
			dbManager.waitForTurn();
			ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
			objects.setupImageView(R.drawable.action_bar_coverflow, action_bar_toggleView_icon);
			dbManager.closeObjectsDbAdapter();
			intent.putExtra("ClassName", "action_bar_listView_icon");
			setPos(getPos());
			position = getPos();
			// The file, name and base path extras of the launching intent are carried over with
			// the position, but only when that intent had extras.
			Bundle args = getIntent().getExtras();
			if (args != null) {
				intent.putExtra("file", args.getString("file", null));
				intent.putExtra("name", args.getString("name", null));
				intent.putExtra("base path", args.getString(BASE_PATH, null));
				intent.putExtra("position", position);
			}

			// The result is set before finish() so the caller receives SWITCH rather than the
			// RESULT_CANCELED set in initOnCreate(). Request code LIST marks the list gallery and
			// FLOW marks cover flow.
			setResult(SWITCH);
			finish();
			startActivityForResult(intent, LIST);
		}
		else if (GlobalConfig.getCoverflowVisibility(getApplicationContext())) {
			listViewSelected = false;
			action_bar_toggleView_icon.setId(8);

			Intent intent = new Intent(this, CoverFlowActivity.class);
			dbManager.waitForTurn();
			ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
			objects.setupImageView(R.drawable.action_bar_listview, action_bar_toggleView_icon);
			dbManager.closeObjectsDbAdapter();
			intent.putExtra("ClassName", "action_bar_coverView_icon");
			Bundle args = getIntent().getExtras();
			setPos(getPos());
			position = getPos();

			if (args != null) {
				intent.putExtra("file", args.getString("file", null));
				intent.putExtra("name", args.getString("name", null));
				intent.putExtra("base path", args.getString(BASE_PATH, null));
				intent.putExtra("position", position);
			}

			setResult(SWITCH);
			finish();
			startActivityForResult(intent, FLOW);
		}
	}

	/**
	 * Same refresh flow as the refresh icon and the drop-down entry: reset the image, then
	 * download config or show the offline dialog.
	 */
	private void synchronize() {
		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_refresh, action_bar_refresh_button);
		dbManager.closeObjectsDbAdapter();
		Intent newIntent = new Intent(this, StartDownload.class);
		newIntent.putExtra("type", DownloaderService.GET_CONFIG);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Utils.isOnline(getApplicationContext())) {
			Log.d("DEBUG", "App is online!");
			Intent mServiceIntent = new Intent(this, DownloaderService.class);
			mServiceIntent.putExtra("type", DownloaderService.GET_CONFIG);
			mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(mServiceIntent);
		}
		else {
			showOfflineDialog();
		}
	}

	/**
	 * Same as the email icon: logged-in users open EmailView, and everyone else logs in first with
	 * it as redirect.
	 */
	private void sendMail() {
		Intent intent = new Intent(this, EmailView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_email, action_bar_email_icon);
		dbManager.closeObjectsDbAdapter();
		intent.putExtra("ClassName", "action_bar_email_icon");
		if (GlobalConfig.isLoggedIn()) {
			startActivity(intent);
		}
		else {
			openKeyboard();
			Intent redirect = new Intent(this, LoginActivity.class);
			redirect.putExtra("redirect", intent);
			redirect.putExtra("emailText", true);
			startActivity(redirect);

		}
	}

	/**
	 * Opens the terms PDF in PDFReaderAct, marked as the terms (IS_IMPRESSUM) as the terms icon
	 * listener does.
	 */
	private void showTerms() {
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_delete, action_bar_delete_icon);
		File f = new File(GlobalConfig.getGlobalTermsFile());
		Intent intent = new Intent();
		intent.setDataAndType(Uri.fromFile(f), "application/pdf");
		intent.setClass(getApplicationContext(), PDFReaderAct.class);
		intent.setAction(Intent.ACTION_VIEW);

		// Sets the same extras as the terms icon listener except "IMPRESSUM".
		intent.putExtra("IS_IMPRESSUM", true);
		intent.putExtra("runLoadPages", true);
		intent.putExtra(BASE_PATH, GlobalConfig.getBaseTermsDirectory());
		intent.putExtra(FILEPATH, f.getName().substring(0, f.getName().length() - 4));
		MY_DEBUG.LOG(getClass(),
				"terms: " + GlobalConfig.getBaseTermsDirectory() + f.getName().substring(0, f.getName().length() - 4));
		startActivity(intent);
	}

	private void showSettings() {
		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_settings, action_bar_settings_button);
		dbManager.closeObjectsDbAdapter();
		Intent redirect = new Intent(this, SettingsActivity.class);
		startActivity(redirect);
	}

	private void showVcard() {
		Intent intent = new Intent(this, vCard_view.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		dbManager.waitForTurn();
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_vcard, action_bar_vCard_icon);
		dbManager.closeObjectsDbAdapter();
		intent.putExtra("ClassName", "action_bar_vCard_icon");
		startActivity(intent);
	}

	private void showLogin() {
		openKeyboard();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("ClassName", "action_bar_log_in_icon");
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		objects.setupImageView(R.drawable.action_bar_login, action_bar_log_in_icon);
		startActivity(intent);
	}

	private void showOfflineDialog() {
		Log.d("DEBUG", "offline dialog shown!");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getApplicationContext().getResources().getString(R.string.error));
		alertDialogBuilder
				.setMessage(getApplicationContext().getResources().getString(R.string.no_internet_con));

		// OK dismisses the dialog and opens the system wireless settings.
		alertDialogBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});

		AlertDialog dial = alertDialogBuilder.create();
		dial.show();
	}
}
