/*
 * Displays a PDF, whose path comes from intent extras, in a reader view, and adds a bookmark star,
 * a text search dialog, a thumbnail gallery and login or access-denied overlays for each page.
 * onCreate opens the document through onChildClick, which also inflates the layout and binds the
 * reader. It can then start loadPages, a background task that reads per-page info from the
 * database and hands it to the reader, pageList and the gallery. Search scans the plain text in
 * pageList off the main thread and lists snippets in a dialog. Reader callbacks report page
 * changes, zoom and login needs, which updateLoginDialog turns into overlays. A back press closes
 * the document and records the seconds spent viewing it.
 */
package de.ixvolio.pdf2app.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdfex.PDFView;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.actionBars.ActionBarPdfView;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.SearchResult;
import de.ixvolio.pdf2app.helpers.Utils;
import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.pdf2app.views.AccessDeniedView;
import de.ixvolio.pdf2app.views.PDF_Generator;
import de.ixvolio.pdf2app.views.PageLoginView;
import de.ixvolio.pdf2app.views.SearchDialog;
import de.ixvolio.wintech.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFReaderAct extends ActionBarPdfView implements ExpandableListView.OnChildClickListener, View.OnClickListener,
		PDFView.PDFAnnotListener, PopupWindow.OnDismissListener, AdapterView.OnItemClickListener,
		PDF_Generator.ActionListener, PageLoginView.LoginListener
{
	/**
	 * Returned by getViewId as this screen's id.
	 */
	public static int VIEW_ID = 9;

	/**
	 * Values compared with the device_type string resource to choose the side overlay margin and
	 * where the login form appears.
	 */
	private static final String PHONE = "phone";
	private static final String TABLET_7_INCHES = "tablet_7_inches";
	private static final String TABLET_10_INCHES = "tablet_10_inches";
	/**
	 * Keys for entries in the saved instance state bundle.
	 */
	private static final String SEARCHED_TEXT = "searched text";
	private static final String THUMBNAILS = "thumbnails";
	private static final String PAGE_NUMBER = "page number";
	private static final String OPENED = "opened";
	private static final String SEARCH_RESULTS = "all results";
	private static final String ACTION_BAR_STAR_STATUS = "action bar star status";
	private static final String ACTION_BAR_STAR_PAGE = "action bar star page";
	/**
	 * Action of the sticky broadcast sent on every onResume; public so receivers elsewhere can
	 * match it.
	 */
	public static final String UNLOCK_BACK_BUTTON = "unlock back button";

	/**
	 * The open PDF; onBackPressed closes it and sets it to null, and onChildClick closes and
	 * reopens it, or creates a new one when it is null.
	 */
	private Document m_doc = new Document();
	/**
	 * Reader view bound to m_doc; taken from the inflated layout in onChildClick, so it stays null
	 * until that runs with a filename.
	 */
	private PDFReader m_vPDF = null;
	private int edit_type = 0;
	/**
	 * Position last tapped in a list wired to this activity's onItemClick.
	 */
	private int sel_index = -1;
	private boolean m_modified = false;
	protected FindAdapter mAdapter;

	/**
	 * Bookmarked page index for the star button, -1 when none is set; saved and restored together
	 * with the star's selected state.
	 */
	protected int pagenumber;

	private boolean toggle;
	/**
	 * True when the opened file equals the global terms file; set on the loader's background
	 * thread.
	 */
	protected boolean areTerms;

	/**
	 * Built in onCreate from the base path and file path extras: base "/b" with file "x" gives
	 * thumbPath "/b/data/x/gallery/" and filename "/b/x.pdf".
	 */
	private String thumbPath;
	private String filename;

	/**
	 * Gallery fragment, created on first use; showThumbnails tracks whether it is meant to be on
	 * screen.
	 */
	private ThumbnailsFragment thumbnails;
	private boolean showThumbnails;

	/**
	 * Login forms for the three overlay positions, shown by updateLoginDialog while the user is
	 * not logged in.
	 */
	private PageLoginView pageLoginViewCenter;
	private PageLoginView pageLoginViewLeft;
	private PageLoginView pageLoginViewRight;

	/**
	 * Access-denied panels for the three positions, shown by updateLoginDialog when a logged-in
	 * user lacks the page's permissions; the side panels get the device-dependent margin in
	 * onChildClick.
	 */
	private AccessDeniedView accessDeniedViewLeft;
	private AccessDeniedView accessDeniedViewCenter;
	private AccessDeniedView accessDeniedViewRight;

	/**
	 * Page to show after recreation or reload; updated by changedPage and onPause and restored
	 * from the saved state.
	 */
	private int currentPage = 0;

	/**
	 * Cleared when the reader closes, so later login callbacks keep every overlay hidden.
	 */
	private boolean showPageLogin = true;

	/**
	 * Last query, kept so that a reopened search dialog shows it again.
	 */
	private CharSequence searchedText;

	/**
	 * Per-page info from the database; null until loadPages finishes, and also null when the query
	 * gives no rows or the file is the terms document.
	 */
	private ArrayList<PageInfo> pageList;

	/**
	 * True means the next back press closes the reader; while false, a press only shows a toast
	 * and sets it to true, so the second press closes. onPageRendered also sets it to true.
	 */
	private boolean backButtonUnlocked = false;
	/**
	 * Last zoom state from onPageZoomed; while it is true, updateLoginDialog hides every overlay.
	 */
	private boolean isZoomed = false;

	/**
	 * Overlay position from the last onPageLoginRequired (0 none, 1 left, 2 right, 3 center);
	 * onPageZoomed reuses it.
	 */
	private int where = 0;

	/**
	 * The running page-info load, or null; a newer load or onStop cancels it, so at most one is
	 * kept.
	 */
	private AsyncTask<String, Void, ArrayList<PageInfo>> pagesLoader;

	private ProgressDialog progressDialog;

	/** Refreshes the view and forwards the received status update **/
	private BroadcastReceiver idUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	/**
	 * Search results shared with mAdapter, which wraps this same list; the search tasks clear and
	 * refill it in place so the adapter sees the change.
	 */
	protected ArrayList<SearchResult> allResults;

	/**
	 * Time the reader was opened, in seconds since the epoch; used for the statistics entry on
	 * close.
	 */
	private long opened;

	@Override
	public int getViewId() {
		return VIEW_ID;
	}

	@Override
	protected void onStart() {
		IntentFilter iFilt = new IntentFilter("de.ixvolio.wintech.STATUS_UPDATE");
		iFilt.addAction("de.ixvolio.wintech.WALLPAPER_UPDATE");
		iFilt.addAction("de.ixvolio.wintech.WALLPAPER_UPDATE_HORIZONTAL");
		// Registers the receiver for the action equal to this app's package name; onStop
		// unregisters it, so broadcasts reach it only between start and stop.
		registerReceiver(idUpdateReceiver, new IntentFilter(GlobalConfig.getPackageName()));
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PDF_Generator.preCloseDraw = false;

		// The open time is carried over from the saved state so the statistics entry covers the
		// whole visit across recreation; a fresh start takes the current time in seconds.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt(PAGE_NUMBER, 0);
			opened = savedInstanceState.getLong(OPENED, System.currentTimeMillis() / 1000);
		} else {
			opened = System.currentTimeMillis() / 1000;
		}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			thumbPath = extras.getString("base path") + "/data/" + extras.getString("file path") + "/gallery/";
			filename = extras.getString("base path") + "/" + extras.getString("file path") + ".pdf";
		}

		// Opens the document and builds the layout; it must run after filename is set above,
		// because it does nothing while filename is null.
		onChildClick(null, null, 0, 0, 0);

		if (m_doc == null) {
			m_doc = new Document();
		}
		if (filename != null) {
			MY_DEBUG.LOG(getClass().getCanonicalName(), "loadPages" + extras.getBoolean("runLoadPages", false));
			// Page info is loaded only when the caller asks for it with runLoadPages; otherwise
			// pageList stays null and search finds nothing.
			if (extras.getBoolean("runLoadPages")) {
				loadPages();
			}
		}

		// The terms copy opened from the impressum icon carries "termsOff", so that instance hides
		// its own impressum icon.
		if (extras.getString("IMPRESSUM") != null && extras.getString("IMPRESSUM").equals("termsOff")) {
			action_bar_impressum_icon.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		action_bar_home_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code HOME tells the caller that the user left through the home icon.
				PDFReaderAct.this.setResult(ActionBarMain.HOME);
				PDFReaderAct.this.finish();
			}
		});
		action_bar_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFindDialog();
			}
		});
		action_bar_impressum_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the terms file in a new instance of this activity. The file path extra
				// drops the last four characters so that onCreate can append ".pdf" again: a file
				// named terms.pdf gives "terms", and the new instance's filename becomes the terms
				// directory plus "/terms.pdf".
				File f = new File(GlobalConfig.getGlobalTermsFile());
				Intent intent = new Intent();
				intent.setDataAndType(Uri.fromFile(f), "application/pdf");
				intent.setClass(getApplicationContext(), PDFReaderAct.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("IS_IMPRESSUM", true);
				intent.putExtra("IMPRESSUM", "termsOff");
				intent.putExtra("runLoadPages", true);
				intent.putExtra("base path", GlobalConfig.getBaseTermsDirectory());
				intent.putExtra("file path", f.getName().substring(0, f.getName().length() - 4));
				MY_DEBUG.LOG(getClass(), "terms: " + GlobalConfig.getBaseTermsDirectory() + f.getName().substring(0, f.getName().length() - 4));
				startActivity(intent);
			}
		});
		// The tag records the star state: "selected" means pagenumber holds a bookmark.
		action_bar_star.setTag("unselected");
		action_bar_star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In landscape two pages show together, so the page whose getPair() minus one
				// equals the bookmark also counts as being on it. Off the bookmark, a selected
				// star jumps to it and an unselected star bookmarks the current page; on it, a
				// selected star clears the bookmark to -1 and an unselected one sets it. Example:
				// bookmark 4, reader on page 7, star selected: the tap goes to page 4.
				boolean horizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				PageInfo page = null;
				final int currentPage = m_vPDF.getCurrentPage();
				if (pageList != null && pageList.get(currentPage) != null) {
					page = pageList.get(currentPage);
				}
				if (pagenumber != currentPage && !(horizontal && page != null && page.getPair() - 1 == pagenumber)) { // not
																														// selected
					if (action_bar_star.getTag().equals("selected")) { // jump
																		// to
																		// the
																		// bookmarked
																		// page
						m_vPDF.onClickPage(pagenumber);
					} else {
						action_bar_star.setImageResource(R.drawable.sternbutton_selected_android);
						action_bar_star.setTag("selected");
						pagenumber = m_vPDF.getCurrentPage();
					}
				} else { // already selected
					if (action_bar_star.getTag().equals("selected")) { // deselect
																		// that
																		// page
						action_bar_star.setImageResource(R.drawable.sternbutton_android);
						action_bar_star.setTag("unselected");
						pagenumber = -1;
					} else {
						action_bar_star.setImageResource(R.drawable.sternbutton_selected_android);
						action_bar_star.setTag("selected");
						pagenumber = m_vPDF.getCurrentPage();
					}
				}
			}
		});
		return result;
	}

	/**
	 * Re-runs the resume steps, which re-send the unlock broadcast and relayout the reader. It
	 * then passes the id on under the action named by the received package, unless that is this
	 * app's own action, which would reach this receiver again without end.
	 */
	private void updateUI(Intent intent) {

		// A missing id extra reads as 0.
		int id = intent.getIntExtra("application_id", 0);
		String packageIn = intent.getStringExtra("package");
		onResume();

		Intent intent1 = new Intent(packageIn);
		intent1.putExtra("application_id", id);
		intent1.putExtra("package", packageIn);
		if (!GlobalConfig.getPackageName().equals(packageIn))
			sendBroadcast(intent1);
	}

	@Override
	protected void onDestroy() {
		// The reader exists only if onChildClick ran with a filename.
		if (m_vPDF != null) {
			m_vPDF.close();
		}
		pageList = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (backButtonUnlocked) {
			// The reader gets onPreClose before the document it draws from is closed, and m_doc is
			// set to null so that onChildClick would create a new Document instead of closing this
			// one again.
			m_vPDF.onPreClose();
			if (m_doc != null) {
				m_doc.Close();
				m_doc = null;
			}
			// With showPageLogin false, later login callbacks keep all six overlays hidden.
			showPageLogin = false;
			pageLoginViewCenter.setVisibility(View.GONE);
			pageLoginViewLeft.setVisibility(View.GONE);
			pageLoginViewRight.setVisibility(View.GONE);

			accessDeniedViewCenter.setVisibility(View.GONE);
			accessDeniedViewLeft.setVisibility(View.GONE);
			accessDeniedViewRight.setVisibility(View.GONE);
			Global.RemoveTmp();

			// Stores the seconds spent in the reader for this file: opened at 1000 and closed at
			// 1300 records 300.
			DatabaseManager dbManager = new DatabaseManager(this);
			dbManager.waitForTurn();
			dbManager.getStatisticsDbAdapter().insert(filename, (System.currentTimeMillis() / 1000 - opened));

			dbManager.closeStatisticsDbAdapter();
			super.onBackPressed();
			finish();
		} else {
			Toast.makeText(this, R.string.toast_rendering_page, Toast.LENGTH_SHORT).show();
			backButtonUnlocked = true;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (filename != null) {
			if (m_doc != null) {
				m_doc.Close();
			} else {
				m_doc = new Document();
			}
			// ret starts at 1, so when the native library fails to link, the default case ends the
			// activity; only 0 from Open lets the reader continue. finish() does not return from
			// this method, so the layout below is still built.
			int ret = 1;
			try {
				ret = m_doc.Open(filename, "");
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}

			switch (ret) {
			case -10:
				finish();
				break;
			case -3:
				finish();
				break;
			case -2:
				finish();
				break;
			case -1:
				finish();
				break;
			case 0:
				break;
			default:
				finish();
				break;
			}

			// The layout is inflated anew on each call, replacing the content view and every
			// overlay and reader reference set below.
			final RelativeLayout lout =
					(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.pdf_page_view, null);
			setContentView(lout);
			// The container returns true for every touch it receives and hides the soft keyboard
			// on each touch down.
			lout.findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					return true;
				}
			});
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			final int height = dm.heightPixels;

			final ViewTreeObserver.OnGlobalLayoutListener kListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					lout.getWindowVisibleDisplayFrame(r);

					// heightDiff is the part of the root view not covered by the visible frame.
					// With a 1920-pixel display the threshold is 480; a visible frame of 1200 in a
					// 1920-pixel root gives 720 and closes the gallery.
					int heightDiff = lout.getRootView().getHeight() - (r.bottom - r.top);
					if (heightDiff > height / 4) { // if more than 25% of the
													// screen, its probably a
													// keyboard
						closeThumbnails();
					}
				}
			};

			lout.getViewTreeObserver().addOnGlobalLayoutListener(kListener);

			// The side panels' margin grows with screen size: 15% of the width on phones, 20% on
			// 7-inch and 25% on 10-inch tablets. A 1280-pixel-wide 10-inch screen gets 320 pixels,
			// applied to the left panel's left edge and the right panel's right edge.
			int bias = (int) (dm.widthPixels * 0.15);
			if (getResources().getString(R.string.device_type).equals(TABLET_7_INCHES)) {
				Log.i("DEBUG", "device is a tablet 7 inches");
				bias = (int) (dm.widthPixels * 0.20);
			} else if (getResources().getString(R.string.device_type).equals(TABLET_10_INCHES)) {
				Log.i("DEBUG", "device is a tablet 10 inches");
				bias = (int) (dm.widthPixels * 0.25);
			} else {
				Log.i("DEBUG", "device is a smartphone");
			}

			pageLoginViewCenter = (PageLoginView) lout.findViewById(R.id.pageLoginViewCenter);
			// Login results come back through loggedIn, loggedOut and cancel below.
			pageLoginViewCenter.setLoginListener(this);

			pageLoginViewLeft = (PageLoginView) lout.findViewById(R.id.pageLoginViewLeft);
			pageLoginViewLeft.setLoginListener(this);

			pageLoginViewRight = (PageLoginView) lout.findViewById(R.id.pageLoginViewRight);
			pageLoginViewRight.setLoginListener(this);

			accessDeniedViewCenter = (AccessDeniedView) lout.findViewById(R.id.AccessDeniedViewCenter);

			accessDeniedViewLeft = (AccessDeniedView) lout.findViewById(R.id.AccessDeniedViewLeft);

			RelativeLayout.LayoutParams adParams =
					(RelativeLayout.LayoutParams) accessDeniedViewLeft.getLayoutParams();
			adParams.setMargins(bias, 0, 0, 0);
			accessDeniedViewLeft.setLayoutParams(adParams);

			accessDeniedViewRight = (AccessDeniedView) lout.findViewById(R.id.AccessDeniedViewRight);

			adParams = (RelativeLayout.LayoutParams) accessDeniedViewRight.getLayoutParams();
			adParams.setMargins(0, 0, bias, 0);
			accessDeniedViewRight.setLayoutParams(adParams);

			m_vPDF = (PDFReader) lout.findViewById(R.id.PDFView);
			// Binds the reader to the opened document, registers this activity for its annotation
			// and action callbacks, and moves to currentPage, which onCreate may have restored.
			m_vPDF.open(m_doc);
			if (areTerms) {
				m_vPDF.setTerms(true);
			}
			m_vPDF.setAnnotListener(this);
			m_vPDF.setActionListener(this);
			m_vPDF.setViewListener(m_vPDF);
			m_vPDF.goToPage(currentPage);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		sel_index = position;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDismiss() {

	}

	@Override
	public void onAnnotDragStart(boolean hasStart, boolean hasEnd) {

	}

	@Override
	public void onAnnotEditBox(int pageno, String text, float left, float top, float right, float bottom, float user_unit) {

	}

	@Override
	public void onAnnotComboBox(int pageno, String[] text, float left, float top, float right, float bottom) {

	}

	@Override
	public void onAnnotUpdate() {

	}

	@Override
	public void onAnnotEnd() {

	}

	/**
	 * Shows each search result as its snippet wrapped in dots with a one-based page label, so a
	 * result on page 0 reads "Page: 1". It holds the same list as allResults, so callers refresh
	 * it with notifyDataSetChanged after changing that list.
	 */
	private class FindAdapter extends ArrayAdapter<SearchResult> {
		private final ArrayList<SearchResult> items;

		public FindAdapter(Context context, int textViewResourceId, ArrayList<SearchResult> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one, and inflates found_item only
			// otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi =
						(LayoutInflater) PDFReaderAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.found_item, null);
			}
			SearchResult o = items.get(position);
			if (o != null) {
				TextView pt = (TextView) v.findViewById(R.id.page);
				TextView ct = (TextView) v.findViewById(R.id.text);
				if (ct != null) {
					ct.setText("..." + o.getText() + "...");
				}
				if (pt != null) {
					pt.setText("Page: " + (o.getPage() + 1));
				}
			}
			return v;
		}
	}

	private void hideSoftKeyboard() {
		// Uses the decor view's window token, so it needs no reference to the field that opened
		// the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Make search query and action
	 * */
	public void showFindDialog() {
		Log.d("DEBUG", "showfinddialog");
		// A new dialog is built on each call; the query and results survive between dialogs in
		// searchedText, allResults and mAdapter.
		final SearchDialog searchDialog = new SearchDialog(this);
		searchDialog.setCanceledOnTouchOutside(true);
		Button clear = (Button) searchDialog.findViewById(R.id.clear);

		// close dialog
		searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("DEBUG", "closing");
				// Hides the keyboard 200 ms after the dismissal, both through the search box's
				// token and through the whole window.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						final InputMethodManager imm =
								(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						EditText text = (EditText) searchDialog.findViewById(R.id.searchbox);
						imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
						hideSoftKeyboard();
					}
				}, 200);
			}
		});

		final ProgressBar bar = (ProgressBar) searchDialog.findViewById(R.id.searchProgress);

		final EditText search = (EditText) searchDialog.findViewById(R.id.searchbox);
		search.setText(searchedText);

		final ListView lv = (ListView) searchDialog.findViewById(R.id.foundlist);
		// Clear resets the box, the stored query and the shared result list; allResults and
		// mAdapter are set further down before the dialog shows, so both exist by the time a tap
		// arrives.
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.INVISIBLE);
				search.setText("");
				searchedText = null;
				allResults.clear();
				mAdapter.notifyDataSetChanged();
			}
		});

		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setSingleLine(true);

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A non-empty query shorter than three characters, such as "ab", only gives a
				// toast. From three characters on, both sides of the online check start the
				// plain-text search, and only when this reader was not opened as the terms copy
				// (IS_IMPRESSUM). For any non-empty query the keyboard is hidden and the action is
				// reported as handled.
				boolean handled = false;
				if (!search.getText().toString().isEmpty()) {
					if (search.getText().length() >= 3) {
						if (Utils.isOnline(PDFReaderAct.this)) {
							if (!PDFReaderAct.this.getIntent().getExtras().getBoolean("IS_IMPRESSUM")) {
								// OFFLINE
								performOfflineSearchOverPlainText();
							}
						} else {
							if (!PDFReaderAct.this.getIntent().getExtras().getBoolean("IS_IMPRESSUM")) {
								performOfflineSearchOverPlainText();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_enough_characters_to_perform_search), Toast.LENGTH_SHORT).show();
					}

					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}

				return handled;
			}

			private void performOfflineSearchOverPlainText() {
				// The query is stored before the task starts, because doInBackground reads
				// searchedText rather than its params.
				searchedText = search.getText();
				new AsyncTask<CharSequence, SearchResult, ArrayList<SearchResult>>() {

					@Override
					protected void onPreExecute() {
						// onPreExecute runs on the main thread, so the shared list and the
						// progress bar can be reset here before the background scan.
						allResults.clear();
						bar.setVisibility(View.VISIBLE);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					protected ArrayList<SearchResult> doInBackground(CharSequence... params) {
						ArrayList<SearchResult> resultsList = new ArrayList<SearchResult>();

						// Reads each page's plain text from pageList. The loop ends with the list as
						// well as with the document, so pages not loaded (yet) give no hits.
						for (int i = 0; pageList != null && i < pageList.size() && i < m_doc.GetPageCount(); i++) {
							String tempPlainText = pageList.get(i).getPlainText().toLowerCase();
							String lowercaseSearchedText = searchedText.toString().toLowerCase();
							if (tempPlainText.contains(lowercaseSearchedText)) {

								int index = tempPlainText.indexOf(lowercaseSearchedText);
								while (index != -1) {
									String substring;

									// Builds a snippet of up to 20 characters on each side of the
									// match. Take a 100-character page. A match at 10 gives
									// substring(0, 30), a match at 50 gives substring(30, 70), and
									// a match at 90 gives substring(70, 100), up to the last
									// character. Indexes found in the lower-cased copy are applied
									// to the original text, which relies on both having the same
									// length.
									if (index + 20 < pageList.get(i).getPlainText().length()) {
										if (index - 20 < 0) {
											substring = pageList.get(i).getPlainText().substring(0, index + 20);
										} else {
											substring = pageList.get(i).getPlainText().substring(index - 20, index + 20);
										}
									} else {
										if (index - 20 < 0) {
											substring = pageList.get(i).getPlainText().substring(0, pageList.get(i).getPlainText().length());
										} else {
											substring = pageList.get(i).getPlainText().substring(index - 20, pageList.get(i).getPlainText().length());
										}
									}

									Log.d("DEBUG", "substring found: " + substring + " page: " + i);

									Log.d("DEBUG", "index value: " + index);

									// Each hit records the page, the match index within the page
									// text, the snippet and the query.
									SearchResult result = new SearchResult(i, index, substring, searchedText.toString());
									resultsList.add(result);

									// The next search starts after the end of this match, so
									// matches do not overlap: "ab" in "abab" gives 0 and 2, then 2
									// + 2 = 4 is not below 4 and the loop stops; "aa" in "aaa"
									// gives only 0.
									int oldIndex = index;
									if (oldIndex + searchedText.length() < pageList.get(i).getPlainText().length()) {
										index = tempPlainText.indexOf(lowercaseSearchedText, oldIndex + searchedText.length());
									} else {
										index = -1;
									}
								}
							} else {
								int index = pageList.get(i).getPlainText().indexOf(searchedText.toString());
								Log.d("DEBUG", "index value: " + index);
							}
						}
						return resultsList;
					}

					@Override
					protected void onPostExecute(ArrayList<SearchResult> result) {
						bar.setVisibility(View.INVISIBLE);

						// A cancelled task leaves the previous results in place; otherwise the
						// shared list is refilled in place and the adapter refreshed.
						if (!isCancelled()) {
							try {
								allResults.clear();
								allResults.addAll(result);
								Log.d("DEBUG", "offline search successfull! results list size: " + result.size());
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								Log.d("DEBUG", "Offline search exception: " + e);
							}
						} else {
							Log.d("DEBUG", "Offline search cancelled");
						}
					}
				}.execute(searchedText);
			}

			@SuppressWarnings("unused")
			private void performOfflineSearchUsingOCR() {
				searchedText = search.getText();
				new AsyncTask<CharSequence, SearchResult, ArrayList<SearchResult>>() {
					@Override
					protected void onPreExecute() {
						allResults.clear();
						bar.setVisibility(View.VISIBLE);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					protected ArrayList<SearchResult> doInBackground(CharSequence... params) {
						ArrayList<SearchResult> resultsList = new ArrayList<SearchResult>();

						try {
							for (int i = 0; i < m_doc.GetPageCount(); i++) {
								if (isCancelled()) {
									return resultsList;
								}
								List<SearchResult> resultsTemp = m_vPDF.checkPageForText(i, searchedText.toString());
								resultsList.addAll(resultsTemp);
							}

							Collections.sort(resultsList);
							return resultsList;
						} catch (Exception e) {
							MY_DEBUG.print(e);
						}

						return resultsList;
					}

					@Override
					protected void onPostExecute(ArrayList<SearchResult> result) {
						bar.setVisibility(View.INVISIBLE);

						if (!isCancelled()) {
							try {
								allResults.clear();
								allResults.addAll(result);
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								Log.d("DEBUG", "Offline search exception: " + e);
							}
						} else {
							Log.d("DEBUG", "Offline search cancelled");
						}
					}
				}.execute(searchedText);
			}

			private void performOnlineSearch() {
				searchedText = search.getText();
				Log.d("DEBUG", "Online search! ");
				new AsyncTask<CharSequence, SearchResult, ArrayList<SearchResult>>() {
					@Override
					protected void onPreExecute() {
						allResults.clear();
						bar.setVisibility(View.VISIBLE);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					protected ArrayList<SearchResult> doInBackground(CharSequence... params) {
						// Create a new HttpClient and GET request
						HttpClient httpclient = getNewHttpClient();
						ArrayList<SearchResult> resultsList = new ArrayList<SearchResult>();
						try {
							HttpGet request = new HttpGet(GlobalConfig.getMagazineSearch(pageList.get(0).getPdf(), URLEncoder.encode(searchedText.toString(), "UTF-8")));
							Log.d("DEBUG", "request URI: " + request.getURI());
							request.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
							HttpResponse response = httpclient.execute(request);
							StatusLine statusLine = response.getStatusLine();
							if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								response.getEntity().writeTo(out);
								out.close();
								JSONObject jsonMap = new JSONObject(out.toString());
								Log.d("DEBUG", "json search" + jsonMap.toString());
								jsonMap = jsonMap.getJSONObject("Pages");
								for (int i = 0; i < m_doc.GetPageCount(); i++) {
									try {
										if (jsonMap.getJSONObject(i + "") != null && jsonMap.has(i + "")) {
											JSONObject page = jsonMap.getJSONObject(i + "");
											for (int j = 0; j < 20; j++) {
												if (page.has(j + "") && GlobalConfig.checkPermissions(pageList.get(i).getStatus())) {
													SearchResult res = new SearchResult();
													res.setIndex(j);
													res.setPage(i - 1);
													res.setSearched(searchedText.toString());
													res.setText(page.getString(j + ""));
													resultsList.add(res);
												}
											}
										}
									} catch (JSONException e) {
										Log.d("DEBUG", "Online search exception: " + e);
									}
								}
								Log.d("DEBUG", "search all results online " + allResults.size() + " " + resultsList.size());
								return resultsList;
							} else {
								response.getEntity().getContent().close();
								MY_DEBUG.LOG("connection error", statusLine.getReasonPhrase());
							}
						} catch (ClientProtocolException e) {
							MY_DEBUG.print(e);
						} catch (IOException e) {
							MY_DEBUG.print(e);
						} catch (JSONException e) {
							bar.setVisibility(View.INVISIBLE);
							allResults.clear();
							mAdapter.notifyDataSetChanged();
							MY_DEBUG.print(e);
						}
						return resultsList;
					}

					@Override
					protected void onPostExecute(ArrayList<SearchResult> result) {
						bar.setVisibility(View.INVISIBLE);
						if (!isCancelled()) {
							try {
								Collections.sort(result);
								allResults.clear();
								allResults.addAll(result);
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								MY_DEBUG.print(e);
							}
						}
					}

				}.execute(searchedText);
			}
		});

		// Created once and kept on the activity, so later dialogs and the saved state share the
		// same list and adapter.
		if (allResults == null) {
			allResults = new ArrayList<SearchResult>();
		}
		if (mAdapter == null) {
			mAdapter = new FindAdapter(getBaseContext(), R.layout.found_item, allResults);
		}

		lv.setAdapter(mAdapter);
		// Tapping a result moves the reader to its page, hides the keyboard and closes the dialog.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_vPDF.goToPage(mAdapter.getItem(position).getPage());
				final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				searchDialog.dismiss();
			}
		});
		// dialog appear
		WindowManager.LayoutParams WMLP = searchDialog.getWindow().getAttributes();
		// Anchors the dialog at the top right, 50 pixels down and 450 pixels wide, in raw pixels.
		WMLP.gravity = Gravity.TOP | Gravity.RIGHT;
		WMLP.y = 50; // y position
		WMLP.width = 450;
		searchDialog.getWindow().setAttributes(WMLP);
		searchDialog.show();
	}

	/** Adds, shows or hides the thumbnail gallery */
	public void startThumbnailGallery(final int i) {

		try {

			// Acts as a toggle: a fragment not yet added is added with fresh arguments, a hidden
			// one is shown and a showing one is hidden, with showThumbnails following each case.
			// The state-loss commits let this run after the state was saved, and any exception is
			// only printed.
			if (thumbnails == null) {
				thumbnails = ThumbnailsFragment.newInstance(thumbPath, i, m_vPDF, pageList);
			}

			if (thumbnails != null && !thumbnails.isAdded()) {
				Bundle bundle = new Bundle();
				bundle.putInt("page", i);
				bundle.putString("path", thumbPath);
				bundle.putParcelableArrayList("page info", pageList);
				thumbnails.setArguments(bundle);
				thumbnails.setReader(m_vPDF);
				thumbnails.setPagesInfo(pageList);
				getFragmentManager().beginTransaction().add(android.R.id.content, thumbnails).commitAllowingStateLoss();
				m_vPDF.setSlideLock(false);
				showThumbnails = true;
			} else if (thumbnails != null && thumbnails.isHidden()) {
				getFragmentManager().beginTransaction().show(thumbnails).commitAllowingStateLoss();
				m_vPDF.setSlideLock(false);
				showThumbnails = true;
			} else {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.hide(thumbnails).commitAllowingStateLoss();
				m_vPDF.setSlideLock(false);
				showThumbnails = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Keeps the page for onResume and later reloads; a gallery that is no longer visible has
		// its flag cleared so it is not reopened.
		currentPage = m_vPDF.getCurrentPage();

		if (thumbnails != null && !thumbnails.isVisible()) {
			if (showThumbnails) {
				showThumbnails = false;
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {

		// A cancelled AsyncTask does not run onPostExecute, so a load finishing after the stop
		// does not touch the views; its progress dialog is dismissed here.
		if (pagesLoader != null) {
			pagesLoader.cancel(true);
			cancelProgressDialog();
			pagesLoader = null;
		}

		// Unregistering a receiver that is not registered throws; that exception is ignored.
		try {
			unregisterReceiver(idUpdateReceiver);
		} catch (Exception e) { 
		}
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The gallery fragment is removed before saving so the fragment manager does not restore
		// it; showThumbnails is saved in its place. The star's page is saved only while the star
		// is selected.
		if (thumbnails != null && thumbnails.isAdded()) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(thumbnails).commit();
		}

		super.onSaveInstanceState(outState);
		outState.putInt(PAGE_NUMBER, m_vPDF.getCurrentPage());
		outState.putBoolean(THUMBNAILS, showThumbnails);
		outState.putLong(OPENED, opened);

		if (action_bar_star.getTag() != null && action_bar_star.getTag().equals("selected")) {
			outState.putString(ACTION_BAR_STAR_STATUS, "selected");
			outState.putInt(ACTION_BAR_STAR_PAGE, pagenumber);
		}

		// Saves the query and results so a recreated activity shows them in its next search
		// dialog.
		outState.putCharSequence(SEARCHED_TEXT, searchedText);
		outState.putParcelableArrayList(SEARCH_RESULTS, allResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the page and gallery flag, then moves the reader there; a star saved as
			// selected comes back with its bookmark, and any other tagged state is reset to
			// unselected with pagenumber -1.
			currentPage = savedInstanceState.getInt(PAGE_NUMBER, currentPage);
			showThumbnails = savedInstanceState.getBoolean(THUMBNAILS, false);
			if (savedInstanceState.getString(ACTION_BAR_STAR_STATUS) != null && savedInstanceState.getString(ACTION_BAR_STAR_STATUS).equals("selected")) {
				action_bar_star.setTag("selected");
				pagenumber = savedInstanceState.getInt(ACTION_BAR_STAR_PAGE);
				action_bar_star.setImageResource(R.drawable.sternbutton_selected_android);
			}
		}
		if (m_vPDF != null) {
			m_vPDF.goToPage(currentPage);
		}

		if (action_bar_star.getTag() != null) {
			if (!action_bar_star.getTag().equals("selected")) {
				action_bar_star.setTag("unselected");
				pagenumber = -1;
				action_bar_star.setImageResource(R.drawable.sternbutton_android);
			}
		}

		// opened is read again here, so the visit time keeps counting from the first opening.
		searchedText = savedInstanceState.getCharSequence(SEARCHED_TEXT, null);
		allResults = savedInstanceState.getParcelableArrayList(SEARCH_RESULTS);
		opened = savedInstanceState.getLong(OPENED, System.currentTimeMillis() / 1000);
	}

	/**
	 * Loads per-page info for filename on a background thread behind a non-cancelable progress
	 * dialog, then hands it to the reader, pageList and the gallery.
	 */
	private void loadPages() {
		Log.e("PAGES", "loading pages called...");

		// Login, logout and onCreate can all start a load. The previous task is cancelled so that
		// only the newest result reaches onPostExecute, and its progress dialog is dismissed.
		if (pagesLoader != null) {
			pagesLoader.cancel(true);
			cancelProgressDialog();
		}

		pagesLoader = new AsyncTask<String, Void, ArrayList<PageInfo>>() {

			protected void onPreExecute() {
				showProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected ArrayList<PageInfo> doInBackground(String... params) {
				ArrayList<PageInfo> list = null;
				// This local list shadows the field, so the field changes only in onPostExecute on
				// the main thread.
				ArrayList<PageInfo> pageList = new ArrayList<PageInfo>();
				// The terms document has no page rows: it gets an empty list, which becomes a null
				// result below, and the reader is flagged as terms.
				areTerms = GlobalConfig.getGlobalTermsFile().equals(params[0]);

				DatabaseManager manager = new DatabaseManager(getApplicationContext());
				manager.waitForTurn();

				// A load cancelled while waiting for the database closes it and returns null
				// without querying.
				if (isCancelled()) {
					manager.close();
				} else {
					if (areTerms) {
						pageList = new ArrayList<PageInfo>();
						m_vPDF.setTerms(true);
					} else {
						pageList = manager.getPagesDbAdapter().getPages(params[0]);
					}
					manager.closePageDbAdapter();
					manager.close();

					// An empty list becomes null, so callers see null for no rows, for the terms
					// file and for a cancelled load alike.
					if (pageList != null && pageList.size() != 0) {
						list = pageList;
					}
				}
				return list;
			}

			protected void onPostExecute(ArrayList<PageInfo> result) {
				cancelProgressDialog();

				if (m_vPDF != null) {
					Log.d("DEBUG", "going to page..." + currentPage);
					// The reader gets the new info and is moved back to currentPage, so the
					// visible page keeps its place after a reload.
					m_vPDF.setPagesInfo(result);
					m_vPDF.goToPage(currentPage);

				} else {
					Log.d("DEBUG", "onPostExecute: result: " + result);
				}

				pageList = result;

				if (pageList != null) {
					Log.d("DEBUG", "pagelist size" + pageList.size());
				} else {
					Log.d("DEBUG", "pagelist null");
				}

				if (thumbnails != null) {
					thumbnails.setPagesInfo(pageList, true);
				}

				// A gallery flagged as showing is toggled through showThumbnails with pagenumber.
				if (showThumbnails) {
					showThumbnails(pagenumber);
				}

				Log.e("DEBUG", "loading finished");
			}

		};

		pagesLoader.execute(filename);
	}

	@Override
	protected void onResume() {
		// Sends a sticky broadcast with the UNLOCK_BACK_BUTTON action on every resume, including
		// the calls from updateUI, then relayouts the reader and points the gallery at it.
		Intent intent = new Intent(UNLOCK_BACK_BUTTON);
		sendStickyBroadcast(intent);

		if (m_vPDF != null) {
			m_vPDF.requestLayout();
			if (thumbnails != null) {
				thumbnails.setReader(m_vPDF);
			}
		}

		// While the gallery is flagged as showing but no longer added (its state was saved), the
		// reference and the flag are dropped, so the next startThumbnailGallery builds a new
		// fragment bound to the current reader.
		if (thumbnails != null) {
			if (showThumbnails && !thumbnails.isAdded()) {
				thumbnails = null;
				showThumbnails = false;
			}
		}
		super.onResume();
	}

	@Override
	public void showThumbnails(int pageNum) {
		startThumbnailGallery(pageNum);
	}

	@Override
	public void changedPage(int pageNum) {
		currentPage = pageNum;
		if (thumbnails != null) {
			if (showThumbnails) {
				thumbnails.changePage(pageNum);
			}
		}
	}

	@Override
	public void hideThumbnails() {
		closeThumbnails();
	}

	/**
	 * Hides the gallery and shows the action bar again; it does nothing unless the gallery is
	 * flagged as showing, so the keyboard layout listener can call it on every layout pass.
	 */
	public void closeThumbnails() {
		if (showThumbnails) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.hide(thumbnails).commit();
			ActionBar actionBar = getActionBar();
			actionBar.show();
			m_vPDF.setSlideLock(false);
			showThumbnails = false;
		}
	}

	@Override
	public void onPageRendered() {
		// unlock backbutton
		backButtonUnlocked = true;
	}

	@Override
	public void onPageZoomed(boolean isZoomed, String permissions) {
		this.isZoomed = isZoomed;
		updateLoginDialog(where, permissions);
	}

	@Override
	public void onPageLoginRequired(int where, String permissions) {
		this.where = where;
		updateLoginDialog(where, permissions);
	}

	/**
	 * Shows at most one of the six overlays. All stay hidden when page login is off, the page is
	 * zoomed or the permissions grant access. Otherwise a user who is not logged in gets the login
	 * form at the reported position, always the center one on phones, and a logged-in user gets
	 * the access-denied panel there. Example: tablet, not logged in, where 2: only the right login
	 * form shows. Values outside 0 to 3 leave visibility as it was. Every overlay and the gallery
	 * are then redrawn.
	 */
	private void updateLoginDialog(int where, String permissions) {
		Log.d("DEBUG", "where: " + where + " pageLogin: " + showPageLogin + " isZoomed: " + isZoomed);
		if (!showPageLogin || isZoomed) {
			Log.d("DEBUG", "where 3 " + where);
			pageLoginViewCenter.setVisibility(View.GONE);
			pageLoginViewLeft.setVisibility(View.GONE);
			pageLoginViewRight.setVisibility(View.GONE);
			accessDeniedViewCenter.setVisibility(View.GONE);
			accessDeniedViewLeft.setVisibility(View.GONE);
			accessDeniedViewRight.setVisibility(View.GONE);
			// return if pagelogin is not allowed or page is zoomed
		} else if (GlobalConfig.checkPermissions(permissions)) {
			Log.d("DEBUG", "where 2 " + where);
			pageLoginViewCenter.setVisibility(View.GONE);
			pageLoginViewLeft.setVisibility(View.GONE);
			pageLoginViewRight.setVisibility(View.GONE);
			accessDeniedViewCenter.setVisibility(View.GONE);
			accessDeniedViewLeft.setVisibility(View.GONE);
			accessDeniedViewRight.setVisibility(View.GONE);
		} else {
			if (!GlobalConfig.isLoggedIn()) { // user is NOT logged in
				Log.d("DEBUG", "where 0" + where);
				switch (where) {
				case 0: // none
					Log.d("DEBUG", "case none");
					pageLoginViewCenter.setVisibility(View.GONE);
					pageLoginViewLeft.setVisibility(View.GONE);
					pageLoginViewRight.setVisibility(View.GONE);

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.GONE);
					break;
				case 1: // left
					Log.d("DEBUG", "case left");

					if (getResources().getString(R.string.device_type).equals(PHONE)) {
						pageLoginViewCenter.setVisibility(View.VISIBLE);
						pageLoginViewLeft.setVisibility(View.GONE);
						pageLoginViewRight.setVisibility(View.GONE);
						pageLoginViewCenter.bringToFront();
					} else {
						pageLoginViewCenter.setVisibility(View.GONE);
						pageLoginViewLeft.setVisibility(View.VISIBLE);
						pageLoginViewRight.setVisibility(View.GONE);
						pageLoginViewLeft.bringToFront();
					}

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.GONE);
					pageLoginViewLeft.bringToFront();
					break;
				case 2: // right
					Log.d("DEBUG", "case right");

					if (getResources().getString(R.string.device_type).equals(PHONE)) {
						pageLoginViewCenter.setVisibility(View.VISIBLE);
						pageLoginViewLeft.setVisibility(View.GONE);
						pageLoginViewRight.setVisibility(View.GONE);
						pageLoginViewCenter.bringToFront();
					} else {
						pageLoginViewCenter.setVisibility(View.GONE);
						pageLoginViewLeft.setVisibility(View.GONE);
						pageLoginViewRight.setVisibility(View.VISIBLE);
						pageLoginViewRight.bringToFront();
					}

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.GONE);
					break;
				case 3: // center
					Log.d("DEBUG", "case center");

					pageLoginViewCenter.setVisibility(View.VISIBLE);
					pageLoginViewLeft.setVisibility(View.GONE);
					pageLoginViewRight.setVisibility(View.GONE);

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.GONE);
					pageLoginViewCenter.bringToFront();
					break;
				}
			} else { // user IS logged in

				Log.d("DEBUG", "where 1" + where);
				switch (where) {
				case 0: // none
					Log.d("DEBUG", "case none");
					pageLoginViewCenter.setVisibility(View.GONE);
					pageLoginViewLeft.setVisibility(View.GONE);
					pageLoginViewRight.setVisibility(View.GONE);

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.GONE);
					break;
				case 1: // left
					Log.d("DEBUG", "case left");
					pageLoginViewCenter.setVisibility(View.GONE);
					pageLoginViewLeft.setVisibility(View.GONE);
					pageLoginViewRight.setVisibility(View.GONE);

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.VISIBLE);
					accessDeniedViewRight.setVisibility(View.GONE);
					accessDeniedViewLeft.bringToFront();
					break;
				case 2: // right
					Log.d("DEBUG", "case right");
					pageLoginViewCenter.setVisibility(View.GONE);
					pageLoginViewLeft.setVisibility(View.GONE);
					pageLoginViewRight.setVisibility(View.GONE);

					accessDeniedViewCenter.setVisibility(View.GONE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.VISIBLE);
					accessDeniedViewRight.bringToFront();
					break;
				case 3: // center
					Log.d("DEBUG", "case center");
					pageLoginViewCenter.setVisibility(View.GONE);
					pageLoginViewLeft.setVisibility(View.GONE);
					pageLoginViewRight.setVisibility(View.GONE);

					accessDeniedViewCenter.setVisibility(View.VISIBLE);
					accessDeniedViewLeft.setVisibility(View.GONE);
					accessDeniedViewRight.setVisibility(View.GONE);
					accessDeniedViewCenter.bringToFront();
					break;
				}
			}
		}
		pageLoginViewLeft.invalidate();
		pageLoginViewCenter.invalidate();
		pageLoginViewRight.invalidate();

		accessDeniedViewCenter.invalidate();
		accessDeniedViewLeft.invalidate();
		accessDeniedViewRight.invalidate();

		invalidateThumbnails();
	}

	/**
	 * Redraws the gallery only while it is flagged as showing.
	 */
	private void invalidateThumbnails() {
		if (thumbnails != null) {
			if (showThumbnails) {
				thumbnails.invalidate();
			}
		}
	}

	@Override
	public void loggedIn(boolean reloadPages) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pageLoginViewRight.getWindowToken(), 0);
		loadPages();
		if (m_vPDF != null) {
			m_vPDF.isLoggedOn(true);
		}
	}

	@Override
	public void loggedOut(boolean reloadPages) {
		loadPages();
		if (m_vPDF != null) {
			m_vPDF.isLoggedOn(false);
		}
	}

	@Override
	public void cancel() {
		// nothing to do here
	}

	@Override
	public boolean showClose() {
		return false;
	}

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content, plain sockets on port 80 and the default SSL
	 * socket factory on port 443, behind a thread-safe connection manager; if building fails, a
	 * default client is returned instead.
	 */
	public HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	/**
	 * Each call makes a new non-cancelable dialog and replaces the reference, so the previous
	 * dialog has to be dismissed first; loadPages does that through cancelProgressDialog.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loading_pages));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Dismisses the dialog only when it is showing; any exception from the dismiss is caught and
	 * logged, so onStop, loadPages and onPostExecute can all call it without crashing.
	 */
	private void cancelProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			MY_DEBUG.LOG("ERROR", "progressDialog dismissed successfully!");
		} catch (IllegalArgumentException e) {
			MY_DEBUG.LOG("ERROR", "IllegalArgumentException at cancelProgressDialog");
		} catch (Exception e) {
			MY_DEBUG.LOG("ERROR", "Exception at cancelProgressDialog");
		}
	}
}
