/*
 * Launches the app as a short-lived entry activity. In onCreate it fixes the application id,
 * starts the downloader service for an imprint file and, when Play Services are usable, reuses a
 * stored GCM registration id or registers anew, then posts the id to a push endpoint. A runnable
 * posted to the main thread reads saved preferences, may start a config download, copies a bundled
 * terms PDF in the background and calls finish. The overridden finish fetches view visibility
 * flags from a config URL, then after one second opens either the cover flow or the list gallery
 * and closes this activity. The GCM id, its app version and expiry are kept in Settings, and
 * failed registrations schedule an alarm broadcast that the receiver registered between onResume
 * and onPause turns into a new attempt.
 */
package de.ixvolio.wintech;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.radaee.pdf.Global;

import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.pdf2app.activities.DownloaderService;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.gallery.ListViewGallery;
import de.ixvolio.pdf2app.helpers.Settings;
import de.ixvolio.pdf2app.helpers.ThumbnailsGalleryGenerator;


import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity{

	/**
	 * Launch intent extras, captured in onCreate; they may be null, so every read checks first.
	 * They supply the EMAIL value and the KEY_PACKAGE value forwarded to the next activity.
	 */
	Bundle extras;
	
	public static final String APP_NAME = "de.ixvolio.wintech";
	public static final String P2A_PACKAGE = "de.ixvolio.wintech";
	public static final String KEY_APP_ID = "application_id";
	public static final String KEY_PACKAGE = "package";
	public static final String EMAIL = "email";
	
	String packageInfo;
	ByteArrayOutputStream out;
	
	/**
	 * Loaded from preferences inside the posted runnable; when true, the delayed launch in finish
	 * opens the list gallery whatever the cover flow flag says.
	 */
	private boolean listviewSelected;
	
	/**************************/
	/* Google Cloud Messaging */
	/**************************/

	private static final String PROJECT_ID = GlobalConfig.getProjectId();
	
	/**
	 * Added to the current time in setRegistrationId to give the stored expiry; once the clock
	 * passes it, getRegistrationId returns "" and setupGCM registers again.
	 */
	public static final long GCM_REGISTRATION_EXPIRATION_TIME = 604800000L; // 604800000ms = 1 Week
    private static final String TAG = "push";
	private GoogleCloudMessaging gcm;
    /**
     * Written on the main thread by setupGCM and on a background thread by GCMRegisterTask, and
     * read again by the anonymous task that sends it.
     */
    private String GCMRegistrationId;
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int RC_RES_REQUEST = 100;
    private DownloaderService downloader;
    public static int VIEW_ID = 2;
    public static final int DELETE = 0;
    
	/**
	 * Returns the stored id only when it is non-empty, was saved under the current versionCode and
	 * has not expired; otherwise "". Example: an id saved under version 5 with version 6 now
	 * installed yields "", so a new registration runs.
	 */
	public String getRegistrationId() {

		String result;

		result = new Settings().getGCMRegistationId(this);
        if (result.isEmpty())
            return "";
   
        final int registeredVersion = new Settings().getGCMRegistrationAppVersion(this);

        final int currentVersion = getAppVersion();

        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            return "";
        }

		return result;
	}

	/**
	 * Reads the versionCode of this app's own package; a NameNotFoundException is rethrown
	 * unchecked instead of returning a default.
	 */
	private int getAppVersion() {
        try {
            PackageInfo packageInfo = this.getPackageManager()
                    .getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	/**
	 * Compares the stored expiry with wall-clock time using a strict greater-than, so the id still
	 * counts as valid at exactly the expiry millisecond.
	 */
	private boolean isRegistrationExpired(){
        final long expirationTime = new Settings().getGCMRegistrationExpirationTime(this);
        return System.currentTimeMillis() > expirationTime;
    }

	/**
	 * Stores the id together with the current versionCode and an expiry one week from now; all
	 * three must be written together for getRegistrationId to accept the id later.
	 */
	private void setRegistrationId(String regid){
        final int appVersion = getAppVersion();
        final long expirationTime = System.currentTimeMillis() + GCM_REGISTRATION_EXPIRATION_TIME;

		new Settings().setGCMRegistrationId(this, regid);
        new Settings().setGCMRegistrationAppVersion(this, appVersion);
        new Settings().setGCMRegistrationExpirationTime(this, expirationTime);
	}
	
	/**
	 * With no usable cached id it starts a registration task; otherwise it re-sends the cached id
	 * to the server on each launch, off the main thread.
	 */
	private void setupGCM(){

		GCMRegistrationId = getRegistrationId();

		if (GCMRegistrationId.isEmpty()) {
            final GCMRegisterTask registerTask = new GCMRegisterTask();
            // The string argument is not read by doInBackground.
            registerTask.execute("");
		}else{
			/*
			 * Send the GCM Id to our server, off the main thread
			 */
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					sendRegistrationIdToServer(GCMRegistrationId);
					return null;
				}
			}.execute();
		}

	}
	
	/**
	 * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog and still
	 * returns false, so GCM setup is skipped for this launch.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    RC_RES_REQUEST).show();
	            Log.i("DEBUG", "This device is supported.");
	        } else {
	            Log.i("DEBUG", "This device is not supported.");
	            return false;
	        }
	        return false;
	    }
	    return true;
	}
	
	@SuppressLint("NewApi")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		Log.e("DEBUG","MainActivity.onCreate()");
		MY_DEBUG.LOG(this.getClass(), "onCreate");
		
		// Pins the application id before anything else reads it; CopyAssets compares against this
		// same value to decide whether to copy the bundled terms PDF.
		GlobalConfig.setAPPLICATION_ID(GlobalConfig.SPOT_APP_ID);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_main);
		extras = getIntent().getExtras();
		
		downloadImpressumFile();
		
		// Create a new Handler
		Handler h = new Handler();

		// Define the code block to be executed
		final Runnable r = new Runnable() {

			// Runs on the main thread after onCreate returns, because it is posted rather than
			// called directly.
			public void run() {

				if(savedInstanceState!=null){
					MY_DEBUG.print("SavedInstanceState is not null");
				}
				
				// The bookmark is reset and the last update time and user are reloaded from
				// storage on every launch.
				GlobalConfig.setBookmark(0); // clear bookmark
				SharedPreferences preferences = getSharedPreferences(GlobalConfig.getApp(), MODE_PRIVATE);
				listviewSelected = preferences.getBoolean("listview selected", false);
				GlobalConfig.setLastUpdate(preferences.getLong("timestamp", 0));
				GlobalConfig.getUser(MainActivity.this);
				
				if(extras!=null)if (extras.getString(EMAIL) != null) {
					GlobalConfig.setEmailForApi(extras.getString(EMAIL));
					MY_DEBUG.LOG(this.getClass(), extras.getString(EMAIL));
				}
				
				SharedPreferences prefs = getSharedPreferences("coverflow",
						Context.MODE_PRIVATE);
				// The flag defaults to true, so the config download starts on first launch and on
				// any launch where the flag is still true; the editor writes true back.
				if (prefs.getBoolean("sync" + GlobalConfig.getApplicationID(),
						true)) {
					Intent intent = new Intent(
							MainActivity.this, DownloaderService.class);
					intent.putExtra("type", DownloaderService.GET_CONFIG);
					startService(intent);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("sync" + GlobalConfig.getApplicationID(),true);
					editor.commit();
				}
				
				// The asset copy runs in the background while finish is called at once, so copying
				// and the config fetch in finish can overlap.
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						
						CopyAssets();
						return null;
					}
					protected void onPostExecute(Void result){
					}
					
				}.execute();
				// Calls the overridden finish, which does not close the activity right away but
				// schedules the next screen first.
				finish();
				
			}

		};
		
		// GCM setup starts before the runnable runs; it does not depend on the preference loading
		// done there.
		if (checkPlayServices()) {
            setupGCM();
        }


        // Queued on this thread's looper, so the runnable runs only after onCreate has finished.
        h.post(r);

    }
	
	/**
	 * Asks DownloaderService, through the "type" extra, to fetch the imprint file; the work
	 * proceeds in the service, not here.
	 */
	public void downloadImpressumFile(){
		Intent intent = new Intent(this, DownloaderService.class);
		intent.putExtra("type", DownloaderService.DOWNLOAD_IMPRESSUM);
		startService(intent);
	}
		 
	/**
	 * Posts {"token", "appId", "phoneId": 1} as the form field "dane". A null or empty id sends
	 * nothing, and the id is returned unchanged. It is called from background tasks only: the one
	 * setupGCM starts and GCMRegisterTask.
	 */
	public static String sendRegistrationIdToServer(String registrationId){
		GlobalConfig.setAPPLICATION_ID(GlobalConfig.getApplicationID());
		Log.e("GCM - DEBUG",  "wchodzi AppId" + GlobalConfig.getApplicationID());
		// Allow network calls on the main thread
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		try {
			MY_DEBUG.LOG("get", "wchodzi regId " + registrationId);
			if (registrationId != null && registrationId.length() > 0) {

				// The body is a JSON object sent as the single URL-encoded form field "dane",
				// encoded as UTF-8.
				JSONObject json = new JSONObject();
				json.put("token", registrationId);
				json.put("appId", GlobalConfig.getAPPLICATION_ID());
				json.put("phoneId", 1);
				
				Log.e("GCM - DEBUG",  "wchodzi json " + json.toString());
				 
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("dane", json.toString()));
				
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(GlobalConfig.getPushUrl());
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				// The request blocks until the server answers; the response body is read only to
				// log it.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				
				Log.e("GCM - DEBUG",  "wchodzi response " + EntityUtils.toString(resEntity));
			}
		} catch (Exception e) {
		}

		return registrationId;
	}
	
	public void setOut(ByteArrayOutputStream out){
		this.out = out;
	}
	
    /**
     * Joins lines without separators, so "a\nb" becomes "ab", and closes the given stream when
     * done.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}

		is.close();

		return sb.toString();

	}

    @Override
    protected void onResume() {

        super.onResume();

        // The receiver listens only while the activity is resumed, so a retry alarm that fires
        // while it is paused starts no registration.
        IntentFilter alarmBroadcast = new IntentFilter(GlobalConfig.getINTENT_FROM_GCM_LIBRARY_RETRY());
        this.registerReceiver(gcmRetryReceiver, alarmBroadcast);
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume; unregistering a receiver that was
        // never registered throws.
        this.unregisterReceiver(gcmRetryReceiver);
        super.onPause();
    }

    /**
	* method hasStorage
	* @return
	*             true if external storage is mounted (and writable,
	*             if write access is required), or mounted read-only
	*             when no write access is required; false otherwise
	**/
	@SuppressWarnings("unused")
	public static boolean hasStorage(boolean requireWriteAccess){
		String state = Environment.getExternalStorageState();
		MY_DEBUG.LOG("tag", "storage state is " + state);
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				boolean writable = checkFsWritable();
				MY_DEBUG.LOG("tag", "storage writable is " + writable);
				return writable;
			}
			else {
				return true;
			}
		} else if (!requireWriteAccess && 
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}
	private static boolean checkFsWritable(){
		// Uses the DCIM directory as the probe: it is created if missing, and its writability
		// stands for the whole external storage.
		String directoryName =	Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if(directory.isDirectory() || directory.mkdirs()){
			return directory.canWrite();
		}
		else{
			return false;
		}
	}

	/**
	 * Global.Init prepares the PDF library before any thumbnails are rendered. If the global terms
	 * file already exists, thumbnails come from it directly; otherwise, only for the pinned
	 * application id, the bundled Files/terms.pdf is copied to the terms file first.
	 */
	private void CopyAssets() {
		Global.Init(this);
		File f = new File(GlobalConfig.getBaseDirectory());
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		File file = new File(GlobalConfig.getGlobalTermsFile());
		if (file.exists()) {
			MY_DEBUG.LOG(this.getClass(),
					"getApplicationID:  " + GlobalConfig.getApplicationID());
			ThumbnailsGalleryGenerator
					.generateTermsThumbs(GlobalConfig.getGlobalTermsFile(), this);

		} else if (GlobalConfig.getAPPLICATION_ID() == GlobalConfig.SPOT_APP_ID) {

			AssetManager assetManager = getAssets();
			try {
				assetManager.list("Files");
			} catch (IOException e) {
				MY_DEBUG.print(e);
			}

			InputStream in = null;

			OutputStream out = null;
			try {

				in = assetManager.open("Files/terms.pdf");
				out = new FileOutputStream(GlobalConfig.getTermsFile());

				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (IOException e){
			}

			ThumbnailsGalleryGenerator
					.generateTermsThumbs(GlobalConfig.getGlobalTermsFile(), this);
		}

	}
	
	/**
	 * Copies in 1 KiB chunks, writing only the bytes each read returned; a 2500-byte file goes out
	 * as 1024, 1024 and 452 bytes. It does not close either stream; the caller does.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Overrides finish so that the call returns at once. The config is fetched in the background,
	 * the next activity is launched one second after the fetch ends, and only then does the
	 * activity really close.
	 */
	@Override
	public void finish() {
		// Allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		final Handler openApp = new Handler();

		new AsyncTask<Void, Void, Void>(){

			// Runs on the thread pool executor instead of the default serial one, so the fetch
			// does not wait behind the asset-copy task started with execute.
			@Override
			protected Void doInBackground(Void... params) {
				// Runs before the delayed launch is posted, so the visibility flags read below
				// already hold the fetched config.
				checkForConfig();
				return null;
			}

			protected void onPostExecute(Void result){
				openApp.postDelayed(new Runnable() {

					@Override
					public void run() {
				
						// Cover flow opens only when list view was not chosen and the config
						// allows it. For example, listviewSelected false with the coverflow flag
						// false still opens the list gallery.
						if (!listviewSelected && GlobalConfig
								.getCoverflowVisibility(getApplicationContext())){
							Intent intent = new Intent(MainActivity.this, CoverFlowActivity.class);
							intent.putExtra("ClassName", "action_bar_coverView_icon");
							intent.putExtra(KEY_APP_ID, GlobalConfig.getAPPLICATION_ID());
							// Clears any activities above an existing instance of the target, so
							// the gallery does not stack over an older copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if(extras!=null)intent.putExtra(KEY_PACKAGE, extras.getString(KEY_PACKAGE));
							startActivity(intent);
						}else{
							Intent intent = new Intent(MainActivity.this, ListViewGallery.class);
							intent.putExtra("ClassName", "action_bar_listView_icon");
							intent.putExtra(KEY_APP_ID, GlobalConfig.getAPPLICATION_ID());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if(extras!=null)intent.putExtra(KEY_PACKAGE, extras.getString(KEY_PACKAGE));
							startActivity(intent);
						}
				
						// Goes to Activity.finish directly; calling this class's finish again
						// would repeat the whole fetch-and-launch sequence.
						MainActivity.super.finish();
					}
				}, 1000);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	
	/**
	 * Sends a GET with Basic authentication, where the auth string is Base64-encoded with NO_WRAP
	 * to keep the header on one line. A 200 response must hold boolean "listview" and "coverflow"
	 * keys; a missing key throws a JSONException that is only logged. Any failure leaves the
	 * previously stored visibility flags unchanged.
	 */
	private void checkForConfig(){
		
		HttpClient httpclient = getNewHttpClient();
		HttpResponse response;
		try {
				
			HttpGet httpget;	
			httpget =  new HttpGet(GlobalConfig.getConfigUrl());
			
			httpget.addHeader("Authorization", "Basic "
					+  Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
			
			response = httpclient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    // The body is buffered in full and decoded with the platform default charset by
			    // toString.
			    response.getEntity().writeTo(out);
			    out.close();
			    
			    JSONObject jsonMap = new JSONObject(out.toString());
			    
			    GlobalConfig.setListViewVisibility(jsonMap.getBoolean("listview"), getApplicationContext());
			    GlobalConfig.setCoverflowVisibility(jsonMap.getBoolean("coverflow"), getApplicationContext());
			} else{
			    //Closes the connection.
			    response.getEntity().getContent().close();
			}
			
		} catch (ClientProtocolException e) {
			MY_DEBUG.print(e);
			
		} catch (IOException e) {
			MY_DEBUG.print(e);
			
		} catch (JSONException e) {
			MY_DEBUG.print(e);
		}
	}

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content charset, plain sockets on port 80, SSL on port
	 * 443 and a thread-safe connection manager; if any step throws, a default client is returned
	 * instead.
	 */
	public static HttpClient getNewHttpClient() {
		DefaultHttpClient result;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			result = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			result = new DefaultHttpClient();
		}
		return result;
	}
	
	/**
	 * Registers with PROJECT_ID in the background. Only an IOException schedules a retry alarm;
	 * any other exception just returns false. On success it stores the id, sends it when it is
	 * non-empty, and otherwise resets the stored backoff to 30000 ms.
	 */
	private class GCMRegisterTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The GoogleCloudMessaging instance is fetched lazily and kept on the activity for
                // later retries.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                }
                GCMRegistrationId = gcm.register(PROJECT_ID);
            } catch (IOException e) {
                retryGCMRegistrationAlarm();
                Log.e(MainActivity.class.getSimpleName(), Log.getStackTraceString(e));
                return false;
            } catch(Exception e){
                Log.e(MainActivity.class.getSimpleName(), Log.getStackTraceString(e));
                return false;
            }

            setRegistrationId(GCMRegistrationId);

            if (!GCMRegistrationId.isEmpty()){
                sendRegistrationIdToServer(GCMRegistrationId);
            }else{
                /*
                 * registration returned an empty id: reset the retry backoff
                 */
                try{
                    new Settings().setGCMRetryTime(MainActivity.this, 30000l);
                }catch(NullPointerException npe){
                    Log.getStackTraceString(npe);
                }
            }

            return true;
        }

        /**
         * Schedules the retry after the last stored backoff and stores three times that value for
         * the next failure. Starting at 30000, the first retry comes after 30 s with 90000 stored,
         * the next after 90 s with 270000 stored.
         */
        private void retryGCMRegistrationAlarm(){
            try{
                long backoffTimeMs = new Settings().getLastGCMRetryTime(MainActivity.this);

                new Settings().setGCMRetryTime(MainActivity.this, backoffTimeMs *3);

                Log.d(TAG, "Scheduling registration retry, backoff = " + backoffTimeMs);
                Intent retryIntent = new Intent(
                        GlobalConfig.getINTENT_FROM_GCM_LIBRARY_RETRY());
                // A fixed request code and an identical intent yield the same PendingIntent, so a
                // new alarm replaces any pending retry rather than adding a second one.
                PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
                        MainActivity.this,
                        0,
                        retryIntent,
                        0);

                AlarmManager am = (AlarmManager) MainActivity.this
                        .getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME counts from boot and does not wake the device, so a retry that
                // falls due during sleep fires at the next wake.
                am.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + backoffTimeMs,
                        retryPendingIntent);

            }catch(NullPointerException npe){
                Log.getStackTraceString(npe);
            }
	}

        }

    /**
     * Every retry broadcast starts a fresh registration task, because an AsyncTask instance can
     * run only once.
     */
    private BroadcastReceiver gcmRetryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final GCMRegisterTask registerTask = new GCMRegisterTask();
            registerTask.execute("");
        }
    };

}
