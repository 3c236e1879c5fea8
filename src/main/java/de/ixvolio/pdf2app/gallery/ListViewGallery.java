/*
 * Shows one directory level of categories and PDFs as a grid whose entries ListViewAdapter reads
 * for the current path. A tap opens a nested gallery, the PDF reader or the video player, or asks
 * whether to download a missing PDF through DownloaderService. Download progress, cancellation,
 * wallpaper changes and update checks arrive as broadcasts handled by StatusReciever, which is
 * registered in onStart and unregistered in onStop. The click path and the broadcast path share
 * adapter, gridview, path and lockBackButton. Most status changes rebuild the adapter and carry
 * its per-position downloading map over, so download markers survive the rebuild.
 */
package de.ixvolio.pdf2app.gallery;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.pdf2app.activities.DownloaderService;
import de.ixvolio.pdf2app.activities.LoginActivity;
import de.ixvolio.pdf2app.activities.PDFReaderAct;
import de.ixvolio.pdf2app.activities.PopupVideoActivity;
import de.ixvolio.pdf2app.activities.StartDownload;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.PDFDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.FilesLoader;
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

/***	The list view gallery-activity.	***/

public class ListViewGallery extends ActionBarMain implements YesNoDialog.YesNoListener{

	
	/*** Types of listViewItems.	***/
	
	public static final int DIRECTORY = 1;
	/**
	 * DIRECTORY and PDF are matched against adapter.getType() in normalClick, and yesPressed
	 * writes them as the item kind into the deleted-items table.
	 */
	public static final int PDF = 2;	
	/**
	 * Returned by getViewId. It is static but not final, so it can be reassigned.
	 */
	public static long VIEW_ID = 7;
	/**
	 * Stays null until the first OK status broadcast looks it up, so every other handler
	 * null-checks it before hiding it.
	 */
	protected ProgressBar downloadProgress;

	/**
	 * Reports VIEW_ID as this screen's identifier to the ActionBarMain base class.
	 */
	@Override
	public long getViewId() {
		return VIEW_ID;
	}

	
	/*** The adapter. To control the list-items views ***/
	
	private ListViewAdapter adapter;	
	
	
	/*** The grid view. Uses the ListViewAdapter to create a grid view template to control 
	 * the listView items (label, icons etc.). ***/
	private GridView gridview;	
	
	/*** The height of the background view. ***/
	
	private int displayHeight;	
	
	/*** The width of the background view. ***/
	
	private int displayWidth;
	
	/*** The path of the current pdf(listView). ***/
	
	private String path;

	/*** Checks if the app has categories. ***/
	
	private boolean hasCategories = false;
	
	/*** The relative position in the grid view. ***/
	
	private int position;
	
	/*** The key for the 'position'. ***/
	
	private static final String POSITION = "position";

	/*** The app background. ***/
	
	private ImageView background;	
	
	/*** The download status views. 	***/

	private TextView fileName;
	/**
	 * Found and wired in onCreate through initCancelDownloadAndSetListener. It is only made
	 * visible by an OK status broadcast, and only a FINISHED status hides it again.
	 */
	private ImageButton cancelDownload;
		
	/**
	 * Created anew in each onStart and unregistered in onStop.
	 */
	private StatusReciever statusReceiver;

	/*** Is set to true while the back button is locked. ***/

	public boolean lockBackButton = false;
	
	
	/*** Click listener for list view.	***/
	
	private AdapterView.OnItemClickListener normalClick = new AdapterView.OnItemClickListener(){
		
		// The intent is chosen by adapter.getType(), which is one type for the whole listing
		// rather than for each tapped item. The switch either returns early (PDF already
		// downloading, download dialog, no network) or falls through to the common permission
		// check below. That check starts the prepared intent, opens login, or explains that access
		// is denied.
		@Override
		public void onItemClick(AdapterView<?> parent, final View v, final int position, long id){
			
			//Intent to start a new listView(pdf or directory).
			
			int itemType = 0;
			Intent intent = new Intent();
			final Category item = adapter.getItem(position);
			switch(adapter.getType()){
				
				//Start a directory with this listView.
				
				case DIRECTORY:
					itemType = DIRECTORY;
					intent = new Intent(ListViewGallery.this, ListViewGallery.class);
					intent.putExtra("file", item.getPath());
					intent.putExtra("name", item.getName());
					intent.putExtra("base path", path);
					intent.putExtra("ClassName", "action_bar_listView_icon");
					break;
					
				//Start this pdf with the pdf reader.
					
				case PDF:
					// A PDF that is already downloading ignores the tap, so repeated taps cannot
					// start a second download for the same position.
					if(!adapter.isDownloading(position)){
						itemType = PDF;
						intent = new Intent();
						intent.setDataAndType(Uri.fromFile(new File(item.getPath())), "application/pdf");
						intent.setClass(getApplicationContext(),PDFReaderAct.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("base path", path);
						final String filename = adapter.getFileName(position);
						// Drops the last four characters of the file name, so a name such as
						// "abc.pdf" becomes "abc".
						intent.putExtra("file path", filename.substring(0, filename.length() - 4));
						
						// A download is offered when the file is missing or when its state has the
						// ERROR or INCOMPLETE bit set. If the device is online but the permission
						// check fails, no dialog is shown, and execution reaches the common
						// permission branch that handles login or denial.
						if(!new File(item.getPath()).exists() || ((item.getState() & PDFDBAdapter.ERROR) > 0) || ((item.getState() & PDFDBAdapter.INCOMPLETE) > 0)){
							if (Utils.isOnline(getApplicationContext())){
								// The builder below puts the "no" label on the positive button and
								// "yes" on the negative one. So BUTTON_POSITIVE here means the
								// user declined, and BUTTON_NEGATIVE means the user accepted the
								// download.
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
									
									@Override
									public void onClick(DialogInterface dialog, int which){
										switch (which){
											case DialogInterface.BUTTON_POSITIVE:
												dialog.cancel();
												// Declining installs a touch listener that returns
												// false, so the grid receives touches again, and it
												// unblocks the action bar buttons.
												gridview.setOnTouchListener(new View.OnTouchListener(){			
													@Override
													public boolean onTouch(View v, MotionEvent event){
														return false;
													}
												});
												blockButtons(false);
												break;
									
											case DialogInterface.BUTTON_NEGATIVE:
												Intent intent;
												intent = new Intent(ListViewGallery.this, DownloaderService.class);
												intent.putExtra("pdf_id", item.getId());
												intent.putExtra("position", position);
												intent.putExtra("type", DownloaderService.DOWNLOAD_PDF);
												// The position is marked as downloading before the
												// service starts. The grid's touch listener then
												// consumes every touch until the FINISHED handler
												// installs a pass-through listener.
												adapter.startDownloading(position);
												gridview.setOnTouchListener(new View.OnTouchListener(){			
													@Override
													public boolean onTouch(View v, MotionEvent event){
														return true;
													}
												});
												startService(intent);
												break;
											}
									}
								};
								
								if(GlobalConfig.checkPermissions(item.getPermissions())){
									new AlertDialog.Builder(ListViewGallery.this)
									.setMessage(R.string.download_magazine)
									.setPositiveButton(R.string.no, dialogClickListener)
									.setNegativeButton(R.string.yes, dialogClickListener).show();
									// Returns after showing the dialog so the reader is not
									// started on a file that is not there.
									return;
								}								
							}
							else{
								// With no connection, an error dialog is shown, the buttons are
								// unblocked and the method returns without opening anything.
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListViewGallery.this);
								 
								alertDialogBuilder.setTitle("Error");
								alertDialogBuilder.setMessage("Keine Internet-Verbindung.");							
								 
								alertDialogBuilder.setPositiveButton ("Ok",new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,int which){							
										dialog.dismiss();							
									}
								});
								
								AlertDialog dial = alertDialogBuilder.create();
								dial.show();	
								blockButtons(false);
								return;
							}
						}
						// A PDF that exists and is in a good state reaches the common permission
						// check with the reader intent prepared above.
						break;
					}
					else{
						return;
					}
				
				//Start the pdfs video with the video viewer.	
				
				case FilesLoader.FILM:
					// Media type 2 is passed to PopupVideoActivity unchanged, along with the
					// item's own path.
					intent = new Intent(ListViewGallery.this, PopupVideoActivity.class);
					intent.putExtra("media path", item.getPath());
					intent.putExtra("media type", 2);
					break;
			}
			// Before opening a permitted item that is flagged as new, its NEW bit is cleared with
			// state & ~NEW, which leaves the other state bits as they were. The write goes to the
			// PDF table or the category table according to item.isPdf(), after waitForTurn has
			// been called on the shared dbManager.
			if(GlobalConfig.checkPermissions(item.getPermissions())){
				if(item.isNew()){
					dbManager.waitForTurn();
					if(item.isPdf())
						dbManager.getPDFsDbAdapter().setState(item.getId(), item.getState() & ~PDFDBAdapter.NEW);
					else
						dbManager.getCategoriesDbAdapter().setState(item.getId(), item.getState() & ~PDFDBAdapter.NEW);
					dbManager.closeCategoriesDbAdapter();
				}
				intent.putExtra("runLoadPages", true);
				// Request code LIST lets onActivityResult react when the child returns SWITCH or
				// HOME.
				startActivityForResult(intent, LIST);
			}else{
				// When access is denied and the user is not logged in, LoginActivity opens if the
				// device is online. Otherwise a dialog says that login is impossible.
				if(!GlobalConfig.isLoggedIn()){
					if(Utils.isOnline(ListViewGallery.this)){
						intent = new Intent(ListViewGallery.this, LoginActivity.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("ClassName", "action_bar_log_in_icon");
						startActivity(intent);
					}else{
						AlertDialog.Builder bldr = new AlertDialog.Builder(ListViewGallery.this);
						bldr.setTitle(getResources().getString(R.string.access_denied));
						bldr.setMessage(getResources().getString(R.string.cannot_login));
						bldr.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){
								dialog.dismiss();
							}
						});
						AlertDialog d = bldr.create();
						d.show();
					}	
				}else{
					AlertDialog.Builder bldr = new AlertDialog.Builder(ListViewGallery.this);
					bldr.setTitle(getResources().getString(R.string.access_denied));
					// When the user is logged in but still lacks permission, the message depends
					// on itemType: category, magazine, or otherwise page, which covers films.
					if(itemType == DIRECTORY){
						bldr.setMessage(getResources().getString(R.string.no_access_category));
					}else if(itemType == PDF){
						bldr.setMessage(getResources().getString(R.string.no_access_magazine));
					}else{
						bldr.setMessage(getResources().getString(R.string.no_access_page));
					}
					bldr.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});
					AlertDialog d = bldr.create();
					d.show();
				}
			}
		}
	};
	
	
	/** Click listener to delete items from list view.	**/
	
	private AdapterView.OnItemClickListener deleteClick = new AdapterView.OnItemClickListener(){
		
		// A tap in delete mode only keeps delete mode switched on. Items are removed in
		// yesPressed, type 0.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){	
			setDelete(true);
		}	
	};
	
	/*** Receives application id updates and refreshes the gallery. ***/
	
	private BroadcastReceiver idUpdateReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent){
			updateUI(intent);
		}	
	};
	
	/**
	 * Resets the gallery to the base directory, runs onResume again to rebuild the adapter there,
	 * and then forwards the application id to the package named in the incoming extra.
	 */
	private void updateUI(Intent intent){
		int id = intent.getIntExtra("application_id", 0);
		String packageIn = intent.getStringExtra("package");
		path = GlobalConfig.getBaseDirectory();
		showHome(false);
		onResume();
		Intent intent1 = new Intent(packageIn);	
		intent1.putExtra("application_id", id);
		intent1.putExtra("package", packageIn);
		// not to its own action, which would reach this receiver again without end
		if (!GlobalConfig.getPackageName().equals(packageIn))
			sendBroadcast(intent1);
	}
	
	/**
	 * The positive button is labelled "no" and only closes the dialog. The negative button,
	 * labelled "yes", finishes this gallery when the app has categories and then starts the
	 * download. setCancelable(false) forces the user to pick one of them.
	 */
	private void showCloseCatMagAlertDialog(final int type, final Context context, final Intent intent){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.close_category_alert_dialog);
				
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						dialog.cancel();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.cancel();
						if(hasCategories){
							finish();
						}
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
	 * Copies the broadcast's "type" extra, which defaults to 0 when missing, into the intent that
	 * starts DownloaderService.
	 */
	private void startDownload(final Context context, final Intent intent){
		MY_DEBUG.LOG(getClass(), "start downloading in DownloaderService");
		Intent downloadIntent =  new Intent(context, StartDownload.class);
		downloadIntent.putExtra("type", intent.getIntExtra("type", 0));
		downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent mServiceIntent = new Intent(context, DownloaderService.class);
		mServiceIntent.putExtra("type", intent.getIntExtra("type", 0));
		mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(mServiceIntent);
	}

	/**
	 * The layout must be set before the views are looked up. path must be known before the adapter
	 * and the category check use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.listview);
		
		background = (ImageView) findViewById(R.id.background_listview);
		action_bar_toggleView_icon.setImageResource(R.drawable.action_bar_listview);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			String file = extras.getString("file", null);
			path = extras.getString("base path", null);
			// path ends up holding the "file" extra. When that extra is missing, the base
			// directory is used and the home button is hidden, so a gallery started without extras
			// shows the root listing.
			path = file;
			if (path == null || file == null){
				path = GlobalConfig.getBaseDirectory();
				showHome(false);
			}
			if(extras.getString("name", null) != null){
				MY_DEBUG.LOG("List", extras.getString("name", null) +", "+ extras);
			}
			setTitleText(extras.getString("name", null));
		} else{
			path = GlobalConfig.getBaseDirectory();
			showHome(false);
		}
		// The start position comes from the extras and defaults to 0 when there are none.
		position = extras != null ? extras.getInt(POSITION) : 0;
		setPos(position);
		
		gridview = (GridView) findViewById(R.id.gridview);
		// This adapter is used only until onResume creates a fresh one and attaches it to the
		// grid.
		adapter = new ListViewAdapter(this, path);
		setupListViewGalleryLayoutParameters();		
		
		//Set the wallpaper. 
		
		background.post(new Runnable(){
			@Override
			public void run(){
				loadWallpaper();
			}
		});

		// checkIfAppHasCategories also creates the dbManager that the click and broadcast handlers
		// use later.
		initCancelDownloadAndSetListener();	
		checkIfAppHasCategories();
	}
	
	/**
	 * The cancel button calls the cancel method that matches DownloaderService's current action
	 * type. Any other action type makes the click do nothing.
	 */
	public void initCancelDownloadAndSetListener(){
		cancelDownload = (ImageButton)findViewById(R.id.cancelDownloadButton);
		cancelDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel the task matching the service's current action type
				switch(DownloaderService.getActionType()){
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
	 * Margins scale with the screen size. For example, on a 1920x1080 screen in landscape, the
	 * side margins are 1920/40 = 48, the top is 1080*9/100 = 97 and the bottom is 1080/100 = 10,
	 * with 4 columns. In portrait, the top is 1920/15 = 128 and there are 3 columns.
	 */
	private void setupListViewGalleryLayoutParameters(){
		gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridview.setVerticalScrollBarEnabled(false);
		gridview.setHorizontalFadingEdgeEnabled(true);

		//Gets the height and the width of the app display.
		Display display = ((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int sizeBigger = Math.max(width, height);
		int sizeSmaller = Math.min(width, height);
		
		ViewGroup.MarginLayoutParams gridParams = (ViewGroup.MarginLayoutParams) gridview.getLayoutParams();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			gridParams.setMargins(sizeBigger / 40, sizeSmaller * 9 / 100, sizeBigger / 40, sizeSmaller / 100);
			gridview.setLayoutParams(gridParams);	
			gridview.setNumColumns(4);
		}else{
			gridParams.setMargins(sizeSmaller / 40, sizeBigger / 15, sizeSmaller / 40, sizeSmaller / 100);
			gridview.setLayoutParams(gridParams);
			gridview.setNumColumns(3);
		}
	}
	
	/**
	 * Toggles the clickability of every action bar control together and mirrors the state in
	 * buttonsEnabled. Download paths block with true, and each finish, cancel or decline path
	 * releases with false.
	 */
	public void blockButtons(boolean isBlocked){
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

	/**
	 * Adds nothing to the base class menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		return super.onCreateOptionsMenu(menu);
	
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){		
		super.onActivityResult(requestCode, resultCode, data);
		
		// SWITCH from a child gallery replaces this gallery with CoverFlowActivity for the same
		// folder and passes SWITCH on to the parent. Repeating this at each level switches the
		// whole back stack to the cover view.
		if(resultCode == SWITCH && requestCode == LIST){
			Intent intent = new Intent(this, CoverFlowActivity.class);
			intent.putExtra("ClassName", "action_bar_coverView_icon");
			Bundle args = getIntent().getExtras();
			if (args != null) {
				intent.putExtra("file", args.getString("file", null));
				intent.putExtra("name", args.getString("name", null));
				intent.putExtra("base path", args.getString("base path", GlobalConfig.getBaseDirectory()));
			}
			startActivityForResult(intent, FLOW);
			setResult(resultCode);
			finish();
		}
		else{
			// HOME finishes every gallery except the one showing the base directory and passes
			// HOME up the chain, so the stack unwinds back to the root listing.
			if(resultCode == HOME && !GlobalConfig.getBaseDirectory().equals(path)){
			setResult(resultCode);
			finish();			
			}
		}
	}
		
	/**
	 * Swaps the grid's click listener between deleteClick and normalClick so that taps match the
	 * current mode. The base class is then informed of the new state.
	 */
	@Override
	protected void setDelete(boolean on){
		adapter.setDelete(on);
		adapter.notifyDataSetChanged();
		if(on){
			gridview.setOnItemClickListener(deleteClick);
		}else{
			gridview.setOnItemClickListener(normalClick);
		}
		super.setDelete(on);
	}
	
	/**
	 * Only type 0 is handled. The item at args' "position" is recorded in the deleted-items table
	 * with its id cast to int, its name and its kind, and is then removed from the adapter. The
	 * grid's child views are cleared so that it redraws from the new data. The method always
	 * returns 0.
	 */
	@Override
	public int yesPressed(int type, Bundle args){
		switch(type){
			case 0: //delete a magazine from the list view if the user has requested so
				if(args != null){
					
					//Delete an category or pdf from the list view.
					
					long itemId = adapter.getItem(args.getInt("position")).getId();
					Log.e("DEBUG","checkPermissions  itemID: " + itemId);
					dbManager.waitForTurn();
					dbManager.getDeletedItemsDBAdapter().insert((int)itemId,adapter.getItem(args.getInt("position")).getName(), 
										adapter.getItem(args.getInt("position")).isPdf()?PDF:DIRECTORY);
					dbManager.closeDeletedItemsDbAdapter();
					adapter.delete(args.getInt("position"));				
					adapter.notifyDataSetInvalidated();
					gridview.removeAllViewsInLayout();
				}
				break;
			default:
				break;
		
			}
		return 0;
		}
	
	/**
	 * Declining needs no action and always returns 0.
	 */
	@Override
	public int noPressed(int type, Bundle args) {
		return 0;
	}
	
	/**
	 * The adapter is rebuilt on every resume so the listing reflects database changes made
	 * elsewhere, and delete mode is restored from the base class state.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// A null grid means onCreate did not finish setting up this screen, so MainActivity is
		// started again on top of a cleared task.
		if(gridview == null){
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		background.post(new Runnable(){		
			@Override
			public void run(){
				loadWallpaper();
			}
		});
		adapter = new ListViewAdapter(this, path);
		gridview.setAdapter(adapter);
		setDelete(super.getDelete());
		setupDeleteButton();
	}
	
	/**
	 * The background view is looked up again before reloading, so the wallpaper for the new
	 * orientation is applied.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		background = (ImageView) findViewById(R.id.background_listview);
		background.post(new Runnable(){
			@Override
			public void run(){
				loadWallpaper();
			}
		});
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Picks the horizontal or the default wallpaper from the icons folder by the current
	 * orientation. If the file is missing or cannot be decoded, a black background is shown
	 * instead.
	 */
	private void loadWallpaper(){	
		MY_DEBUG.print("app id: " + GlobalConfig.getApplicationID());
		MY_DEBUG.LOG(getClass(), "Wall loading...");
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
		File  wallpaper;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			wallpaper = new File(GlobalConfig.getBaseDirectory() + "/icons", "android_wallpaper_horizontal.png");
		} else{
			wallpaper = new File(GlobalConfig.getBaseDirectory() + "/icons", "android_wallpaper.png");
		}
		MY_DEBUG.LOG(this.getClass(), "Wall link " + wallpaper.getAbsolutePath());
		if(wallpaper.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(wallpaper.getPath());
			if(bitmap != null){
				background.setScaleType(ImageView.ScaleType.CENTER_CROP);
				background.setImageBitmap(bitmap);
				MY_DEBUG.LOG(getClass(), "Wall exists...");
				return;
			}
		}
		MY_DEBUG.LOG(getClass(), "Wall doesnt exists...");
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		background.setBackgroundColor(getResources().getColor(R.color.black));
	}	
	
	/**
	 * Deletes both orientation wallpapers from the icons folder, each only if it exists.
	 */
	private void deleteOrientationWallpapers(){

		File wallPaper = new File(GlobalConfig.getBaseDirectory()+"/icons", "android_wallpaper_horizontal.png");
		if(wallPaper.exists()){
			wallPaper.delete();
		}
		wallPaper = new File(GlobalConfig.getBaseDirectory()+"/icons", "android_wallpaper.png");
		if(wallPaper.exists()){
			wallPaper.delete();
		}
	}
	
	/**
	 * Uses the background view's current size, so it yields the right dimensions only after
	 * layout. Before layout, the width and height are 0.
	 */
	private Bitmap generateWallpaper(File wallpaper){
		displayWidth = background.getWidth();
		displayHeight = background.getHeight();
		MY_DEBUG.LOG(this.getClass(), "w: " + this.displayWidth + ", h: " + this.displayHeight);
		return WallpaperGenerator.generateWallpaper(wallpaper.getPath(), displayWidth, displayHeight, getResources().getConfiguration().orientation, this);
	}
	
	private Bitmap generateWallpaper(InputStream inputStream){
		displayWidth = background.getWidth();
		displayHeight = background.getHeight();
		MY_DEBUG.LOG(this.getClass(), "w: " + this.displayWidth + ", h: " + this.displayHeight);
		return WallpaperGenerator.generateWallpaper(inputStream, displayWidth, displayHeight, getResources().getConfiguration().orientation, this);
	}
	
	/**
	 * params[0] must be a File or an InputStream, and params[1] must be the Integer orientation
	 * used at request time. Any other type in params[0] yields a null bitmap.
	 */
	private class GenerateWallpaperTask extends AsyncTask<Object, Integer, Bitmap>{

		private int orientation;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			orientation = (Integer) params[1];
			Bitmap b = null;
			if (params[0] instanceof File) {
				b = generateWallpaper((File) params[0]);
			} else if(params[0] instanceof InputStream ) {
				b =  generateWallpaper((InputStream) params[0]);
			}
			return  b;
		}
		
		/**
		 * A bitmap is dropped when the orientation has changed since the request, so a wallpaper
		 * sized for the old orientation is never shown.
		 */
		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			if(bitmap != null){
				if (orientation == getResources().getConfiguration().orientation) {
					background.post(new Runnable() {						
						@Override
						public void run() {
							background.setScaleType(ImageView.ScaleType.FIT_XY);
							background.setImageBitmap(bitmap);
						}
					});
				}
			}			
			super.onPostExecute(bitmap);
		}
	}
	
	private class StatusReciever extends BroadcastReceiver{		

		@Override
		public void onReceive(Context context, Intent intent) {			
			// A missing "state" extra counts as FINISHED.
			if("de.ixvolio.wintech.STATUS_UPDATE".equals(intent.getAction())){				
				int state  = intent.getIntExtra("state", DownloaderService.FINISHED);
				// OK means a download is running. The handler unblocks the UI, shows the progress
				// views and updates the progress bar.
				if(state == DownloaderService.OK){					
					blockButtons(false);
					gridview.setFocusable(true);
					final int position = intent.getIntExtra("position", -1);					
					// The first OK status for a position that is not yet marked marks it and
					// rebuilds the adapter. The downloading map is carried over so the row's
					// downloading marker stays.
					if(position != -1 && adapter != null && !adapter.isDownloading(position)){						
						adapter.startDownloading(position);
						SparseArray<Boolean> downloading = adapter.getDownloading();
						adapter = new ListViewAdapter(ListViewGallery.this, path);
						adapter.setDownloading(downloading);
						gridview.setAdapter(adapter);
						gridview.setSelection(position);
					}
					// Any OK status that carries a position locks the back button until an unlock,
					// download-finished or cancel broadcast arrives.
					if(position != -1){
						lockBackButton = true;
					}
					// The views are looked up lazily the first time a status arrives, and are then
					// only made visible when hidden.
					if(downloadProgress == null){
						downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
						downloadProgress.setVisibility(View.VISIBLE);
						}
					else{
						if(downloadProgress.getVisibility() != View.VISIBLE){
							downloadProgress.setVisibility(View.VISIBLE);
						}
					}
					
					if(cancelDownload == null){
						cancelDownload = (ImageButton)findViewById(R.id.cancelDownloadButton);
						cancelDownload.setVisibility(View.VISIBLE);
					}
					else{
						if(cancelDownload.getVisibility() != View.VISIBLE){
							cancelDownload.setVisibility(View.VISIBLE);
						}
					}					
					String message = "";
					if(intent.getStringExtra("message")!= null){
						message = intent.getStringExtra("message");
					}					
					if(fileName == null){
						fileName = (TextView) findViewById(R.id.fileName);
						fileName.setVisibility(View.VISIBLE);
						fileName.setText(message);
					}
					else{
						if(fileName.getVisibility() != View.VISIBLE){
							fileName.setVisibility(View.VISIBLE);
						}
					}					
					int progress = intent.getIntExtra("progress value", 0);
					// A progress of 0 is treated as the start of a new file. The file label is
					// refreshed and the adapter is rebuilt with its downloading map.
					if(progress == 0){
						fileName.setText(message);
						SparseArray<Boolean> downloading = adapter.getDownloading();
						adapter = new ListViewAdapter(ListViewGallery.this, path);
						adapter.setDownloading(downloading);
						gridview.setAdapter(adapter);
						setupDeleteButton();
						if(position != -1){
							gridview.setSelection(position);
						}
					}
					downloadProgress.setProgress(progress);
				}
				else{
					// The sticky broadcast is removed so that a later registration of this
					// receiver does not replay the finished state.
					if(state == DownloaderService.FINISHED){					
						removeStickyBroadcast(intent);
						blockButtons(false);
						gridview.setFocusable(true);
						long id = intent.getLongExtra("pdfId", 0);
						final int position = intent.getIntExtra("position", -1);
						MY_DEBUG.print("finished downloading no. "+id);
						if( fileName != null){
							fileName.setVisibility(View.GONE);
						}
						if(downloadProgress != null){
							downloadProgress.setVisibility(View.GONE);
						}
						if(cancelDownload != null){
							cancelDownload.setVisibility(View.GONE);
						}
						if(position != -1 && adapter != null){
							adapter.stopDownloading(position);
							SparseArray<Boolean> downloading = adapter.getDownloading();
							adapter = new ListViewAdapter(ListViewGallery.this, path);
							adapter.setDownloading(downloading);
							gridview.setAdapter(adapter);
							gridview.setSelection(position);
						}
						// The id defaults to 0 when the extra is missing, so only positive ids
						// update the database and open the reader. The reader path is built as
						// "mag" followed by the id.
						if(id > 0){ // id is real pdf id
							dbManager.waitForTurn();
							Magazine pdf =dbManager.getPDFsDbAdapter().get(id);
							// clear the new flag
							dbManager.getPDFsDbAdapter().setState(id, pdf.getStatus() & ~PDFDBAdapter.NEW);
							dbManager.closePDFsDbAdapter();
						}
						Intent intented = new Intent(ListViewGallery.this, PDFReaderAct.class);
						intented.putExtra("base path", path);
						
						if (intent.getBooleanExtra("pdfDownloadingFinished", false) == true) {
							intented.putExtra("runLoadPages", true);
						}else{
							intented.putExtra("runLoadPages", false);
						}					
						intented.putExtra("file path", "mag"+id);
						// A pass-through touch listener replaces the one that consumed all touches
						// during the download.
						gridview.setOnTouchListener(new View.OnTouchListener(){			
							@Override
							public boolean onTouch(View v, MotionEvent event){
								return false;
							}
						});
						if(id > 0){
							startActivity(intented);
						}
					}
					else{
						// Any other state ends the download view. The label and progress bar are
						// hidden, the adapter is rebuilt with its downloading map, and the buttons
						// are unblocked.
						if(fileName != null){
							fileName.setVisibility(View.GONE);
						}
						if(downloadProgress != null){
							downloadProgress.setVisibility(View.GONE);
						}
						SparseArray<Boolean> downloading = adapter.getDownloading();
						adapter = new ListViewAdapter(ListViewGallery.this, path);
						adapter.setDownloading(downloading);
						gridview.setAdapter(adapter);
						gridview.setFocusable(true);
						blockButtons(false);
						setupDeleteButton();
					}
					}
				}			
			else{
				// These three actions only change lockBackButton and remove their sticky
				// broadcasts.
				if("unlock back button".equals(intent.getAction())){
					removeStickyBroadcast(intent);
					lockBackButton = false;
				}else if("de.ixvolio.wintech.UPDATE_DOWNLOAD_STARTED".equals(intent.getAction())){
					removeStickyBroadcast(intent);
					lockBackButton = true;					
				}else if("de.ixvolio.wintech.UPDATE_DOWNLOAD_FINISHED".equals(intent.getAction())){
					removeStickyBroadcast(intent);
					lockBackButton = false;
					
				}
				else{
					if("de.ixvolio.wintech.LOGIN_NEEDED".equals(intent.getAction())){
						
					}
					else{
						// Either wallpaper action reloads the wallpaper that matches the current
						// orientation, after layout.
						if("de.ixvolio.wintech.WALLPAPER_UPDATE".equals(intent.getAction()) ||
								"de.ixvolio.wintech.WALLPAPER_UPDATE_HORIZONTAL".equals(intent.getAction())){
							background.post(new Runnable(){
								@Override
								public void run(){
									loadWallpaper();
								}
							});
						} else if("de.ixvolio.wintech.DOWNLOAD_CANCELED".equals(intent.getAction())){
							// A cancelled download unlocks everything the OK status had locked and
							// hides the progress views.
							removeStickyBroadcast(intent);
							gridview.setFocusable(true);
							blockButtons(false);
							lockBackButton = false;
							if(fileName != null){
								fileName.setVisibility(View.GONE);
							}
							if(downloadProgress != null){
								downloadProgress.setVisibility(View.GONE);
							}
						}else if("de.ixvolio.wintech.UPDATE_CHECK".equals(intent.getAction())){
							// The name of the first listed item is compared with each magazine's
							// name to find its category id, which stays 0 when nothing matches. If
							// DownloaderService.categoriesToUpdate contains that id, the user is
							// asked first. Otherwise, including when the set is empty or null, the
							// download starts directly.
							removeStickyBroadcast(intent);
							Category cat = null;
							if(adapter.getCount() > 0){
								cat = adapter.getItem(0);	
							}
							
							if(adapter.getCount() > 0){
								Log.d("DEBUG", "currently selected item: " + cat.getName());
							}
							
							if(DownloaderService.categoriesToUpdate != null){
								if(DownloaderService.categoriesToUpdate.size() > 0 ){
									Log.d("DEBUG", "table size > 0");
									int id = 0;
									int type = adapter.getType();
									dbManager.waitForTurn();
									PDFDBAdapter magAdapter = dbManager.getPDFsDbAdapter();
									ArrayList<Magazine> magazines = magAdapter.getAll();
									dbManager.closePDFsDbAdapter();
									for ( Magazine mag : magazines) {
										if(cat != null && mag.getName().equals(cat.getName())){
											id = (int) mag.getCategoryId();
											Log.d("DEBUG", "mag id found: " + id);
											break;
										}else Log.d("DEBUG", "mag id not found: ");
									}
									
									if(DownloaderService.categoriesToUpdate.contains(id)){
										showCloseCatMagAlertDialog(type, context, intent);
										Log.d("DEBUG", "Start download dialog shown");
									}else {
										Log.d("DEBUG", "Start download dialog not shown, download started");
										startDownload(context, intent);
									}
								}else{
									Log.d("DEBUG", "No categories/magazines to be updated");
									startDownload(context, intent);
								}
							}else {
								Log.e("DEBUG", "Categories to update NULL!!");
								startDownload(context, intent);
							}
						}
															
					}
				}
			}
		}
	}	
	
	@Override
	protected void onStart(){
		// The receivers are registered before super.onStart and unregistered in onStop, so
		// broadcasts are handled only while the activity is started.
		statusReceiver = new StatusReciever();
		IntentFilter filter = new IntentFilter("de.ixvolio.wintech.STATUS_UPDATE");
		filter.addAction("de.ixvolio.wintech.WALLPAPER_UPDATE");
		filter.addAction("de.ixvolio.wintech.WALLPAPER_UPDATE_HORIZONTAL");
		filter.addAction("unlock back button");
		filter.addAction("de.ixvolio.wintech.UPDATE_DOWNLOAD_STARTED");
		filter.addAction("de.ixvolio.wintech.UPDATE_DOWNLOAD_FINISHED");
		filter.addAction("de.ixvolio.wintech.DOWNLOAD_CANCELED");
		filter.addAction("de.ixvolio.wintech.UPDATE_CHECK");
		registerReceiver(statusReceiver, filter);
		// Listens for the action named by the app's own package name, which updateUI does not
		// re-broadcast.
		registerReceiver(idUpdateReceiver , new IntentFilter(GlobalConfig.getPackageName()));
		super.onStart();	
	}
	

	@Override
	protected void onStop(){
		super.onStop();
		// Hides the progress views and closes the shared database manager after waitForTurn.
		if(downloadProgress != null){
			downloadProgress.setVisibility(View.GONE);
		}
		if(fileName != null){
			fileName.setVisibility(View.GONE);
		}
		if(dbManager!=null){
			dbManager.waitForTurn();
			dbManager.close();
		}
		// Exceptions from unregistering are swallowed, so onStop still completes when a receiver
		// is not registered.
		try{
			unregisterReceiver(statusReceiver);		
		}catch(Exception ex){			
		}
		try{
			unregisterReceiver(idUpdateReceiver);
		}catch (Exception ex){		
		}
	}
		
	/**
	 * The loop stops at the first item that is not permanent, leaving areDeletable true, and it
	 * stays false for an empty listing.
	 */
	private void setupDeleteButton(){
		boolean areDeletable = false;
		for(int i = 0; i<adapter.getCount(); i++){
			areDeletable = !adapter.isPermanent(i);
			if(areDeletable){
				break;
			}
		}		
	}
	
	@Override
	public void onBackPressed(){
		// While a download holds the lock, Back only shows a toast and the activity stays open.
		if(!lockBackButton){
			super.onBackPressed();
		}else{
			Toast.makeText(this,R.string.toast_downloading_file, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void checkIfAppHasCategories(){
		// Creates the dbManager that later handlers reuse. hasCategories becomes true when at
		// least one category exists under path, and showCloseCatMagAlertDialog reads it to decide
		// whether to finish before downloading.
		dbManager = new DatabaseManager(this);
		dbManager.waitForTurn();
		ArrayList<Category> files = dbManager.getCategoriesDbAdapter().getCategories(path);
		if(files.size() == 0){
			dbManager.getPDFsDbAdapter().getPDFs(path, false);
			dbManager.closePDFsDbAdapter(false);
			hasCategories = false;
		}else {
				hasCategories = true;
		}
		dbManager.closeCategoriesDbAdapter();
		dbManager.close();
	}
}
