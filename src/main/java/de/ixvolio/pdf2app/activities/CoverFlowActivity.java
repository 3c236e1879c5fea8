/*
 * Shows the categories or PDF issues of one directory as a cover-flow carousel over a wallpaper,
 * and drives downloads through DownloaderService. onCreate picks the directory from the launch
 * extras, sizes the carousel, and has setupCoverFlow build a fresh MagazinesImageAdapter; the same
 * method rebuilds the carousel after every download, deletion or resume. Tapping the centred item
 * opens a nested instance of this activity, the PDF reader or a video popup, after checking
 * download state and permissions. StatusReciever, registered in onStart and unregistered in
 * onStop, turns the download service's broadcasts into progress display, back-button locking and
 * reader launches. reflectingCoverFlow, path and the inherited dbManager are shared by all of
 * these paths.
 */
package de.ixvolio.pdf2app.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.coverflow.CoverFlow;
import de.ixvolio.pdf2app.coverflow.MagazinesImageAdapter;
import de.ixvolio.pdf2app.coverflow.ReflectingImageAdapter;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.database.PDFDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.gallery.ListViewGallery;
import de.ixvolio.pdf2app.helpers.Utils;
import de.ixvolio.pdf2app.helpers.WallpaperGenerator;
import de.ixvolio.pdf2app.helpers.YesNoDialog;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.pdf2app.models.Magazine;
import de.ixvolio.wintech.MainActivity;
import de.ixvolio.wintech.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements YesNoDialog.YesNoListener so that the delete confirmation shown by setDelete reports
 * back through yesPressed and noPressed.
 */
public class CoverFlowActivity extends ActionBarMain implements YesNoDialog.YesNoListener {


	protected ProgressBar downloadProgress;
	/**
	 * Set from the saved state, the launch extras or the selection when an item is opened.
	 */
	private long startPosition;


	/**
	 * Created anew in each onStart, so every registration in onStart is matched by the unregister
	 * in onStop.
	 */
	private StatusReciever statusReceiver;
	private int displayWidth;
	private int displayHeight;

	Intent intentBroadcast;
	
	private static final String MESSAGE_DOWNLOADING = "Downloading ";
	
	public static final String SHAREDDATA = "SHAREDDATA";
	SharedPreferences shared;

	public static final int DELETE = 0;

	/**
	 * Static, so the value set in onCreate from the device_type resource is visible to every
	 * instance and to other classes.
	 */
	public static boolean isPhone = false;

	private ImageButton cancelDownload = null;

	/**
	 * Listens on the action named by this app's package name; see updateUI for what it does with
	 * the intent.
	 */
	private BroadcastReceiver idUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);			
		}
	};

	@Override
	protected void onPause() {
		// When an item is opened, GlobalConfig.setCover(-1) runs just before the child activity
		// starts, so this check skips saving the carousel position for that pause. Any other pause
		// records the current position.
		if (reflectingCoverFlow != null && GlobalConfig.getCover() != -1)
			GlobalConfig.setCover(reflectingCoverFlow.getSelCurPosition());
		super.onPause();
	}

	/**
	 * Resets this screen to the base directory and reloads it, then forwards the same
	 * application_id and package to the action named by the package.
	 */
	private void updateUI(Intent in) {
		int id = in.getIntExtra("application_id", 0);
		String p = in.getStringExtra("package");

        // Moves back to the top directory before onResume rebuilds the carousel, because
        // setupCoverFlow reads path.
        path = GlobalConfig.getBaseDirectory();

		showHome(false);
		
		// Called directly to reload the wallpaper and rebuild the carousel from the new path.
		onResume();
		
		Intent inte = new Intent(p);
		inte.putExtra("application_id", id);
		inte.putExtra("package", p);
		// not to its own action, which would reach this receiver again without end
		if (!GlobalConfig.getPackageName().equals(p))
			sendBroadcast(inte);
	}

	/**
	 * Asks whether to close the open category before a data update runs; the type parameter is not
	 * read.
	 */
	private void showCloseCatMagAlertDialog(final int type, final Context context, final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.close_category_alert_dialog);

		// the positive button is labelled "no", the negative one "yes"
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.cancel();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.cancel();
                        if(hasCategories)
						    finish();
						// A selection of -1 fails the selection > 0 test in setupCoverFlow, so the
						// carousel restarts at index 0.
						setupCoverFlow(reflectingCoverFlow, true,
								-1);
						// The download starts only after the user has agreed; choosing "no" just
						// closes the dialog.
						startDownload(context, intent);
						break;
				}
			}
		};

		builder.setPositiveButton(R.string.no, dialogClickListener);

		builder.setNegativeButton(R.string.yes, dialogClickListener);

		builder.setCancelable(false);
		builder.show();

	}

	/**
	 * Starts DownloaderService with the type extra of the triggering broadcast (0 if absent) when
	 * the device is online; otherwise it offers the wireless settings through showOfflineDialog.
	 */
	private void startDownload(Context context, Intent intent) {
		if (Utils.isOnline(getApplicationContext())) {

			Log.d("DEBUG", "start downloading in DownloaderService");
			Intent i = new Intent(context, StartDownload.class);
			i.putExtra("type", intent.getIntExtra("type", 0));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent mServiceIntent = new Intent(context, DownloaderService.class);
			mServiceIntent.putExtra("type", intent.getIntExtra("type", 0));
			mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startService(mServiceIntent);
		} else {
			showOfflineDialog();
		}
	}

	private void showOfflineDialog() {
		Log.d("DEBUG", "offline dialog shown!");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getApplicationContext().getResources()
				.getString(R.string.error));
		alertDialogBuilder.setMessage(getApplicationContext().getResources()
				.getString(R.string.no_internet_con));
		alertDialogBuilder.setPositiveButton(getApplicationContext()
				.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dial, int arg1) {
						dial.dismiss();
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
		AlertDialog dial = alertDialogBuilder.create();
		dial.show();
	}
	private String path;
	private CoverFlow reflectingCoverFlow;
	private ImageView background;
	private TextView fileName;
	private DownloaderService downloader;

    private boolean hasCategories = false;
	/**
	 * Builds a wallpaper bitmap off the UI thread. params[0] is a File or an InputStream, and
	 * params[1] is the Integer orientation at the time of the request.
	 */
	private class GenerateWallpaperTask extends
			AsyncTask<Object, Integer, Bitmap> {

		private int orientation;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.orientation = (Integer) params[1];
			if (params[0] instanceof File) {
				return generateWallpaper((File) params[0]);
			} else if (params[0] instanceof InputStream) {
				return generateWallpaper((InputStream) params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// The result is dropped when the device has rotated since the task started, because a
			// bitmap built for the old orientation would fit the wrong way.
			if (bitmap != null
					&& this.orientation == getResources().getConfiguration().orientation) {
				background.post(new Runnable() {
					@Override
					public void run() {
						background.setScaleType(ImageView.ScaleType.FIT_XY);
						background.setImageBitmap(bitmap);
					}
				});
			}
			super.onPostExecute(bitmap);
		}

	}

	/**
	 * True while a download is running; onBackPressed then shows a toast instead of leaving.
	 */
	public boolean lockBackButton = false;

	/**
	 * Filled once in onCreate and read only by isPermanent; the carousel itself gets its data from
	 * MagazinesImageAdapter.
	 */
	private ArrayList<Category> files;

	private int fileType = DIRECTORY;
	/**
	 * Mirrors pos after every selection change.
	 */
	public int posit;

	Bundle extras;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e("DEBUG","CoverFlowActivity.onCreate()");
		MY_DEBUG.LOG(getClass(), "onCreate");
		
		String basePath = GlobalConfig.getBaseDirectory();
		
		// Must be requested before setContentView, or the window feature can no longer be added.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		setContentView(R.layout.activity_main);

        GlobalConfig.setBookmark(0);

		action_bar_toggleView_icon.setImageResource(R.drawable.action_bar_coverflow);
		
		if (getResources().getString(R.string.device_type).equals("phone"))
			isPhone = true;

		// The firstrun flag is cleared either way: when online straight away, and when offline
		// only after the user confirms the dialog, which then opens the wireless settings and
		// closes this screen.
		final SharedPreferences prefs = getSharedPreferences("coverflow",
				Context.MODE_PRIVATE);
		boolean firstrun = prefs.getBoolean("firstrun", true);

		if (firstrun && !Utils.isOnline(this)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle("Error");
			alertDialogBuilder.setMessage("Keine Internet-Verbindung.");
			alertDialogBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dial, int arg1) {
							prefs.edit().putBoolean("firstrun", false).commit();
							dial.dismiss();
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							finish();
						}
					});
			AlertDialog dial = alertDialogBuilder.create();
			dial.show();
		} else {
			prefs.edit().putBoolean("firstrun", false).commit();

		}

		// A nested instance gets the folder in the file extra; without extras, or with a null
		// value, the screen shows the global base directory and hides the home icon.
		extras = getIntent().getExtras();
		if (extras != null) {
			String file = extras.getString("file", null);
			path = extras.getString("base path", null);
			
			path = file;
			
			if (path == null || file == null) {
				path = GlobalConfig.getBaseDirectory();
				showHome(false);
			}

			setTitleText(extras.getString("name", null));
		} else {
			
            path = GlobalConfig.getBaseDirectory();
			showHome(false);
		}
		
		// waitForTurn is called before any adapter is opened, and each adapter is closed after
		// use; the other database accesses in this class follow the same order.
		dbManager = new DatabaseManager(getApplicationContext());
		dbManager.waitForTurn();
		
		// Reads categories for the global base directory, not for path. When there are none, the
		// PDFs of that directory are loaded instead and hasCategories stays false, which later
		// decides whether the close-category dialog finishes this screen.
		files = dbManager.getCategoriesDbAdapter().getCategories(
				basePath);

		if (files.size() == 0) {
			files = dbManager.getPDFsDbAdapter().getPDFs(basePath, false);

			fileType = PDF;
			dbManager.closePDFsDbAdapter(false);
            hasCategories = false;
		}else
            hasCategories = true;
		
		dbManager.closeCategoriesDbAdapter();
		
		dbManager.close();
		

		reflectingCoverFlow = (CoverFlow) findViewById(R.id.coverFlow1);
		background = (ImageView) findViewById(R.id.background);
		
		shared = getApplicationContext().getSharedPreferences(SHAREDDATA,
				Context.MODE_PRIVATE);
		
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();

		objects.setupImageView(R.drawable.vcardnew, action_bar_vCard_icon);
		setupCoverFlowLayoutParameters();

		// The saved value defaults to 1. The extras value is halved, so a launch position of 6
		// gives a start position of 3.
		if (savedInstanceState != null) {
			this.startPosition = savedInstanceState.getLong(POSITION, 1);
		} else
			this.startPosition = extras != null ? extras.getInt("position") / 2 : 0;
		
		// Posted to the view's queue, so the wallpaper is loaded after onCreate has returned.
		background.post(new Runnable() {

			@Override
			public void run() {
				loadWallpaper();
			}
		});

		initCancelDownloadAndSetListener();
		
	}

	/**
	 * The cancel button stops whichever task DownloaderService reports as running; any other
	 * action type is ignored.
	 */
	public void initCancelDownloadAndSetListener()
	{
		cancelDownload = (ImageButton) findViewById(R.id.cancelDownloadButton);
		cancelDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Log.i("DEBUG", "cancel download clicked coverflow");

				switch(DownloaderService.getActionType())
				{
					case DownloaderService.GET_CONFIG:
						Log.d("DEBUG", "cancel get config clicked");
						DownloaderService.cancelGetConfigTask();
						break;

					case DownloaderService.DOWNLOAD:
						Log.d("DEBUG", "cancel data download clicked");
						DownloaderService.cancelDownloadTask();
						break;

					case DownloaderService.DOWNLOAD_PDF:
						Log.d("DEBUG", "cancel pdf download clicked");
						DownloaderService.cancelPDFDownloadTask();
						break;
				}
			}
		});
	}

	/**
	 * Turns the action-bar buttons' click handling on or off together and records the result in
	 * buttonsEnabled.
	 */
	public void blockButtons(boolean isBlocked)
	{
		action_bar_back_button.setClickable(!isBlocked);
		action_bar_spinner_button.setClickable(!isBlocked);
		action_bar_delete_icon.setClickable(!isBlocked);
		action_bar_email_icon.setClickable(!isBlocked);
		action_bar_terms_icon.setClickable(!isBlocked);
		action_bar_home_icon.setClickable(!isBlocked);
		action_bar_log_in_icon.setClickable(!isBlocked);
		action_bar_toggleView_icon.setClickable(!isBlocked);
		action_bar_vCard_icon.setClickable(!isBlocked);


		buttonsEnabled = !isBlocked;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {

		// Receivers are registered in onStart and removed in onStop, so broadcasts are only
		// handled while the screen is visible.
		statusReceiver = new StatusReciever();
		IntentFilter filter = new IntentFilter(
				"de.ixvolio.wintech.STATUS_UPDATE");
		filter.addAction("de.ixvolio.wintech.WALLPAPER_UPDATE");
		filter.addAction("de.ixvolio.wintech.WALLPAPER_UPDATE_HORIZONTAL");
		filter.addAction("unlock back button");
		filter.addAction("de.ixvolio.wintech.UPDATE_DOWNLOAD_STARTED");
		filter.addAction("de.ixvolio.wintech.UPDATE_DOWNLOAD_FINISHED");
		filter.addAction("de.ixvolio.wintech.DOWNLOAD_CANCELED");
		filter.addAction("de.ixvolio.wintech.UPDATE_CHECK");

		registerReceiver(statusReceiver, filter);

		registerReceiver(idUpdateReceiver,
				new IntentFilter(GlobalConfig.getPackageName()));

		super.onStart();
		
		
	}

	@Override
	protected void onStop() {
		// The download indicators are hidden on stop; the next OK status broadcast makes them
		// visible again.
		super.onStop();
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);

		if (fileName != null)
			fileName.setVisibility(View.GONE);

		if (cancelDownload != null)
			cancelDownload.setVisibility(View.GONE);

		if (dbManager != null) {
			dbManager.waitForTurn();
			dbManager.close();
		}

		// The exceptions are swallowed, so unregistering a receiver that is not registered does
		// not crash onStop.
		try {
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
		}
		
		try {
			unregisterReceiver(idUpdateReceiver);
		} catch (Exception e) {
		}

	}

	/**
	 * Sizes the carousel from the display and then rebuilds it. Multiplication comes before
	 * integer division, so precision is kept.
	 */
	private void setupCoverFlowLayoutParameters() {

		Display display = ((WindowManager)getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int sizeBigger = Math.max(width,height);
		int sizeSmaller = Math.min(width, height);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)reflectingCoverFlow.getLayoutParams();

		// Landscape 1920x1080 uses the smaller side, 1080: height 1080*45/100 = 486, width
		// 1080*35/100 = 378, top margin 1080/6 = 180. Portrait 1080x1920 uses 1920: height 864,
		// width 480, margin 320.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){

			reflectingCoverFlow.setImageHeight(sizeSmaller * 45/100);
			reflectingCoverFlow.setImageWidth(sizeSmaller * 35/100);

			params.setMargins(0, sizeSmaller/6, 0, 0);

			reflectingCoverFlow.setLayoutParams(params);

		} else {


			reflectingCoverFlow.setImageHeight(sizeBigger *45/100);
			reflectingCoverFlow.setImageWidth(sizeBigger * 25/100);

			params.setMargins(0, sizeBigger/6, 0, 0);

			reflectingCoverFlow.setLayoutParams(params);

		}

		// Keeps the current selection when the adapter is replaced.
		setupCoverFlow(reflectingCoverFlow, true,
				reflectingCoverFlow.getSelectedItemId());

	}

	/**
	 * Always creates a new adapter for path, so a rebuild picks up files or database rows that
	 * have changed.
	 */
	private void setupCoverFlow(final CoverFlow mCoverFlow, boolean reflect,
			long selection) {

		MagazinesImageAdapter coverImageAdapter = new MagazinesImageAdapter(
				this, path);

		Log.e("DEBUG", "coverflow size: " + coverImageAdapter.getCount()+" path "+path);

		// Copies the downloading marks from the adapter being replaced, so items shown as
		// downloading keep that look after the rebuild.
		if (mCoverFlow != null && mCoverFlow.getAdapter() != null
				&& ((ReflectingImageAdapter) mCoverFlow.getAdapter()).getLinkedAdapter() != null) {
			coverImageAdapter
					.setDownloading(((MagazinesImageAdapter) ((ReflectingImageAdapter) mCoverFlow
							.getAdapter()).getLinkedAdapter())
							.getDownloading());
		}

		mCoverFlow.setAdapter(coverImageAdapter);

		// A selection is used only if 0 < selection < count. With 5 items, 3 selects index 3,
		// while -1 or 5 selects 0.
		if (coverImageAdapter.getCount() > selection && selection > 0) {
			mCoverFlow.setSelection((int) selection, true);
		} else
			mCoverFlow.setSelection(0, true);

		setupListeners(mCoverFlow);
		// pos first holds the item count and is replaced by the index on the next selection event.
		setPos(mCoverFlow.getCount());

	}

	private void setupListeners(final CoverFlow mCoverFlow) {
		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				MagazinesImageAdapter adapter = (MagazinesImageAdapter) ((ReflectingImageAdapter) (mCoverFlow.getAdapter())).getLinkedAdapter();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// An AdapterView keeps only one item-selected listener, so this one replaces the listener
		// set just above.
		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setPos(position);
				 posit = getPos();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		// A tap opens an item only when it is the centred one. A tap on any other item only
		// updates the terms icon from that item's permanent flag.
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final MagazinesImageAdapter ia = (MagazinesImageAdapter) ((ReflectingImageAdapter) mCoverFlow
						.getAdapter()).getLinkedAdapter();
				if (mCoverFlow.getSelectedItemId() == id) {
					Intent intent = new Intent();
					final Category item = ia.getfile(position);
					int fromDirectory = 0;
					// Type DIRECTORY opens another instance of this activity on the subfolder, PDF
					// opens the reader and FILM opens the video popup; any other type does
					// nothing.
					switch (ia.getType((int) id)) {
					case MagazinesImageAdapter.DIRECTORY:
						fromDirectory = DIRECTORY;
						intent = new Intent(CoverFlowActivity.this,
								CoverFlowActivity.class);
						intent.putExtra("file",
								ia.getFullFileName((int) id));
						intent.putExtra("name",
								ia.getDesc((int) id));
						intent.putExtra("base path",
								path);
						intent.putExtra("ClassName", "action_bar_coverView_icon");
						break;
					case MagazinesImageAdapter.PDF:
						// A second tap during a running download is ignored.
						if (ia.isDownloading(position))
							return;
						fromDirectory = PDF;
						intent.setDataAndType(Uri.fromFile(new File(ia
								.getFullFileName((int) id))),
								"application/pdf");
						intent.setClass(getApplicationContext(),
								PDFReaderAct.class);
						intent.setAction(Intent.ACTION_VIEW);

						File f = new File(ia.getFullFileName((int) id));

						intent.putExtra("base path", path);
						// Drops the last four characters, so "issue.pdf" becomes "issue".
						intent.putExtra("file path", f.getName().substring(
								0, f.getName().length() - 4));

						// A missing file, or a state with the INCOMPLETE or ERROR bit, means the
						// issue has to be downloaded before it can be read.
						if (!f.exists()|| (item.getState() & PDFDBAdapter.INCOMPLETE) > 0 || (item.getState() & PDFDBAdapter.ERROR) > 0)
						{

							if (Utils.isOnline(getApplicationContext())) {
								// the positive button is labelled "no", the negative one "yes"
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											// "Yes" starts the download; "no" gives the carousel
											// its touches back.
											case DialogInterface.BUTTON_NEGATIVE:
												downloadMag(item, position, ia);
												reflectingCoverFlow.setLock(false);
												blockButtons(false);
												break;
											case DialogInterface.BUTTON_POSITIVE:
												dialog.cancel();
												reflectingCoverFlow
														.setOnTouchListener(new View.OnTouchListener() {

															@Override
															public boolean onTouch(
																	View v,
																	MotionEvent event) {
																return false;
															}
														});
												MY_DEBUG.LOG(getClass(), "reflecting true");
												reflectingCoverFlow.setLock(false);
												blockButtons(false);
												break;
										}
									}
								};

								// The download prompt is only offered when access is allowed.
								// Otherwise the case falls through to the permission handling
								// below, which shows the login or the access-denied message.
								if (GlobalConfig.checkPermissions(item.getPermissions())) {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											CoverFlowActivity.this);
									builder.setMessage(
											R.string.download_magazine)
											.setPositiveButton(
													R.string.no,
													dialogClickListener)
											.setNegativeButton(
													R.string.yes,
													dialogClickListener);
									builder.setCancelable(false);
									builder.show();

									// A touch listener returning true swallows every touch, so the
									// carousel cannot scroll while the dialog is open; both dialog
									// buttons put back a listener returning false.
									reflectingCoverFlow
											.setOnTouchListener(new View.OnTouchListener() {

												@Override
												public boolean onTouch(
														View v,
														MotionEvent event) {
													return true;
												}
											});
									return;
								}
							} else {
								MY_DEBUG.LOG(getClass(), "else open dialog");

								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										CoverFlowActivity.this);
								alertDialogBuilder.setTitle("Error");
								alertDialogBuilder
										.setMessage("Keine Internet-Verbindung.");
								alertDialogBuilder.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dial,
													int arg1) {
												dial.dismiss();
											}
										});
								AlertDialog dial = alertDialogBuilder
										.create();
								dial.show();

								reflectingCoverFlow
										.setOnTouchListener(new View.OnTouchListener() {

											@Override
											public boolean onTouch(
													View v,
													MotionEvent event) {
												return false;
											}
										});
								MY_DEBUG.LOG(getClass(), "odblokuj!");
								blockButtons(false);
								reflectingCoverFlow.setFocusable(true);
								reflectingCoverFlow.setLock(false);
								return;
							}
						}
						break;
					// Media type 2 is passed through to PopupVideoActivity unchanged.
					case MagazinesImageAdapter.FILM:
						intent = new Intent(CoverFlowActivity.this,
								PopupVideoActivity.class);
						intent.putExtra("media path",
								ia.getFullFileName((int) id));
						intent.putExtra("media type", 2);
						break;
					default:
						return;
					}
					
					startPosition = reflectingCoverFlow.getSelectedItemId();
					fromPdf = true;
					// Access is checked after the intent is built but before it is started. A user
					// who is not logged in is sent to LoginActivity when online and gets an
					// access-denied dialog when offline; a logged-in user without rights gets a
					// message matching the item type.
					if (!GlobalConfig.checkPermissions(item.getPermissions())) {
						Log.d("DEBUG", "checkPermissions(): "+GlobalConfig.checkPermissions(item.getPermissions()));
						if (!GlobalConfig.isLoggedIn()) {
							Log.d("DEBUG", "isLoggedIn(): "+GlobalConfig.isLoggedIn());
							if (Utils.isOnline(CoverFlowActivity.this)) {
								Intent intentLoginActivity = new Intent(
										CoverFlowActivity.this,
										LoginActivity.class);
								intentLoginActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intentLoginActivity.putExtra("ClassName", "action_bar_log_in_icon");
								startActivity(intentLoginActivity);
							} else {
								AlertDialog.Builder bldr = new AlertDialog.Builder(CoverFlowActivity.this);
								bldr.setTitle(getResources().getString(
										R.string.access_denied));
								bldr.setMessage(getResources().getString(
										R.string.cannot_login));
								bldr.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog1,
													int which) {
												dialog1.dismiss();
											}
										});
								AlertDialog d = bldr.create();
								d.show();
							}

						} else {
							AlertDialog.Builder bldr = new AlertDialog.Builder(CoverFlowActivity.this);
							bldr.setTitle(getResources().getString(
									R.string.access_denied));
							// FILM leaves fromDirectory at 0, so videos get the no_access_page
							// text.
							if (fromDirectory == DIRECTORY)
								bldr.setMessage(getResources()
										.getString(
												R.string.no_access_category));
							else if (fromDirectory == PDF)
								bldr.setMessage(getResources()
										.getString(
												R.string.no_access_magazine));
							else
								bldr.setMessage(getResources()
										.getString(
												R.string.no_access_page));
							bldr.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog1,
												int which) {

											// Confirming the access-denied dialog still clears the
											// item's NEW bit and rebuilds the carousel, so the
											// badge goes away even though the item stays locked.
											if (item.isNew()) {
												if(item.isPdf())
                                                {
                                                    dbManager.waitForTurn();
                                                    dbManager.getPDFsDbAdapter().setState(item.getId(), item.getState() & ~PDFDBAdapter.NEW);
                                                    dbManager.closePDFsDbAdapter();
                                                    setupCoverFlow(reflectingCoverFlow, true, position);
                                                    reflectingCoverFlow.invalidate();
                                                }
												else
                                                {
                                                    dbManager.waitForTurn();
                                                    dbManager.getCategoriesDbAdapter().setState(item.getId(), item.getState() & ~PDFDBAdapter.NEW);
                                                    dbManager.closeCategoriesDbAdapter();
                                                    setupCoverFlow(reflectingCoverFlow, true, position);
                                                    reflectingCoverFlow.invalidate();
                                                }
											}

											dialog1.dismiss();

										}
									});
							AlertDialog d = bldr.create();
							d.show();
						}
						return;
					}
					// Opening an item clears its NEW bit in the PDF or category table, chosen by
					// isPdf.
					if (item.isNew()) {
						dbManager.waitForTurn();
						if (item.isPdf())
							dbManager.getPDFsDbAdapter().setState(item.getId(), item.getState() & ~PDFDBAdapter.NEW);
						else
							dbManager.getCategoriesDbAdapter().setState(item.getId(), item.getState() & ~PDFDBAdapter.NEW);
						dbManager.closeCategoriesDbAdapter();
					}
					GlobalConfig.setCover(-1);
					intent.putExtra("runLoadPages", true);
					// Every type uses request code PDF, which onActivityResult checks to tell
					// carousel results apart.
					startActivityForResult(intent, PDF);
				} else if (ia.isPermanent((int) id))
					action_bar_terms_icon.setVisibility(View.GONE);
				else
					action_bar_terms_icon.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public int getPos()
	{
		return pos;
	}
	
	@Override
	public void setPos(int p)
	{
		pos = p;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a carousel view the app restarts at MainActivity on a cleared task.
		if (reflectingCoverFlow == null) {
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

		background.post(new Runnable() {

			@Override
			public void run() {
				loadWallpaper();
			}
		});

		// Each return to this screen resets the bookmark, as onCreate does.
		GlobalConfig.setBookmark(0);

		// Rebuilds the carousel so downloads or deletions made in child screens show up.
		setupCoverFlowLayoutParameters();

	}

	/**
	 * Runs only for configuration changes this activity handles itself. It re-reads the display
	 * size and loads the wallpaper file that matches the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		setupActionBar();
		setupCoverFlowLayoutParameters();

		background = (ImageView) findViewById(R.id.background);

		background.post(new Runnable() {

			@Override
			public void run() {
				loadWallpaper();
			}
		});

		shared = getApplicationContext().getSharedPreferences(SHAREDDATA,
				Context.MODE_PRIVATE);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts the PDF download in DownloaderService, then marks the position as downloading in the
	 * current adapter. The rebuild that follows copies that mark into the new adapter.
	 */
	public void downloadMag(Category item, int position, MagazinesImageAdapter ia) {
		Intent i = new Intent(this, DownloaderService.class);
		i.putExtra("pdf_id", item.getId());
		i.putExtra("position", position);
		i.putExtra("type", DownloaderService.DOWNLOAD_PDF);

		Intent mServiceIntent = new Intent(this, DownloaderService.class);
		mServiceIntent.putExtra("pdf_id", item.getId());
		mServiceIntent.putExtra("position", position);
		mServiceIntent.putExtra("type", DownloaderService.DOWNLOAD_PDF);

		startService(mServiceIntent);

		ia.startDownloading(position);
		setupCoverFlow(reflectingCoverFlow, true,
				reflectingCoverFlow.getSelectedItemId());
		reflectingCoverFlow.setLock(false);
		blockButtons(false);
	}


	/**
	 * Loads the orientation-specific wallpaper from the icons folder; a missing or undecodable
	 * file leaves a black background.
	 */
	private void loadWallpaper() {

		MY_DEBUG.print("app id: " + GlobalConfig.getApplicationID());
		MY_DEBUG.LOG(getClass(), "Wall loading...");

		File wallpaper;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			wallpaper = new File(GlobalConfig.getBaseDirectory() + "/icons",
					"android_wallpaper_horizontal.png");
		} else {
			wallpaper = new File(GlobalConfig.getBaseDirectory() + "/icons",
					"android_wallpaper.png");
		}

		MY_DEBUG.LOG(getClass(), "Wall link " + wallpaper.getAbsolutePath());

		if (wallpaper.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(wallpaper.getPath());

            if(bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                DisplayMetrics tableMetrics = new DisplayMetrics() ;
                getWindowManager().getDefaultDisplay().getMetrics(tableMetrics);
                float widthDisp = tableMetrics. widthPixels ;
                float heightDisp = tableMetrics. heightPixels;

                // fit the wallpaper into the display keeping its aspect ratio
                float scaleBackground = 1;

                // Takes the smaller of the two scale factors so that both sides fit. A 2000x1000
                // image on a 1080x1920 display gets min(0.54, 1.92) = 0.54, which gives 1080x540;
                // FIT_XY then stretches the result to the view bounds.
                scaleBackground = widthDisp / width;
                if (scaleBackground > heightDisp / height)
                    scaleBackground =  heightDisp / height;

                Matrix matrix = new Matrix() ;
                matrix.postScale(scaleBackground, scaleBackground) ;

                width =	bitmap.getWidth();
                height= bitmap.getHeight();

                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true) ;

                background.setScaleType(ImageView.ScaleType.FIT_XY);
                background.setImageBitmap(scaledBitmap);

				MY_DEBUG.LOG(getClass(), "Wall exists...");
				return;
			}
		}
		MY_DEBUG.LOG(getClass(), "Wall doesnt exists...");
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		background.setBackgroundColor(getResources().getColor(R.color.black));
	}

	/**
	 * Uses the background view's current size, which is 0 until the view has been laid out.
	 */
	private Bitmap generateWallpaper(File wallpaper) {
		displayWidth = background.getWidth();
		displayHeight = background.getHeight();
		MY_DEBUG.LOG(getClass(), "wallpaper size - w: " + displayWidth + ", h: "
				+ displayHeight);
		return WallpaperGenerator.generateWallpaper(wallpaper.getPath(),
				displayWidth, displayHeight, getResources()
						.getConfiguration().orientation, this);
	}

	private Bitmap generateWallpaper(InputStream inputStream) {
		displayWidth = background.getWidth();
		displayHeight = background.getHeight();
		MY_DEBUG.LOG(getClass(), "wallpaper - w: " + displayWidth + ", h: "
				+ displayHeight);
		return WallpaperGenerator.generateWallpaper(inputStream, displayWidth,
				displayHeight, getResources().getConfiguration().orientation,
				this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These two strings only feed the debug print.
		String code = resultCode == SWITCH ? "SWITCH" : "HOME";
		String reqcode = requestCode == PDF ? "FLOW" : "LIST";
		MY_DEBUG.print("req code: " + reqcode + ", result code: " + code);

		// SWITCH from a child opened here reopens the same folder in ListViewGallery, then passes
		// the result up and closes this screen.
		if (resultCode == SWITCH && requestCode == PDF) {
			// switch to the list view of the same directory
			Intent intent = new Intent(this, ListViewGallery.class);
			intent.putExtra("ClassName", "action_bar_listView_icon");
			Bundle args = getIntent().getExtras();
			if (args != null) {
				intent.putExtra("file", args.getString("file", null));
				intent.putExtra("name", args.getString("name", null));
				intent.putExtra("base path", args.getString("base path",
						GlobalConfig.getBaseDirectory()));
			}
			startActivityForResult(intent, 1);
			setResult(resultCode);
			finish();
		} else if (resultCode == HOME
				&& !GlobalConfig.getBaseDirectory().equals(path)) {
			// HOME unwinds nested carousels. With base, catA and catB open, catB finishes with
			// HOME and catA does the same; the base screen stays open because its path equals the
			// base directory.
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Handles the download service's broadcasts: progress, finish, cancel, back-button locking,
	 * wallpaper updates and the pre-update check.
	 */
	private class StatusReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast that reaches this receiver sets FirstTimeRunning, whatever its
			// action.
			shared.edit().putBoolean("FirstTimeRunning", true).commit();
			if ("de.ixvolio.wintech.STATUS_UPDATE".equals(intent.getAction())) {

				int downloadStatus = intent.getIntExtra("state",
						DownloaderService.FINISHED);

				// OK is a progress report. It marks the position as downloading once, locks the
				// back button when a position is given, and shows the progress bar, cancel button
				// and file name.
				if (downloadStatus == DownloaderService.OK) {
					int position = intent.getIntExtra("position", -1);

					if (reflectingCoverFlow != null
							&& reflectingCoverFlow.getAdapter() != null
							&& ((ReflectingImageAdapter) reflectingCoverFlow
									.getAdapter()).getLinkedAdapter() != null) {

						MagazinesImageAdapter adapter = (MagazinesImageAdapter) ((ReflectingImageAdapter) reflectingCoverFlow
								.getAdapter()).getLinkedAdapter();
						if (position != -1 && !adapter.isDownloading(position)) {
							adapter.startDownloading(position);
							setupCoverFlow(reflectingCoverFlow, true, position);
						}
					}
					if (position != -1)
						lockBackButton = true;

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);

						downloadProgress.setVisibility(View.VISIBLE);
					} else if (downloadProgress.getVisibility() != View.VISIBLE)
						downloadProgress.setVisibility(View.VISIBLE);

					if (cancelDownload == null) {
						cancelDownload = (ImageButton) findViewById(R.id.cancelDownloadButton);
						cancelDownload.setVisibility(View.VISIBLE);
					} else if (cancelDownload.getVisibility() != View.VISIBLE) {
						cancelDownload.setVisibility(View.VISIBLE);
					}

					String message = intent.getStringExtra("message") != null ? intent
							.getStringExtra("message") : "";

					if (fileName == null) {
						fileName = (TextView) findViewById(R.id.fileName);
						fileName.setVisibility(View.VISIBLE);
						fileName.setText(message);
					} else if (fileName.getVisibility() != View.VISIBLE)
						fileName.setVisibility(View.VISIBLE);

					// The file name is rewritten, and the carousel rebuilt, only when progress is
					// 0, at the start of a download.
					int progress = intent.getIntExtra("progress value", 0);
					if (progress == 0) {
						fileName.setText(message);
						setupCoverFlow(reflectingCoverFlow, true, position);
					}
					downloadProgress.setProgress(progress);
					reflectingCoverFlow.setLock(false);
					blockButtons(false);

				} else if (downloadStatus == DownloaderService.FINISHED) {

					// Removing the sticky copy stops the same broadcast from being delivered again
					// when onStart registers the receiver next time.
					removeStickyBroadcast(intent);

					reflectingCoverFlow.setLock(false);
					blockButtons(false);

					lockBackButton = false;
					if (fileName != null)
						fileName.setVisibility(View.GONE);

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					if (cancelDownload != null)
						cancelDownload.setVisibility(View.GONE);

					// An id of 0 means no issue was given: the NEW bit is left alone and the
					// reader is not opened.
					long id = intent.getLongExtra("pdfId", 0);
					MY_DEBUG.print("finished downloading no. " + id);
					int position = intent.getIntExtra("position", -1);

					if (reflectingCoverFlow != null
							&& reflectingCoverFlow.getAdapter() != null
							&& ((ReflectingImageAdapter) reflectingCoverFlow
									.getAdapter()).getLinkedAdapter() != null
							&& position != -1) {

						MagazinesImageAdapter adapter = (MagazinesImageAdapter) ((ReflectingImageAdapter) reflectingCoverFlow
								.getAdapter()).getLinkedAdapter();
						adapter.stopDownloading(position);
					}
					// Runs even when the position is -1, in which case the selection falls back to
					// index 0.
					setupCoverFlow(reflectingCoverFlow, true, position);

					if (id > 0) {
						dbManager.waitForTurn();
						Magazine pdf = dbManager.getPDFsDbAdapter().get(id);
						if (pdf != null) {
							dbManager.getPDFsDbAdapter().setState(id,
									pdf.getStatus() & ~PDFDBAdapter.NEW);
						}
						dbManager.closePDFsDbAdapter();
					}

					Intent intented = new Intent(CoverFlowActivity.this,
							PDFReaderAct.class);
					intented.putExtra("base path", path);

					// runLoadPages is true only when the broadcast says the PDF download itself
					// has finished.
					if (intent.getBooleanExtra("pdfDownloadingFinished",false))
						intented.putExtra("runLoadPages", true);
					else
						intented.putExtra("runLoadPages", false);
					// The reader gets "mag" followed by the id, for example "mag12" for id 12.
					intented.putExtra("file path", "mag"
							+ intent.getLongExtra("pdfId", 0) );
					Log.v("DEBUG", path+"mag"+intent.getLongExtra("pdfId", 0));

					reflectingCoverFlow
							.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return false;
								}
							});

					Log.v("DEBUG"," PRE START ACTIVITY: filename: " + GlobalConfig.getBaseDirectory() + "/mag"
                            + intent.getLongExtra("pdfId", 0));
					if (id > 0)
						startActivity(intented);

				} else {
					// Any other state is treated as an abort: the indicators are hidden and the
					// carousel is unlocked and rebuilt.
					if (fileName != null)
						fileName.setVisibility(View.GONE);

					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					if (cancelDownload != null)
						cancelDownload.setVisibility(View.GONE);

					MY_DEBUG.LOG(getClass(), "reflecting true");
					reflectingCoverFlow.setFocusable(true);
					reflectingCoverFlow.setLock(false);
					blockButtons(false);

					setupCoverFlow(reflectingCoverFlow, true,
							reflectingCoverFlow.getSelectedItemId());
				}
			} else if ("unlock back button".equals(intent
					.getAction())) {
				removeStickyBroadcast(intent);
				lockBackButton = false;
			} else if ("de.ixvolio.wintech.UPDATE_DOWNLOAD_STARTED"
					.equals(intent.getAction())) {
				removeStickyBroadcast(intent);
				lockBackButton = true;
			} else if ("de.ixvolio.wintech.UPDATE_DOWNLOAD_FINISHED".equals(intent
					.getAction())) {
				removeStickyBroadcast(intent);
				lockBackButton = false;
			} else if ("de.ixvolio.wintech.LOGIN_NEEDED".equals(intent.getAction())) {
				// nothing to do here
			} else if ("de.ixvolio.wintech.WALLPAPER_UPDATE".equals(intent
					.getAction())
					|| "de.ixvolio.wintech.WALLPAPER_UPDATE_HORIZONTAL"
							.equals(intent.getAction()))
			{
				background.post(new Runnable() {

					@Override
					public void run() {
						loadWallpaper();
					}
				});
			}
			else if ("de.ixvolio.wintech.DOWNLOAD_CANCELED".equals(intent.getAction()))
			{
				removeStickyBroadcast(intent);

				reflectingCoverFlow.setLock(false);
				blockButtons(false);

				lockBackButton = false;
				if (fileName != null)
					fileName.setVisibility(View.GONE);

				if (downloadProgress != null) {
					downloadProgress.setVisibility(View.GONE);
				}

				if(cancelDownload != null)
				{
					cancelDownload.setVisibility(View.GONE);
				}
			}
			else if ("de.ixvolio.wintech.UPDATE_CHECK".equals(intent.getAction()))
			{
				// Decides whether an update may start straight away or the user must first agree
				// to leave the open category. A missing or empty categoriesToUpdate list starts it
				// directly.
				removeStickyBroadcast(intent);

				MagazinesImageAdapter adapter = ((MagazinesImageAdapter) ((ReflectingImageAdapter) reflectingCoverFlow
						.getAdapter()).getLinkedAdapter());

				if (adapter.getCount() > 0)
					Log.d("DEBUG", "currently selected item: "+ adapter.getDesc(reflectingCoverFlow.getSelectedItemPosition()));

				if(DownloaderService.categoriesToUpdate != null)
				{
					if(DownloaderService.categoriesToUpdate.size() > 0) {

						Log.d("DEBUG", "table size > 0");

						ArrayList<Magazine> mags = null;
						int catId = 0;

						int type = adapter.getType(reflectingCoverFlow.getSelectedItemPosition());
						boolean magDownloadNeedsAnUpdate = false;

						// The category of the centred issue is found by matching its description
						// against magazine names. For any other type, catId stays 0.
						if (type == MagazinesImageAdapter.PDF) {
							dbManager.waitForTurn();
							PDFDBAdapter mDbHelper = dbManager.getPDFsDbAdapter();
							try {
								mags = mDbHelper.getAll();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							dbManager.closePDFsDbAdapter();

							for (Integer listItem : DownloaderService.categoriesToUpdate) {
								Log.d("DEBUG","categoriesToUpdate item: "+ listItem);
							}

							if(mags != null){
								for (Magazine mag : mags) {
									if (mag.getName().equals(adapter.getDesc(reflectingCoverFlow.getSelectedItemPosition()))) {
										catId = (int) mag.getCategoryId();
										Log.d("DEBUG", "category id found: " + catId);
										break;
									}else
										Log.d("DEBUG", "neither mag nor cat id found: ");
								}
								// Also flags the update when any magazine in that same category
								// has its id in categoriesToUpdate.
								for (Magazine mag1 : mags) {
									Log.d("DEBUG", "magazine id: " + mag1.getId());
									if (DownloaderService.categoriesToUpdate.contains((int) mag1.getId()) && catId == (int) mag1.getCategoryId()){
										magDownloadNeedsAnUpdate = true;
										Log.d("DEBUG", "magazine id found: " + mag1.getId());
									}
								}
							}else
								Log.e("DEBUG", "magazines null");
						}

						// If the centred issue is in category 7 and categoriesToUpdate contains 7,
						// the dialog is shown; with no match and no flagged magazine the download
						// starts directly.
						if ((!DownloaderService.categoriesToUpdate.contains(catId)) && (!magDownloadNeedsAnUpdate)) {

						Log.d("DEBUG", "Start download dialog not shown, download started");

						startDownload(context, intent);
						} else {
							showCloseCatMagAlertDialog(type,
									context, intent);
							Log.d("DEBUG", "Start download dialog shown");
						}
					}
					else
					{
						Log.d("DEBUG", "No categories/magazines to be updated");
						startDownload(context, intent);
					}
				}
				else
				{
					Log.e("DEBUG", "Categories to update NULL!!");
					startDownload(context, intent);
				}
			}
		}
	}


	/**
	 * Does nothing on an empty carousel. Folders get the category-specific confirmation text;
	 * every other type shares the generic one.
	 */
	@Override
	protected void setDelete(boolean b) {
		if (reflectingCoverFlow != null && reflectingCoverFlow.getCount() > 0) {
			MagazinesImageAdapter adapter = (MagazinesImageAdapter) ((ReflectingImageAdapter) reflectingCoverFlow
					.getAdapter()).getLinkedAdapter();
			switch (adapter.getType(reflectingCoverFlow.getSelCurPosition())) {
				case MagazinesImageAdapter.DIRECTORY:
					DialogFragment newFragment = YesNoDialog.newInstance(
							R.string.confirm_delete_category, DELETE);
					newFragment.show(getFragmentManager(), "dialog");
					break;
				case MagazinesImageAdapter.PDF:
					DialogFragment newFragment2 = YesNoDialog.newInstance(
							R.string.confirm_delete, DELETE);
					newFragment2.show(getFragmentManager(), "dialog");
					break;
				default:
					DialogFragment newFragment3 = YesNoDialog.newInstance(
							R.string.confirm_delete, DELETE);
					newFragment3.show(getFragmentManager(), "dialog");
			}
		}
	}
	private static final String POSITION = "position";
	private static final String VCARDFLAG = "vCardFlag";
    /**
     * Used both as item types and as the request code for child screens.
     */
    public static final int DIRECTORY = 1;
    public static final int PDF = 2;
	
	

    private static boolean fromPdf = false;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores half the item count, so 9 items give 4, which onCreate reads back as the start
		// position.
		outState.putLong(POSITION, reflectingCoverFlow.getCount() / 2);
	}
	
    /**
     * Returned by getViewId.
     */
    public static int VIEW_ID = 2;

	/**
	 * Keeps the selected index if it is still below the adapter's count and otherwise moves back
	 * by one: with 4 items left and index 4 selected, index 3 is chosen. An index of -1 becomes 0
	 * in setupCoverFlow.
	 */
	private void updateView() {
		MagazinesImageAdapter adapter = (MagazinesImageAdapter) ((ReflectingImageAdapter) reflectingCoverFlow
				.getAdapter()).getLinkedAdapter();
		adapter.notifyDataSetInvalidated();
		if ((int) reflectingCoverFlow.getSelectedItemId() < adapter.getCount())
			setupCoverFlow(reflectingCoverFlow, true,
					(int) reflectingCoverFlow.getSelectedItemId());
		else
			setupCoverFlow(reflectingCoverFlow, true,
					(int) reflectingCoverFlow.getSelectedItemId() - 1);
		
		// With nothing left to show, the terms icon is hidden.
		if(adapter.getCount() <= 0)
		{
			action_bar_terms_icon.setVisibility(View.GONE);
		}
		Log.d("DEBUG", "view updated!");
	}

	/**
	 * Tests the PERMANENT bit of the entry loaded in onCreate; the position must be within files.
	 */
	public boolean isPermanent(int position) {
		return (files.get(position).getState() & PDFDBAdapter.PERMANENT) > 0;
	}
	
	@Override
	public int yesPressed(int id, Bundle vals) {
		if (id == DELETE) {
			MagazinesImageAdapter adapter = ((MagazinesImageAdapter) ((ReflectingImageAdapter) reflectingCoverFlow
					.getAdapter()).getLinkedAdapter());
			
			String pdfName = adapter.getDesc(
					(int) reflectingCoverFlow.getSelectedItemId()).toString();
			
			long itemId = adapter.getfile((int) reflectingCoverFlow.getSelectedItemId()).getId();
			Log.e("DEBUG", "checkPermissions  itemID: "+itemId);
			
			// The deletion is recorded with id, description and type before adapter.delete runs,
			// because those values are read from the adapter at the selected index.
			dbManager.waitForTurn();
			dbManager.getDeletedItemsDBAdapter().insert((int) itemId, adapter.getDesc(
                    (int) reflectingCoverFlow.getSelectedItemId()).toString(),
					adapter
					.getType((int) reflectingCoverFlow.getSelectedItemId()));
			dbManager.closeDeletedItemsDbAdapter();
			
			// The rebuild in updateView then drops the deleted item from the carousel.
			boolean result = adapter.delete((int) reflectingCoverFlow
					.getSelectedItemId());
			Log.d("DEBUG", "deletion result: "+result);
			updateView();
		}
		return 0;
	}
	
	/**
	 * Cancelling the delete dialog changes nothing.
	 */
	@Override
	public int noPressed(int Id, Bundle vals) {
		return 0;
	}
	
	@Override
	public long getViewId() {
		return VIEW_ID;
	}
	

	@Override
	public void onBackPressed() {
		// Set by download broadcasts and cleared when a download finishes or is cancelled.
		if (!lockBackButton) {
			super.onBackPressed();
		} else
			Toast.makeText(this, R.string.toast_downloading_file,
					Toast.LENGTH_SHORT).show();
	}

}
