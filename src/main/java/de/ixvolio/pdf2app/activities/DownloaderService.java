/*
 * Runs the app's content synchronisation as an IntentService. Each incoming intent arrives through
 * onHandleIntent, or through processDownloadRequest when a caller drives the instance directly;
 * its TYPE extra selects one AsyncTask: update check, full download, one magazine's PDF, thumbnail
 * regeneration, state restore or terms PDF. The tasks fetch JSON from the GlobalConfig URLs with
 * Basic authentication, compare it with the local database by version number, updated_at date and
 * the deleted-items table, and download covers, PDFs, videos and images into temporary files that
 * are renamed when complete. Progress and results leave as broadcasts, several of them sticky. All
 * tasks share the instance fields state, context, pdfId and position, plus the static task
 * references that loops poll for cancellation. Every database access sits between
 * dbManager.waitForTurn() and a matching close call, and a restore chains into a download, which
 * on success chains into file fixing.
 */
package de.ixvolio.pdf2app.activities;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.radaee.pdf.Document;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.CategoryDBAdapter;
import de.ixvolio.pdf2app.database.DatabaseHelper;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.DeletedItemsDBAdapter;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.database.PDFDBAdapter;
import de.ixvolio.pdf2app.database.Res2ViewDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.ThumbnailsGalleryGenerator;
import de.ixvolio.pdf2app.http.CustomSSLSocketFactory;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.pdf2app.models.DeletedItem;
import de.ixvolio.pdf2app.models.Layer;
import de.ixvolio.pdf2app.models.Magazine;
import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.pdf2app.models.Resource;
import de.ixvolio.wintech.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>DownloaderService</code> is separate thread work for downloading everything
 */
public class DownloaderService extends IntentService {

    /**
     * Serves two purposes: it is the SharedPreferences key under which parseConfig stores the
     * wallpaper path from the config JSON, and it is the base name of the downloaded image, so
     * getAppWallpaper writes android_wallpaper.png into the icons directory.
     */
    private static final String ANDROID_WALLPAPER = "android_wallpaper";
    /**
     * Serves the same two purposes as ANDROID_WALLPAPER for the horizontal image: it is the
     * preference key written by parseConfig and the file name used by getAppWallpaperHorizontal.
     */
    private static final String ANDROID_WALLPAPER_HORIZONTAL = "android_wallpaper_horizontal";
    /**
     * preference key telling whether the user has to log in to download the content
     */
    private static final String REQUIRES_LOGIN_TO_DOWNLOAD = "de.ixvolio.wintech.REQUIRES_LOGIN_TO_DOWNLOAD";

    /**
     * Extra keys of the STATUS_UPDATE broadcasts built by notifyState and notifyStateReset.
     * PROGRESS also appears on the wallpaper broadcasts, where its value is the FINISHED_DOWNLOAD
     * action string rather than a number.
     */
    public static final String MESSAGE = "message";
    public static final String PROGRESS = "progress value";

    /**
     * downloader states
     */
    public static final Integer OK = 0;
    /**
     * These values are written to the state field and sent as the STATE extra. FINISHED is sent
     * only by notifyStateReset, and OK and ERROR are the values the helpers set themselves.
     * Because they are boxed Integers, assigning them to the int field unboxes them.
     */
    public static final Integer DOWNLOAD_ERROR = 1;
    public static final Integer CONNECTION_ERROR = 2;
    public static final Integer SAVE_DATABASE_ERROR = 3;
    public static final Integer ERROR = 4;
    public static final Integer NOTHING_TO_DO = 5;
    public static final Integer UPDATE_PENDING = 6;
    public static final Integer FINISHED = 7;

    /**
     * An identifier for this class.
     */
    public static final String NAME = DownloaderService.class.getSimpleName();

    /**
     * just for logging
     */
    private static final String TAG = DownloaderService.class.getSimpleName();

    /**
     * Remembers the TYPE of the last DOWNLOAD, FIX_FILES, RESTORE_STATE, CHECK_FILES or
     * DOWNLOAD_PDF request. GET_CONFIG and DOWNLOAD_IMPRESSUM leave it unchanged. It is static, so
     * getActionType answers across instances.
     */
    private static int actionType = 0;
    /**
     * Static progress counter used by downloadFile to pick between proportional and incrementing
     * progress values. Only DownloadPdfTask resets it to 0, so its value carries over from one
     * download to the next within the process.
     */
    private static int progressCounter = 0;
    private static int splitCounter = 0;
    /**
     * Action names of the broadcasts this service sends. STATUS_UPDATE carries per-chunk progress
     * and the final FINISHED reset, and its reset copy is sticky so that a receiver registered
     * later still sees it.
     */
    public static final String STATUS_UPDATE = "de.ixvolio.wintech.STATUS_UPDATE";
    public static final String WALLPAPER_UPDATE = "de.ixvolio.wintech.WALLPAPER_UPDATE";
    public static final String WALLPAPER_UPDATE_HORIZONTAL = "de.ixvolio.wintech.WALLPAPER_UPDATE_HORIZONTAL";
    public static final String DOWNLOAD_CANCELED = "de.ixvolio.wintech.DOWNLOAD_CANCELED";
    public static final String UPDATE_CHECK = "de.ixvolio.wintech.UPDATE_CHECK";
    /**
     * Sent as a sticky broadcast after a successful DownloadTask. The same string is also used as
     * the PROGRESS extra on the wallpaper broadcasts.
     */
    public static final String FINISHED_DOWNLOAD = "de.ixvolio.wintech.FINISHED_DOWLOAD";
    public static final String LOGIN_NEEDED = "de.ixvolio.wintech.LOGIN_NEEDED";
    public static final String NEW_FILE = "de.ixvolio.wintech.NEW_FILE";
    public static final String UPDATE_DOWNLOAD_STARTED = "de.ixvolio.wintech.UPDATE_DOWNLOAD_STARTED";
    public static final String UPDATE_DOWNLOAD_FINISHED = "de.ixvolio.wintech.UPDATE_DOWNLOAD_FINISHED";
    /**
     * Used three ways: as the config JSON key holding the terms PDF path, as the preference key
     * storing that path, and as the base name of the downloaded condition_terms.pdf.
     * IS_IMPRESSUM_UPDATED records whether the stored path changed on the last config read.
     */
    public static final String CONDITION_TERMS = "condition_terms";
    public static final String IS_IMPRESSUM_UPDATED = "is_impressum_updated";

    /**
     * Request types read from the TYPE extra. A missing extra yields NONE (0), which matches no
     * case of the dispatch switch, so nothing starts apart from the database thread.
     */
    public static final int GET_CONFIG = 1;
    public static final int DOWNLOAD = 2;
    public static final int FIX_FILES = 3;
    public static final int RESTORE_STATE = 4;
    public static final int CHECK_FILES = 5;
    public static final int DOWNLOAD_PDF = 6;
    public static final int DOWNLOAD_IMPRESSUM = 7;
    public static final int NONE = 0;
    /**
     * Set to true by downloadFile when opening the stream throws FileNotFoundException. parsePages
     * reads it to decide whether to download the four layer-button images of a page.
     */
    public static boolean doNotProcessFile = false;

    /**
     * Extra keys of the outgoing broadcasts. The incoming pdf id is read under the literal key
     * pdf_id, not under PDF_ID.
     */
    public static final String TYPE = "type";
    public static final String STATE = "state";
    public static final String PDF_ID = "pdfId";
    public static final String POSITION = "position";

    /**
     * Read from the incoming pdf_id extra, defaulting to 0. It selects the single magazine for
     * DOWNLOAD_PDF and is echoed in every status broadcast.
     */
    private long pdfId = 0;

    /**
     * Rebuilt on every call of checkForMagazineAndCategoriesUpdates. It holds magazine ids and
     * category ids together in one list without marking which is which.
     */
    public static ArrayList<Integer> categoriesToUpdate;
    /**
     * The last request handled. DownloadPdfTask reads the POSITION extra from it when it starts.
     */
    private Intent intent;
    /**
     * List position echoed in status broadcasts, with -1 meaning none. Each task's completion or
     * cancellation sets it back to -1.
     */
    private int position = -1;

    /**
     * Shared status of the current request. It is reset to OK on each request and at the start of
     * every downloadFile call, and failing helpers set it to ERROR. notifyState and
     * notifyNeedsLogin report it.
     */
    private int state = OK;
    /**
     * this is a helper field which defines what is currently downloaded
     * if it is set to true - all magazines, if false - only the magazine with pdfId
     */
    private boolean downloadKind = false;
    /**
     * Created once per service instance and reused for later requests. Every use follows the
     * pattern waitForTurn, get an adapter, then call the matching close method.
     */
    private DatabaseManager dbManager;
    /**
     * Name of the item currently being downloaded. downloadFile only writes it into progress log
     * lines.
     */
    private String currentFile;
    private boolean isTransactionStarted = false;
    private CategoryDBAdapter categoryDBAdapter;
    private ObjectsDBAdapter ojectsDBAdapter;
    private DeletedItemsDBAdapter deletedItemsCategoryAdapter;
    /**
     * Static so that the cancel methods can reach them. getCategories, getPDFs and
     * getAndUpdateMagazinePages poll downloadTask.isCancelled(), and downloadFile polls
     * downloadPdfTask. These calls fail with a NullPointerException if no matching request has
     * ever been started.
     */
    private static GetConfigTask getConfigTask;
    private static DownloadTask downloadTask;
    private static DownloadPdfTask downloadPdfTask;
    /**
     * Set by processDownloadRequest from its caller, or by onHandleIntent to the application
     * context. All broadcasts, preferences and string resources go through it.
     */
    private Context context;
    /**
     * Tri-state value. It stays null until a CHECK_FILES request loads it from preferences, and
     * GetConfigTask consults it only once it is non-null.
     */
    private Boolean needsLogin;
    /**
     * Only RestoreStateTask sets this to true, and nothing in this class sets it back. From then
     * on, getCategories and getPDFs also process items listed as deleted.
     */
    private Boolean isRestoringState = false;
    private boolean isTheFirstElement = true;

    public void satan() {
    }

    /**
     * The string names the IntentService worker thread that runs onHandleIntent.
     */
    public DownloaderService() {
        super("DownloaderService");
    }

    /**
     * Returns the type recorded by the last request that sets actionType; requests that don't set
     * it leave the previous value.
     */
    public static int getActionType() {
        return actionType;
    }

    /**
     * cancel(true) may interrupt the worker. AsyncTask then calls onCancelled instead of
     * onPostExecute, and that callback sends the sticky DOWNLOAD_CANCELED broadcast.
     */
    public static void cancelGetConfigTask() {
        if (getConfigTask != null) {
            getConfigTask.cancel(true);
            Log.d("DEBUG", "getConfigTask not null");
        } else {
            Log.d("DEBUG", "getConfigTask null");
        }
    }

    /**
     * Cancellation is cooperative: getCategories and getPDFs stop at their next loop check and
     * return false. onCancelled then re-imports the database exported at the task's start.
     */
    public static void cancelDownloadTask() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            Log.d("DEBUG", "downloadTask not null");
        } else {
            Log.d("DEBUG", "downloadTask null");
        }
    }

    /**
     * The read loop in downloadFile checks this task on every chunk, so a running PDF transfer
     * stops after its current buffer and downloadFile returns false.
     */
    public static void cancelPDFDownloadTask() {
        if (downloadPdfTask != null) {
            downloadPdfTask.cancel(true);
            Log.d("DEBUG", "downloadPdfTask not null");
        } else {
            Log.d("DEBUG", "downloadPdfTask null");
        }
    }

    /**
     * Does the same dispatch as onHandleIntent, but on the caller's thread and with a context the
     * caller supplies. The task callbacks use it to chain requests, for example FIX_FILES after a
     * successful DOWNLOAD. Unlike onHandleIntent, it runs DOWNLOAD_PDF on the thread pool.
     */
    public void processDownloadRequest(Intent intent, Context context) {
        // Installs the single-certificate socket factory as the HttpsURLConnection default before
        // any task can start downloading through downloadFile.
        trustServerCertificate();

        this.intent = intent;
        this.context = context;
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        // Must run before a task touches the database. FixFilesTask and DownloadPdfTask call
        // endThread when they finish.
        dbManager.startThread();
        pdfId = intent.getLongExtra("pdf_id", 0);

        // this is due to the state model
        state = OK;
        MY_DEBUG.LOG(getClass(), "wall check1 " + intent.getIntExtra(TYPE, 0));
        switch (intent.getIntExtra(TYPE, 0)) {
            case GET_CONFIG:
                getConfigTask = new GetConfigTask();
                getConfigTask.execute();
                break;

            case DOWNLOAD:
                actionType = DOWNLOAD;
                downloadTask = new DownloadTask();
                // The thread-pool executor lets the full download run alongside tasks queued on
                // AsyncTask's default serial executor, such as GET_CONFIG.
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (downloadTask == null) {
                    Log.e("DEBUG", "DOWNLOAD TASK NULLLLLL AT THE BEGINNING!!!!!!");
                } else {
                    Log.e("DEBUG", "DOWNLOAD TASK NOT NULL AT THE BEGINNING!!!!!!");
                }
                break;

            case FIX_FILES:
                actionType = FIX_FILES;
                new FixFilesTask().execute();
                break;

            case RESTORE_STATE:
                actionType = RESTORE_STATE;
                new RestoreStateTask().execute();
                break;

            // Runs synchronously on the calling thread. With checkOnly true, downloadMissingFiles
            // only reads the database and checks files on disk, and returns at the first missing
            // file.
            case CHECK_FILES:
                actionType = CHECK_FILES;
                Log.d("DEBUG", "DownloaderService.switchCase: CHECK_FILES");
                if (downloadMissingFiles(true)) {
                    SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
                    // Loaded from preferences the first time only and cached in the field for
                    // later requests on this instance.
                    if (needsLogin == null) {
                        needsLogin = settings.getBoolean(REQUIRES_LOGIN_TO_DOWNLOAD, false);
                    }
                    // When login is required, a LOGIN_NEEDED broadcast carrying FIX_FILES replaces
                    // the update offer. The return skips the rest of the method, which here has
                    // the same effect as the break.
                    if (needsLogin) {
                        notifyNeedsLogin(FIX_FILES);
                        return;
                    }
                    // Ends in a sticky UPDATE_CHECK broadcast whose TYPE is FIX_FILES.
                    notifyUpdatesAvailable(context.getString(R.string.fixMissingFilesTitle), context.getString(R.string.fixMissingFiles), FIX_FILES);
                }
                break;

            case DOWNLOAD_PDF:
                actionType = DOWNLOAD_PDF;
                downloadPdfTask = new DownloadPdfTask();
                downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            // DOWNLOAD_IMPRESSUM, like GET_CONFIG, leaves actionType unchanged.
            case DOWNLOAD_IMPRESSUM:
                new DownloadImpressumFileTask().execute();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not used
        return null;
    }

    /**
     * this helper function is used send state of download
     *
     * @param state
     */
    private void notifyState(int state, int value, String message) {
        // Ordinary broadcasts are sent for each progress step. A receiver reads STATE, PROGRESS (0
        // to 100 here, or a counter from downloadFile), MESSAGE, and the current pdfId and
        // position.
        Intent intent = new Intent(STATUS_UPDATE);
        intent.putExtra(STATE, state);
        intent.putExtra(PROGRESS, value);
        intent.putExtra(MESSAGE, message);
        intent.putExtra(PDF_ID, pdfId);
        intent.putExtra(POSITION, position);
        context.sendBroadcast(intent);
    }

    /**
     * states reset function
     *
     * @param success is download finished successfully
     */
    private void notifyStateReset(long pdfId, boolean success) {
        // Sent sticky, so a screen that registers after the work ended still receives the FINISHED
        // state. pdfId is a parameter so that DownloadPdfTask.onCancelled can send 0, and
        // pdfDownloadingFinished is true only from DownloadPdfTask.onPostExecute.
        Intent intent = new Intent(STATUS_UPDATE);
        intent.putExtra(STATE, FINISHED);
        intent.putExtra(PROGRESS, 0);
        intent.putExtra(MESSAGE, "");
        intent.putExtra("pdfDownloadingFinished", success);
        intent.putExtra(PDF_ID, pdfId);
        intent.putExtra(POSITION, position);
        context.sendStickyBroadcast(intent);
    }


    private void notifyNeedsLogin(int function) {
        // TYPE carries the request that needs a login, DOWNLOAD or FIX_FILES, so the receiver
        // knows which work to start again after logging in.
        Intent intent = new Intent(LOGIN_NEEDED);
        intent.putExtra(STATE, state);
        intent.putExtra(TYPE, function);
        context.sendBroadcast(intent);
    }

    private void notifyUpdatesAvailable(String ticker, String message, int type) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        // Clears this app's earlier notifications before the new offer is announced.
        mNotificationManager.cancelAll();

        int icon = R.drawable.ic_launcher;
        @SuppressWarnings("deprecation")
        Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        SharedPreferences localMemory = context.getSharedPreferences("coverflow", Context.MODE_PRIVATE);

        // The sticky UPDATE_CHECK broadcast carries the request type (DOWNLOAD or FIX_FILES) that
        // the receiver should start.
        Intent downloadIntent = new Intent(UPDATE_CHECK);
        downloadIntent.putExtra(TYPE, type);
        context.sendStickyBroadcast(downloadIntent);
    }

    private void sendLogs() {
        // Takes a database turn only to read the statistics, then closes the adapter before the
        // POST, so the network call does not hold the database.
        dbManager.waitForTurn();
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(GlobalConfig.getSendStats());
        httppost.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
        // Add your data
        try {
            // Holds the two form fields: dane with the log JSON array, and platform.
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            JSONArray logs = dbManager.getStatisticsDbAdapter().getLogs();
            dbManager.closeStatisticsDbAdapter();
            nameValuePairs.add(new BasicNameValuePair("dane", logs.toString()));
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e) {
            MY_DEBUG.print(e);
        }
    }

    private boolean checkForConfigUpdates() {
        boolean result = false;
        // Returns true only when the response is 200, updated_at is present, and its parsed
        // timestamp is later than GlobalConfig.getLastUpdate(). Every other path, including a
        // successful response without a newer date, ends by setting state to ERROR and returning
        // false.
        notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));
        HttpClient httpclient = getNewHttpClient();
        // Prepare a request object
        HttpGet httpget;
        HttpResponse response = null;
        try {
            httpget = new HttpGet(GlobalConfig.getConfigUrl());
            httpget.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            // Execute the request
            response = httpclient.execute(httpget);
            // Examine the response status
            StatusLine status1 = response.getStatusLine();
            // Any other status closes the content stream to release the connection and falls
            // through to the ERROR result.
            if (status1.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();

                JSONObject jsonMap1 = new JSONObject(out.toString());
                MY_DEBUG.LOG(getClass(), "json checkfor config updates " + jsonMap1.toString());
                String updated_at = jsonMap1.getString("updated_at");
                // A JSON null read with getString arrives as the text null, so both a Java null
                // and that text mean there is no date.
                if (updated_at != null && !"null".equalsIgnoreCase(updated_at)) {
                    long date = DatabaseHelper.parseTimestamp(updated_at);
                    if (date > GlobalConfig.getLastUpdate()) {
                        return true;
                    }
                }
                // Reached only when the config is not newer, because the newer case returns first.
                // A missing listview or coverflow key throws JSONException, which is caught below.
                GlobalConfig.setListViewVisibility(jsonMap1.getBoolean("listview"), context);
                GlobalConfig.setCoverflowVisibility(jsonMap1.getBoolean("coverflow"), context);

            } else {
                response.getEntity().getContent().close();
                MY_DEBUG.LOG("connection error", status1.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e) {
            MY_DEBUG.print(e);
        } catch (JSONException e) {
            MY_DEBUG.print(e);
        }
        state = ERROR;
        return result;
    }

    /**
     * getting magazines from WS and updating in the database those which belong to the given category
     *
     * @param cat
     */
    private void getAndUpdateMagazines(Category cat) {
        // Updates only the magazines whose nested Category id equals cat's id; the rest of the
        // list is ignored. Network and JSON failures are swallowed without setting state.
        HttpClient httpClient = getNewHttpClient();
        HttpGet httpGet;
        HttpResponse response = null;
        try {
            httpGet = new HttpGet(GlobalConfig.getMagazineUrl());
            httpGet.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            // Execute the request
            response = httpClient.execute(httpGet);
            // Examine the response status
            StatusLine js = response.getStatusLine();
            if (js.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                JSONObject jsonMap = new JSONObject(out.toString());

                Log.d("DEBUG", "mags map: " + jsonMap.toString());
                Iterator<?> iter = jsonMap.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();

                    // Each entry must contain a Category object. If one lacks it, JSONException
                    // ends the whole loop, and the remaining magazines are not updated.
                    Category category = new Category(jsonMap.getJSONObject(key).getJSONObject("Category"));
                    if (category.getId() == cat.getId()) {
                        Magazine mag = new Magazine(jsonMap.getJSONObject(key));
                        dbManager.waitForTurn();
                        dbManager.getPDFsDbAdapter().update(mag);
                        dbManager.closePDFsDbAdapter();
                    }
                }
            } else {
                response.getEntity().getContent().close();
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }
    }

    /**
     * This method updates in the database the magazine's pages gathered from WS
     *
     * @param magId - magazine id (sent to WS in order to get specific magazine's pages)
     * @return - ArrayList of PageObjects, currently always empty
     */
    private ArrayList<PageInfo> getAndUpdateMagazinePages(int magId, Magazine magazine) {
        // The returned list is never filled. The real output is one PagesDbAdapter.update per
        // page, each in its own database turn.
        ArrayList<PageInfo> pageInfoList = new ArrayList<>();
        HttpClient httpClient = getNewHttpClient();
        HttpGet httpGet;
        HttpResponse response;
        StatusLine js;
        try {
            httpGet = new HttpGet(GlobalConfig.getMagazinePagesUrl(magId));
            httpGet.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            // Execute the request
            response = httpClient.execute(httpGet);
            // Examine the response status
            js = response.getStatusLine();
            if (js.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                JSONObject jsonMapTemp = new JSONObject(out.toString());

                // The response wraps the pages under Pages, keyed by page index as a string
                // starting at 0.
                JSONObject json = (JSONObject) jsonMapTemp.get("Pages");

                Iterator<?> iter = json.keys();
                // getting plain text for particular magazine
                JSONObject plainTextJSON = getPlainText(magazine.getPlainText());
                Iterator<?> plainTextJSONIter = plainTextJSON.keys();
                // Stops early when the full download task is cancelled. This requires downloadTask
                // to exist, which holds when this runs inside DownloadTask.
                while (iter.hasNext() && !downloadTask.isCancelled()) {
                    String key = (String) iter.next();
                    // Page keys start at 0 but plain-text keys start at 1, so page 0 takes
                    // plain-text entry 1, page 4 takes entry 5, and so on. A missing plain-text
                    // key throws JSONException and ends the loop.
                    int keyValue = Integer.parseInt(key);
                    keyValue++;
                    JSONObject tmp = (JSONObject) json.get(key);

                    // adding plain text to current JSONObject
                    tmp.put("plain_text", plainTextJSON.getString(keyValue + ""));

                    PageInfo page = new PageInfo((JSONObject) json.get(key), magazine);
                    dbManager.waitForTurn();
                    dbManager.getPagesDbAdapter().update(page);
                    dbManager.closePageDbAdapter();
                }
            } else {
                response.getEntity().getContent().close();
            }
        } catch (JSONException e) {
            Log.e("DEBUG", e + "");
        } catch (IOException e) {
            Log.e("DEBUG", e + "");
        }
        return pageInfoList;
    }

    /**
     * Method for checking if magazines or categories have to be updated
     *
     * @return
     */
    private boolean checkForMagazineAndCategoriesUpdates() {
        // Works in three stages. A first pass over magazines and categories rebuilds
        // categoriesToUpdate. A second pass returns true at the first new, newer or changed item
        // that is not in the deleted-items table. Finally, an empty categories table also counts
        // as needing a sync. Any other outcome sets state to ERROR and returns false.
        notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));

        MY_DEBUG.LOG(getClass(), "check for updates magazines");

        // gather categories list and check if categories VN increased
        JSONObject categoriesJSON = getCategoriesInfo();

        HttpClient httpclient = getNewHttpClient();

        // Prepare a request object
        HttpGet httpget2;
        HttpResponse response2 = null;

        try {
            httpget2 = new HttpGet(GlobalConfig.getMagazineUrl());
            httpget2.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            // Execute the request
            response2 = httpclient.execute(httpget2);
            // Examine the response status
            StatusLine js = response2.getStatusLine();
            MY_DEBUG.LOG(getClass(), "check for mag updates");
            if (js.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response2.getEntity().writeTo(out);
                out.close();
                JSONObject jsonMap;

                jsonMap = new JSONObject(out.toString());

                Log.d("DEBUG", "check for magazine and cat updates Response : " + jsonMap.toString());

                MY_DEBUG.LOG(getClass(), "getmag " + jsonMap.toString());
                Iterator<?> iter = jsonMap.keys();
                // Recreated on every call, so ids from an earlier check do not carry over.
                categoriesToUpdate = new ArrayList<Integer>();
                JSONObject pdf;
                Iterator<?> categoriesIter;
                String updated_at;
                // comparing magazines VN from JSON and database, if there's a difference update is needed
                while (iter.hasNext()) {

                    String key = (String) iter.next();
                    pdf = jsonMap.getJSONObject(key);
                    updated_at = pdf.getString("updated_at");
                    // A missing or null updated_at counts as 0 here, which never exceeds a stored
                    // date, so only the version number can flag that magazine in this pass.
                    long date = 0;
                    if (updated_at != null && !"null".equalsIgnoreCase(updated_at)) {
                        date = DatabaseHelper.parseTimestamp(updated_at);
                    } else {
                        date = 0;
                    }
                    long groupUpdatedAt = 0;
                    dbManager.waitForTurn();

                    // if there was a magazine in database
                    if (dbManager.getPDFsDbAdapter().get(pdf.getInt("id")) != null) {
                        groupUpdatedAt = dbManager.getPDFsDbAdapter().get(pdf.getInt("id")).getUpdatedAt();
                    }

                    // debugging mags VN
                    if (dbManager.getPDFsDbAdapter().get(pdf.getInt("id")) != null) {
                        Log.d("DEBUG", "MAGAZINE, JSON VN: " + pdf.getInt("version_number") + " name: " + pdf.getString("name"));
                        Log.d("DEBUG", "MAGAZINE, DATABASE VN: " + dbManager.getPDFsDbAdapter().get(pdf.getInt("id")).getVersionNumber());

                        // comparing JSON VN with magazines VN in database
                        if (pdf.getInt("version_number") > dbManager.getPDFsDbAdapter().get(pdf.getInt("id")).getVersionNumber()) {
                            MY_DEBUG.LOG(getClass(), "getmag return");
                            categoriesToUpdate.add(pdf.getInt("id"));
                            Log.e("DEBUG", "mag to update name: " + pdf.getInt("id"));
                        } else {
                            Log.d("DEBUG", "mag needs no update name: " + pdf.getInt("id"));
                        }
                    }

                    // if there was no magazine in database it means it is new and updating is needed
                    else {
                        Log.d("DEBUG", "mag not found in DB: " + pdf.getInt("id"));
                        // Both branches add the id; only the log line differs. A magazine missing
                        // from the database is listed whatever its version number.
                        if (pdf.getInt("version_number") == 1) {
                            Log.d("DEBUG", "mag VN is 1: " + pdf.getInt("id"));
                            categoriesToUpdate.add(pdf.getInt("id"));
                        } else {
                            categoriesToUpdate.add(pdf.getInt("id"));
                            Log.d("DEBUG", "mag VN is not 1: " + pdf.getInt("id"));
                        }
                    }

                    dbManager.closePDFsDbAdapter();


                    // The date test applies only when the version check did not already list the
                    // id. For example, with a stored updatedAt of 100 and a JSON date of 150, the
                    // magazine is added because its pages changed.
                    if (!categoriesToUpdate.contains(pdf.getInt("id"))) {
                        Log.d("DEBUG", "mag VN not changed, mag: " + pdf.getInt("id"));
                        if (date > groupUpdatedAt) {
                            Log.e("DEBUG", "pages are going to be updated, mag: " + pdf.getInt("id"));
                            // pages have changed, so the magazine has to be updated
                            categoriesToUpdate.add(pdf.getInt("id"));
                        } else {
                            Log.d("DEBUG", "pages are not going to be updated, mag: " + pdf.getInt("id"));
                        }
                    }
                }

                // comparing categories VN from JSON and database, if there's a difference update is needed
                categoriesIter = categoriesJSON.keys();
                JSONObject category;
                while (categoriesIter.hasNext()) {
                    Log.i("DEBUG", "categories loop");
                    category = categoriesJSON.getJSONObject((String) categoriesIter.next());

                    // getting updated_at from JSON item from WS
                    String category_json_updated_at = category.getString("updated_at");
                    long categoryJSONUpdateDate = 0;
                    if (category_json_updated_at != null && !"null".equalsIgnoreCase(category_json_updated_at)) {
                        categoryJSONUpdateDate = DatabaseHelper.parseTimestamp(category_json_updated_at);
                    } else {
                        categoryJSONUpdateDate = 0;
                    }

                    long groupUpdatedAt = 0;
                    dbManager.waitForTurn();

                    // get category (update date value) from the database
                    if (dbManager.getCategoriesDbAdapter().get(category.getInt("id")) != null) {
                        groupUpdatedAt = dbManager.getCategoriesDbAdapter().get(category.getInt("id")).getUpdateDate();
                    }

                    // debugging categories VN
                    if (dbManager.getCategoriesDbAdapter().get(category.getInt("id")) != null) {
                        Log.d("DEBUG", "CATEGORY, JSON VN: " + category.getInt("version_number") + " name: " + category.getString("name"));
                        Log.d("DEBUG", "CATEGORY, DATABASE VN: " + dbManager.getCategoriesDbAdapter().get(category.getInt("id")).getVersionNumber());

                        // comparing JSON VN with categories VN in database
                        if (category.getInt("version_number") > dbManager.getCategoriesDbAdapter().get(category.getInt("id")).getVersionNumber()) {
                            MY_DEBUG.LOG(getClass(), "add to cat2update list");
                            categoriesToUpdate.add(category.getInt("id"));
                            Log.e("DEBUG", "category to update name: " + category.getInt("id"));
                        } else {
                            Log.d("DEBUG", "category needs no update name: " + category.getInt("id"));
                        }
                    }

                    // if there was no category in database it means it is new and updating is needed
                    // when category exists and has the same VN the update will be skipped
                    else {
                        Log.d("DEBUG", "cat not found in DB: " + category.getInt("id"));
                        if (category.getInt("version_number") == 1) {
                            Log.d("DEBUG", "cat VN is 1: " + category.getInt("id"));
                            categoriesToUpdate.add(category.getInt("id"));
                        } else {
                            categoriesToUpdate.add(category.getInt("id"));
                            Log.d("DEBUG", "cat VN is not 1: " + category.getInt("id"));
                        }
                    }

                    dbManager.closeCategoriesDbAdapter();
                }

                Log.d("DEBUG", "categoriesToUpdate size " + categoriesToUpdate.size());

                // comparing magazines VN again, returning as soon as an update is needed
                iter = jsonMap.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    pdf = jsonMap.getJSONObject(key);
                    updated_at = pdf.getString("updated_at");
                    long date = 0;
                    if (updated_at != null && !"null".equalsIgnoreCase(updated_at)) {
                        date = DatabaseHelper.parseTimestamp(updated_at);
                    } else {
                        continue;
                    }
                    long groupUpdatedAt = 0;
                    dbManager.waitForTurn();

                    // if magazine is not found, it means it is new and must be added
                    if (dbManager.getPDFsDbAdapter().get(pdf.getInt("id")) == null) {
                        dbManager.closePDFsDbAdapter();
                        Log.d("DEBUG", "mag not found in DB: " + pdf.getInt("id"));

                        dbManager.waitForTurn();
                        // The deleted-items list read with argument 2 is the one this class
                        // compares against magazine ids; argument 1 is used for category ids.
                        ArrayList<DeletedItem> deletedMagazines = dbManager.getDeletedItemsDBAdapter().getDeletedCategories(2);
                        HashMap<Integer, String> deletedMagazinesMap = new HashMap<>();
                        for (DeletedItem item : deletedMagazines) {
                            // Keyed by item id, with the stored name as value. Only the keys are
                            // tested.
                            deletedMagazinesMap.put((int) item.getItemId(), item.getItemName());
                        }
                        // A new magazine the user removed locally does not trigger an update; the
                        // loop moves on to the next entry.
                        if (!deletedMagazinesMap.containsKey(pdf.getInt("id"))) {
                            Log.e("DEBUG", "return mag VN is 1: " + pdf.getInt("id"));
                            dbManager.closeDeletedItemsDbAdapter();
                            return true;
                        } else {
                            dbManager.closeDeletedItemsDbAdapter();
                            Log.e("DEBUG", "return mag VN is 1 but it was deleted!" + pdf.getInt("id"));
                            continue;
                        }
                    } else {
                        groupUpdatedAt = dbManager.getPDFsDbAdapter().get(pdf.getInt("id")).getUpdatedAt();
                        // comparing JSON VN with magazines VN in database
                        if (pdf.getInt("version_number") > dbManager.getPDFsDbAdapter().get(pdf.getInt("id")).getVersionNumber()) {
                            MY_DEBUG.LOG(getClass(), "getmag return");
                            dbManager.closePDFsDbAdapter();
                            return true;
                        } else {
                            if (date > groupUpdatedAt) {
                                dbManager.closePDFsDbAdapter();
                                return true;
                            }
                        }
                    }
                    dbManager.closePDFsDbAdapter();
                }

                // comparing categories VN again, returning as soon as an update is needed
                categoriesIter = categoriesJSON.keys();
                // Second category pass, with the same rules as for magazines: new and not deleted,
                // a higher version number, or a later date returns true.
                while (categoriesIter.hasNext()) {
                    category = categoriesJSON.getJSONObject((String) categoriesIter.next());
                    String category_json_updated_at = category.getString("updated_at");
                    long categoryJSONUpdateDate = 0;
                    if (category_json_updated_at != null && !"null".equalsIgnoreCase(category_json_updated_at)) {
                        categoryJSONUpdateDate = DatabaseHelper.parseTimestamp(category_json_updated_at);
                    } else {
                        continue;
                    }
                    long groupUpdatedAt = 0;
                    dbManager.waitForTurn();

                    // if category is not found, it means it is new and must be added
                    if (dbManager.getCategoriesDbAdapter().get(category.getInt("id")) == null) {
                        dbManager.closeCategoriesDbAdapter();
                        Log.d("DEBUG", "cat not found in DB: " + category.getInt("id"));

                        dbManager.waitForTurn();
                        ArrayList<DeletedItem> deletedCategories = dbManager.getDeletedItemsDBAdapter().getDeletedCategories(1);
                        HashMap<Integer, String> deletedCategoriesMap = new HashMap<>();
                        for (DeletedItem item : deletedCategories) {
                            deletedCategoriesMap.put((int) item.getItemId(), item.getItemName());
                        }
                        if (!deletedCategoriesMap.containsKey(category.getInt("id"))) {
                            Log.e("DEBUG", "return cat VN is 1: " + category.getInt("id"));
                            dbManager.closeDeletedItemsDbAdapter();
                            return true;
                        } else {
                            dbManager.closeDeletedItemsDbAdapter();
                            Log.e("DEBUG", "return cat VN is 1 but it was deleted!" + category.getInt("id"));
                            continue;
                        }
                    }
                    groupUpdatedAt = dbManager.getCategoriesDbAdapter().get(category.getInt("id")).getUpdateDate();
                    // comparing JSON VN with categories VN in database
                    if (category.getInt("version_number") > dbManager.getCategoriesDbAdapter().get(category.getInt("id")).getVersionNumber()) {
                        MY_DEBUG.LOG(getClass(), "getmag return 2");
                        dbManager.closeCategoriesDbAdapter();
                        return true;
                    }
                    // For example, with a stored update date of 200 and a JSON date of 250, the
                    // category changed and the update is offered.
                    if (categoryJSONUpdateDate > groupUpdatedAt) {
                        dbManager.closeCategoriesDbAdapter();
                        return true;
                    }
                    dbManager.closeCategoriesDbAdapter();
                }

                // An empty categories table means nothing has been synced yet, so the first
                // synchronisation is always offered.
                dbManager.waitForTurn();
                if (dbManager.getCategoriesDbAdapter().getCategories(GlobalConfig.getBaseDirectory()).size() == 0) {
                    Log.d("DEBUG", "database empty, first synchro");
                    dbManager.closeCategoriesDbAdapter();
                    return true;
                }
                Log.d("DEBUG", "database not empty, possible updates");
                dbManager.closeCategoriesDbAdapter();
            } else {
                // If the response does not enclose an entity, there is no need
                // to worry about connection release

                response2.getEntity().getContent().close();
                MY_DEBUG.LOG("connection error", js.getReasonPhrase());
                state = ERROR;
            }

        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e) {
            MY_DEBUG.print(e);
        } catch (JSONException e) {
            MY_DEBUG.print(e);
        }
        // Reached after any exception and after a complete comparison that found nothing to
        // update.
        state = ERROR;
        return false;
    }

    /**
     * Download and update of resources (visible part)
     *
     * @return
     */
    private boolean downloadMissingFiles(boolean checkOnly) {
        // Checks the objects table first, then the PDFs table. With checkOnly true, it returns
        // true at the first resource with a URL, or the first magazine, whose local file is
        // missing. Otherwise it downloads each missing file and returns false.
        long timeStamp = System.currentTimeMillis();
        long stepStart = timeStamp;
        dbManager.waitForTurn();
        ArrayList<Resource> objects = dbManager.getObjectsDbAdapter().getAll();
        dbManager.closeObjectsDbAdapter();
        MY_DEBUG.print("took " + (System.currentTimeMillis() - stepStart) + "ms to get objects");
        for (Resource resource : objects) {
            // Resources without a URL are skipped even when their file is missing, because there
            // is nothing to fetch them from.
            if (!new File(resource.getValue()).exists()) {
                if (resource.getUrl() != null && resource.getUrl().length() > 0) {
                    if (checkOnly) {
                        return true;
                    }
                    notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));
                    File file = new File(resource.getValue());
                    MY_DEBUG.LOG(getClass(), "resource.getValue(): " + resource.getValue());
                    MY_DEBUG.LOG(getClass(), "resource.getUrl(): " + resource.getUrl());
                    MY_DEBUG.LOG(getClass(), "file.getParent(): " + file.getParent());
                    MY_DEBUG.LOG(getClass(), "file.getName(): " + file.getName());
                    MY_DEBUG.LOG(getClass(), "resource.getType(): " + resource.getType());
                    // The base name is everything before the first run of dots: 12.png gives 12,
                    // and cover.big.png gives cover. downloadMissingFile adds the suffix back from
                    // the resource type; a name starting with a dot yields an empty base name.
                    downloadMissingFile(resource.getUrl(), file.getParent(), file.getName().split("[.]+")[0], resource.getType());
                }
            }
        }
        dbManager.waitForTurn();
        stepStart = System.currentTimeMillis();
        ArrayList<Magazine> pdfs = dbManager.getPDFsDbAdapter().getAll();
        dbManager.closePDFsDbAdapter();
        MY_DEBUG.print("took " + (System.currentTimeMillis() - stepStart) + "ms to get pdfs");
        for (Magazine pdf : pdfs) {
            if (!new File(pdf.getPath()).exists()) {
                if (checkOnly) {
                    return true;
                }

                notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));
                File file = new File(pdf.getPath());
                MY_DEBUG.LOG(getClass(), "pdf.getPdf(): " + pdf.getPdf());
                MY_DEBUG.LOG(getClass(), "file.getParent(): " + file.getParent());
                MY_DEBUG.LOG(getClass(), "file.getName(): " + file.getName());
                // 2 - pdf file type
                downloadMissingFile(pdf.getPdf(), file.getParent(), file.getName().split("[.]+")[0], 2);
            }
        }

        MY_DEBUG.print("in total: " + (System.currentTimeMillis() - timeStamp) + "ms");
        return false;
    }

    private boolean getConfig() {
        boolean result = false;
        // A 200 response is passed whole to parseConfig, whose result is returned directly. Only a
        // non-200 status or a network exception sets ERROR here, because parseConfig handles JSON
        // failures itself.
        notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));
        Log.i("DEBUG", "getConfig() ");
        HttpClient httpclient = getNewHttpClient();
        HttpGet httpget;
        HttpResponse response = null;
        try {
            httpget = new HttpGet(GlobalConfig.getConfigUrl());
            httpget.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            // Execute the request
            response = httpclient.execute(httpget);
            // Examine the response status

            StatusLine js = response.getStatusLine();
            if (js.getStatusCode() == 200) {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                Log.i("DEBUG", "response: " + out.toString());
                return parseConfig(out.toString());

            } else {
                // Closing the content frees the connection; the method then falls through to the
                // ERROR result.
                response.getEntity().getContent().close();
                Log.i("DEBUG", "status not ok " + js.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            Log.i("DEBUG", "ClientProtocolException: " + e);
        } catch (IOException e) {
            Log.i("DEBUG", "IOException: " + e);
        }
        state = ERROR;
        return result;
    }

    private boolean parseConfig(final String out) {
        // The Res2View adapter is taken before parsing and released on each exit: when Android is
        // disabled, after the view links are made, and in the catch when rel is still set.
        dbManager.waitForTurn();
        Res2ViewDBAdapter rel = dbManager.getRes2ViewDbAdapter();
        Log.v("DEBUG", out.toString());
        try {
            JSONObject jsonMap;

            jsonMap = new JSONObject(out.toString());
            // A config with is_android_enabled false returns false without writing preferences and
            // without setting state to ERROR. A missing key throws JSONException, and a value of
            // another type throws ClassCastException, which is not caught here.
            if (!(Boolean) jsonMap.get("is_android_enabled")) {
                dbManager.closeRes2ViewDbAdapter();
                return false;
            } else {
                // Links are made only for flags that are true; views whose flag is false are not
                // unlinked here.
                if ((Boolean) jsonMap.get("coverflow"))
                    rel.connect("coverflow", ActionBarMain.VIEW_ID);

                if ((Boolean) jsonMap.get("listview"))
                    rel.connect("listview", ActionBarMain.VIEW_ID);

                if ((Boolean) jsonMap.get("vcard"))
                    rel.connect("vcard", ActionBarMain.VIEW_ID);

                dbManager.closeRes2ViewDbAdapter();
                // Setting rel to null tells the catch block that the adapter is already closed, so
                // it is not closed twice.
                rel = null;
                SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // These are the values later read by DownloadTask (load categories), the wallpaper
                // downloads and downloadImpressumFile.
                editor.putBoolean("ATTACHMENT", (Boolean) jsonMap.get("attachment"));
                editor.putBoolean("load categories", (Boolean) jsonMap.get("has_categories"));
                editor.putString(ANDROID_WALLPAPER, (String) jsonMap.get("android_wallpaper"));
                editor.putString(ANDROID_WALLPAPER_HORIZONTAL, (String) jsonMap.get("android_wallpaper_horizontal"));

                // impressum is marked as updated when its URL has changed
                if (settings.getString(CONDITION_TERMS, "null").equals(jsonMap.getString(CONDITION_TERMS))) {
                    editor.putBoolean(IS_IMPRESSUM_UPDATED, false);
                } else {
                    editor.putBoolean(IS_IMPRESSUM_UPDATED, true);
                }
                editor.putString(CONDITION_TERMS, jsonMap.getString(CONDITION_TERMS));
                Log.d("DEBUG", "condition terms: " + jsonMap.getString(CONDITION_TERMS));
                // commit writes synchronously, so downloadImpressumFile, running next in the same
                // task, reads the new values.
                editor.commit();
                return true;

            }
        } catch (JSONException e) {
            MY_DEBUG.print(e);
            if (rel != null) {
                dbManager.closeRes2ViewDbAdapter();
            }
        }

        state = ERROR;
        return false;
    }

    private boolean getAppWallpaper() {
        // A wallpaper is fetched only when a path was stored by parseConfig. It is saved as
        // android_wallpaper.png under the icons folder of the base directory, and a
        // WALLPAPER_UPDATE broadcast follows a successful download.
        SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
        String wallpaper = settings.getString(ANDROID_WALLPAPER, "null");
        currentFile = "Wallpaper";
        boolean downloaded = false;
        if (wallpaper != null && !"null".equalsIgnoreCase(wallpaper)) {
            if (downloadFile(GlobalConfig.getServerUrl() + wallpaper, GlobalConfig.getBaseDirectory() + "/icons", ANDROID_WALLPAPER, ".png")) {
                downloaded = true;
                Intent downloadIntent = new Intent(WALLPAPER_UPDATE);
                downloadIntent.putExtra(PROGRESS, FINISHED_DOWNLOAD);
                context.sendBroadcast(downloadIntent);
            }
        }
        return downloaded;
    }

    private boolean getAppWallpaperHorizontal() {
        // Mirrors getAppWallpaper for the horizontal image, which is saved as
        // android_wallpaper_horizontal.png and announced with WALLPAPER_UPDATE_HORIZONTAL.
        SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
        String wallpaperHorizontal = settings.getString(ANDROID_WALLPAPER_HORIZONTAL, "null");
        currentFile = "Wallpaper horizontal";
        boolean downloaded = false;
        if (wallpaperHorizontal != null && !"null".equalsIgnoreCase(wallpaperHorizontal)) {
            if (downloadFile(GlobalConfig.getServerUrl() + wallpaperHorizontal, GlobalConfig.getBaseDirectory() + "/icons",
                    ANDROID_WALLPAPER_HORIZONTAL, ".png")) {
                downloaded = true;
                Intent downloadIntent = new Intent(WALLPAPER_UPDATE_HORIZONTAL);
                downloadIntent.putExtra(PROGRESS, FINISHED_DOWNLOAD);
                context.sendBroadcast(downloadIntent);
            }
        }
        return downloaded;
    }

    private JSONObject getCategoriesInfo() {
        HttpGet httpget3;
        // Starts as an empty object and is replaced only by a successfully parsed 200 response, so
        // a non-200 status, an I/O failure or bad JSON all yield an empty result.
        JSONObject jsonMapTemp = new JSONObject();

        httpget3 = new HttpGet(GlobalConfig.getCategoryUrl());
        httpget3.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
        httpget3.addHeader("Accept-Encoding", "gzip");
        HttpClient httpclient3 = getNewHttpClient();
        HttpResponse response3;

        try {
            response3 = httpclient3.execute(httpget3);
            StatusLine js2 = response3.getStatusLine();
            if (js2.getStatusCode() == 200) {

                ByteArrayOutputStream out3 = new ByteArrayOutputStream();
                response3.getEntity().writeTo(out3);
                out3.close();
                MY_DEBUG.LOG("ClassCover", out3 + "");

                try {
                    jsonMapTemp = new JSONObject(out3.toString());
                    Log.d("DEBUG", "categories JSON: " + jsonMapTemp.toString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        return jsonMapTemp;
    }

    private boolean getCategories() {
        Log.d("DEBUG", "DownloaderService.getCategories()");
        // For each category from the service, it checks cancellation and skips locally deleted
        // ones unless restoring state. For the rest it creates the directory and fetches the cover
        // via parseCategoryCover. The result is the cover result of the last category processed:
        // with three categories whose last cover fails, it returns false.
        notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));
        boolean result = false;
        JSONObject jsonCategories;
        HttpGet httpget3;
        HttpResponse response3 = null;

        httpget3 = new HttpGet(GlobalConfig.getCategoryUrl());
        httpget3.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
        httpget3.addHeader("Accept-Encoding", "gzip");
        HttpClient httpclient3 = getNewHttpClient();
        try {
            response3 = httpclient3.execute(httpget3);
            StatusLine js2 = response3.getStatusLine();
            if (js2.getStatusCode() == 200) {

                ByteArrayOutputStream out3 = new ByteArrayOutputStream();
                response3.getEntity().writeTo(out3);
                out3.close();
                MY_DEBUG.LOG("ClassCover", out3 + "");

                List<Integer> categoriesIdList = new ArrayList<Integer>();
                try {
                    jsonCategories = new JSONObject(out3.toString());

                    Iterator<?> iter = jsonCategories.keys();
                    while (iter.hasNext()) {
                        // A cancelled download returns before deleteCategoriesRemovedInWS, so no
                        // categories are removed from the database.
                        if (downloadTask.isCancelled()) {
                            return false;
                        }
                        String key = (String) iter.next();
                        Category category = new Category(jsonCategories.getJSONObject(key));

                        // we may want to skip downloading deleted items
                        dbManager.waitForTurn();
                        // The deleted-items list is read again for each category, each read in its
                        // own database turn.
                        ArrayList<DeletedItem> deletedCategories = dbManager.getDeletedItemsDBAdapter().getDeletedCategories(1);
                        dbManager.closeDeletedItemsDbAdapter();
                        HashMap<Integer, String> deletedCategoriesMap = new HashMap<>();
                        for (DeletedItem item : deletedCategories) {
                            deletedCategoriesMap.put((int) item.getItemId(), item.getItemName());
                        }
                        Log.d("DEBUG", category.getName() + " map size = " + deletedCategoriesMap.size() + " contains = " + deletedCategoriesMap.containsKey(category.getName()) + " permisions: " + category.getPermissions());

                        if (isRestoringState) {
                            // Keys must be numeric. A key that is not numeric throws
                            // NumberFormatException, which none of these catch blocks handle.
                            categoriesIdList.add(Integer.parseInt(key));
                            if (category != null) {
                                currentFile = category.getName();
                                new File(category.getPath()).mkdir();
                                result = parseCategoryCover(category, GlobalConfig.getCategoryCover(category.getId()), GlobalConfig.getBaseDirectory() + "/thumbs",
                                        "cat" + category.getId());
                            }
                        } else {
                            if (!deletedCategoriesMap.containsKey((int) category.getId())) {

                                categoriesIdList.add(Integer.parseInt(key));

                                if (category != null) {
                                    currentFile = category.getName();
                                    new File(category.getPath()).mkdir();
                                    result = parseCategoryCover(category, GlobalConfig.getCategoryCover(category.getId()), GlobalConfig.getBaseDirectory() + "/thumbs",
                                            "cat" + category.getId());
                                }
                            } else {
                                Log.i("DEBUG", "map containes cat, so it was deleted! " + category.getId());
                            }
                        }
                    }
                    // Only ids added above are kept, so outside restore mode a category listed as
                    // deleted is also removed from the database if it is still there.
                    deleteCategoriesRemovedInWS(categoriesIdList);
                } catch (JSONException e) {
                    MY_DEBUG.print(e);
                } catch (OutOfMemoryError o) {
                    MY_DEBUG.print(o);
                }
                return result;
            }
            response3.getEntity().getContent().close();
            MY_DEBUG.LOG("connection error", js2.getReasonPhrase());
        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e2) {
            MY_DEBUG.print(e2);
        }

        return result;
    }

    private void deleteCategoriesRemovedInWS(List<Integer> categoriesIdList) {
        // Removes every local category whose id the service did not return. The backward loop lets
        // remove(i) drop an entry without shifting the entries that are still unvisited.
        dbManager.waitForTurn();
        ArrayList<Category> categories = dbManager.getCategoriesDbAdapter().getCategories(GlobalConfig.getBaseDirectory());
        dbManager.closeCategoriesDbAdapter();
        int size = categories.size();
        for (int i = size - 1; i >= 0; i--) {
            Category category = categories.get(i);
            for (Integer id : categoriesIdList) {
                if (category.getId() == id) {
                    categories.remove(i);
                }
            }
        }
        dbManager.waitForTurn();
        CategoryDBAdapter categoryDBAdapter = dbManager.getCategoriesDbAdapter();
        // Removal is by category path, all within one database turn after filtering is done.
        for (Category category : categories) {
            categoryDBAdapter.remove(category.getPath());

        }
        dbManager.closeCategoriesDbAdapter();
    }

    /**
     * Downloads the plain text of the magazine's pages as JSON
     */
    private JSONObject getPlainText(String filePath) {
        // Fetches the plain-text JSON from the given address and returns it. On any exception, or
        // a non-200 status, the result stays an empty object, so later getString calls for page
        // keys throw JSONException. The array is built only to log the page count.
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        HttpResponse clearTextHttpResponse = null;

        HttpClient httpclient = getNewHttpClient();
        // Prepare a request object
        HttpGet httpget;
        try {
            httpget = new HttpGet(filePath);

            httpget.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            httpget.addHeader("Accept-Encoding", "gzip");
            // Execute the request
            clearTextHttpResponse = httpclient.execute(httpget);
            StatusLine status1 = clearTextHttpResponse.getStatusLine();
            if (status1.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                clearTextHttpResponse.getEntity().writeTo(out);
                out.close();

                json = new JSONObject(out.toString());

                Iterator<?> iter = json.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    array.put(json.getString(key));
                }
                Log.e("DEBUG", "plain_text: " + array.length());
            } else {
                clearTextHttpResponse.getEntity().getContent().close();
                Log.e("DEBUG", "plain_text: " + "error");
            }
        } catch (Exception e) {
            Log.d("DEBUG", "JSONException: " + e);
        }

        return json;
    }

    /**
     * downloads all magazines when kind is true, otherwise only the magazine with pdf_id
     */
    private boolean getPDFs(boolean kind, long pdf_id) throws JSONException {
        // When kind is true, it walks every magazine: each one not locally deleted (all of them
        // while restoring) gets its pages fetched and goes through parseOncePdf, then magazines
        // missing on the server are removed. When kind is false, it processes only the entry keyed
        // by pdf_id through getPdfPages. A JSONException, for example from a missing pdf_id key,
        // propagates to the caller.
        notifyState(OK, 0, context.getResources().getString(R.string.downloading_text));

        JSONObject json = new JSONObject();
        JSONObject jsonMapTemp = new JSONObject();
        boolean returnValue = false;
        // Prepare a request object
        HttpGet httpget;
        HttpGet httpget2_temp;
        HttpResponse response = null;
        HttpResponse response2_temp = null;

        HttpClient httpClient = getNewHttpClient();
        HttpClient httpClient2 = getNewHttpClient();

        try {
            httpget = new HttpGet(GlobalConfig.getMagazineUrl());
            httpget.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            httpget.addHeader("Accept-Encoding", "gzip");
            // Execute the request
            response = httpClient.execute(httpget);
            // Examine the response status
            StatusLine magInfoJSONStatus = response.getStatusLine();
            if (magInfoJSONStatus.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                JSONObject magInfoJSON = new JSONObject(out.toString());
                // The magazine list is stored under response1 and read straight back. Per-magazine
                // objects are later built with the same response1 and response2 shape.
                json.put("response1", magInfoJSON);
                JSONObject magazinesInfoJSON = json.getJSONObject("response1");
                Iterator<?> magazinesInfoJSONIter = magazinesInfoJSON.keys();

                // DownloadTask passes true and DownloadPdfTask passes false, so this choice also
                // decides whether downloadTask's cancellation is polled.
                if (kind) {
                    List<Integer> magazinesIdList = new ArrayList<Integer>();
                    while (magazinesInfoJSONIter.hasNext()) {
                        // A cancelled download returns before deleteMagazineRemovedInWS, so no
                        // magazine rows are removed.
                        if (downloadTask.isCancelled()) {
                            return false;
                        }
                        String key = (String) magazinesInfoJSONIter.next();
                        Magazine magazine = new Magazine(magazinesInfoJSON.getJSONObject(key));

                        // we may want to skip downloading deleted items
                        dbManager.waitForTurn();
                        ArrayList<DeletedItem> deletedMagazines = dbManager.getDeletedItemsDBAdapter().getDeletedCategories(2);
                        dbManager.closeDeletedItemsDbAdapter();
                        HashMap<Integer, String> deletedMagazinesMap = new HashMap<>();
                        for (DeletedItem item : deletedMagazines) {
                            deletedMagazinesMap.put((int) item.getItemId(), item.getItemName());
                            Log.d("DEBUG", item.getItemId() + "");
                        }
                        Log.d("DEBUG", "name: " + magazine.getName() + " map size = " + deletedMagazinesMap.size() + " contains = " + deletedMagazinesMap.containsKey(magazinesInfoJSON.getJSONObject(key).getString("name")) + " permisions: " + magazine.getPermissions());
                        Log.d("DEBUG", "name straight from JSON: " + magazinesInfoJSON.getJSONObject(key).getString("name"));

                        // if restoring state process magazine regardless of whether it was deleted
                        if (isRestoringState) {
                            MY_DEBUG.LOG(getClass(), "key: " + key);
                            // collecting ids to remove magazines missing in WS from database
                            magazinesIdList.add(Integer.parseInt(key));
                            jsonMapTemp = new JSONObject();
                            // jsonMapTemp holds response1 (this magazine's entry) and, after a
                            // successful pages request, response2 (its pages JSON). Magazine and
                            // the parse methods read both.
                            jsonMapTemp.put("response1", json.getJSONObject("response1").getJSONObject(key));

                            // PARSING PAGES HERE
                            httpget2_temp = new HttpGet(GlobalConfig.getMagazinePagesUrl(Integer.parseInt(key)));
                            httpget2_temp.addHeader("Authorization",
                                    "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
                            httpget2_temp.addHeader("Accept-Encoding", "gzip");
                            StatusLine magPagesJSONStatus;
                            // Execute the request
                            response2_temp = httpClient2.execute(httpget2_temp);
                            // Examine the response status
                            magPagesJSONStatus = response2_temp.getStatusLine();
                            if (magPagesJSONStatus.getStatusCode() == 200) {
                                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                                response2_temp.getEntity().writeTo(out2);
                                out2.close();

                                try {
                                    jsonMapTemp.put("response2", new JSONObject(out2.toString()));
                                    // Overwritten for each magazine. Since parseOncePdf returns
                                    // true, the result is false only when no pages response was
                                    // parsed.
                                    returnValue = parseOncePdf(jsonMapTemp);
                                } catch (OutOfMemoryError o) {
                                    MY_DEBUG.print(o);
                                }
                            } else {
                                response2_temp.getEntity().getContent().close();
                                MY_DEBUG.LOG("connection error", magPagesJSONStatus.getReasonPhrase());
                            }
                        } else {
                            if (!deletedMagazinesMap.containsKey(magazinesInfoJSON.getJSONObject(key).getInt("id"))) {
                                Log.i("DEBUG", "id: " + magazinesInfoJSON.getJSONObject(key).getInt("id"));
                                magazinesIdList.add(Integer.parseInt(key));
                                jsonMapTemp = new JSONObject();
                                jsonMapTemp.put("response1", json.getJSONObject("response1").getJSONObject(key));

                                // PARSING PAGES HERE
                                httpget2_temp = new HttpGet(GlobalConfig.getMagazinePagesUrl(Integer.parseInt(key)));
                                httpget2_temp.addHeader("Authorization",
                                        "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
                                httpget2_temp.addHeader("Accept-Encoding", "gzip");
                                StatusLine magPagesJSONStatus;
                                // Execute the request
                                response2_temp = httpClient2.execute(httpget2_temp);
                                // Examine the response status
                                magPagesJSONStatus = response2_temp.getStatusLine();
                                if (magPagesJSONStatus.getStatusCode() == 200) {
                                    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                                    response2_temp.getEntity().writeTo(out2);
                                    out2.close();

                                    try {
                                        jsonMapTemp.put("response2", new JSONObject(out2.toString()));
                                        returnValue = parseOncePdf(jsonMapTemp);
                                    } catch (OutOfMemoryError o) {
                                        MY_DEBUG.print(o);
                                    }
                                } else {
                                    response2_temp.getEntity().getContent().close();
                                    MY_DEBUG.LOG("connection error", magPagesJSONStatus.getReasonPhrase());
                                }
                            } else {
                                Log.i("DEBUG", "map contains key, mag will not be downloaded " + magazinesInfoJSON.getJSONObject(key).getString("id"));
                            }
                        }
                    }
                    // passing array containing ids of WS magazines to remove magazines missing there from database
                    deleteMagazineRemovedInWS(magazinesIdList);
                    return returnValue;
                } else {
                    // The magazine list is keyed by id as a decimal string, so pdf_id 12 selects
                    // the entry with key 12.
                    String key = Long.toString(pdf_id);
                    MY_DEBUG.LOG(getClass(), "key: " + key);
                    jsonMapTemp = new JSONObject();
                    jsonMapTemp.put("response1", json.getJSONObject("response1").getJSONObject(key));

                    // PARSING PAGES HERE
                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                    postParameters.add(new BasicNameValuePair("phoneId", "1"));

                    // Produces phoneId=1, appended with an ampersand to the pages address for this
                    // single-magazine request.
                    String paramString = URLEncodedUtils.format(postParameters, "utf-8");

                    httpget2_temp = new HttpGet(GlobalConfig.getMagazinePagesUrl(Integer.parseInt(key)) + "&" + paramString);
                    MY_DEBUG.LOG(getClass(), "jsontemp: " + GlobalConfig.getMagazinePagesUrl(Integer.parseInt(key)) + "&" + paramString);
                    httpget2_temp.addHeader("Authorization",
                            "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
                    httpget2_temp.addHeader("Accept-Encoding", "gzip");
                    StatusLine magPagesJSONStatus;
                    // Execute the request
                    response2_temp = httpClient2.execute(httpget2_temp);
                    // Examine the response status
                    magPagesJSONStatus = response2_temp.getStatusLine();
                    if (magPagesJSONStatus.getStatusCode() == 200) {
                        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                        response2_temp.getEntity().writeTo(out2);
                        out2.close();

                        try {
                            jsonMapTemp.put("response2", new JSONObject(out2.toString()));
                            returnValue = getPdfPages(jsonMapTemp, pdf_id, kind);
                            if (returnValue) {
                                dbManager.waitForTurn();
                                Magazine magazine = dbManager.getPDFsDbAdapter().get(pdf_id);
                                // Clears only the INCOMPLETE bit of the stored status and keeps
                                // all other bits. The row is then written back with insert.
                                magazine.setStatus(magazine.getStatus() & ~PDFDBAdapter.INCOMPLETE);
                                dbManager.getPDFsDbAdapter().insert(magazine);
                                dbManager.closePDFsDbAdapter();
                            }

                        } catch (OutOfMemoryError o) {
                            MY_DEBUG.print(o);
                        } catch (Exception e) {
                            MY_DEBUG.print(e);
                        }
                    } else {
                        response2_temp.getEntity().getContent().close();
                        MY_DEBUG.LOG("connection error", magPagesJSONStatus.getReasonPhrase());
                    }
                }
                return returnValue;
            }
            response.getEntity().getContent().close();
            MY_DEBUG.LOG("connection error", magInfoJSONStatus.getReasonPhrase());

        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e) {
            MY_DEBUG.print(e);
        }
        // Reached after a non-200 magazine list or a network exception.
        state = ERROR;
        return false;
    }

    /**
     * Deleting magazines missing in WS
     *
     * @param magazinesIdList
     */
    private void deleteMagazineRemovedInWS(List<Integer> magazinesIdList) {
        // Same backward filtering as deleteCategoriesRemovedInWS, applied to the magazine rows.
        // Each remaining row is deleted by path in its own database turn.
        dbManager.waitForTurn();
        ArrayList<Category> magazines = dbManager.getPDFsDbAdapter().getPDFs(GlobalConfig.getBaseDirectory());
        dbManager.closeCategoriesDbAdapter();
        int size = magazines.size();
        for (int i = size - 1; i >= 0; i--) {
            Category category = magazines.get(i);
            for (Integer id : magazinesIdList) {
                if (category.getId() == id) {
                    magazines.remove(i);
                }
            }
        }
        PDFDBAdapter pdfDBAdapter = dbManager.getPDFsDbAdapter();
        for (Category category : magazines) {
            dbManager.waitForTurn();
            pdfDBAdapter.delete(category.getPath());
            dbManager.closeCategoriesDbAdapter();
        }
    }

    /**
     * always returns true
     */
    private boolean parseOncePdf(JSONObject pdfs) {
        // Of the top-level keys, only response1 triggers work, so each magazine object is
        // processed once. It always returns true, whatever the download or PDF open results.
        Iterator<?> iter = pdfs.keys();
        Log.d("DEBUG", "parseOncePDF");

        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.equals("response1")) {
                // get info about PDF to parse
                Magazine magazine = new Magazine(pdfs);
                String categoryCoverPath = "";
                Category parentCategory = magazine.getCategory();
                if (parentCategory == null || parentCategory.getPath() == null) {
                    // A magazine with no parent category, or one without a path, gets its cover
                    // path in the base directory itself. Otherwise the path is the cat folder with
                    // its category id, for example cat5.
                    categoryCoverPath = GlobalConfig.getBaseDirectory() + "/";
                } else {
                    categoryCoverPath = GlobalConfig.getBaseDirectory() + "/" + "cat" + magazine.getCategoryId();
                }
                if (!checkFile(magazine.getPath())) {
                    new File(magazine.getPath()).mkdir();
                }
                parseOncePDF(magazine, GlobalConfig.getMagazineContent(magazine.getId()), categoryCoverPath, "mag" + magazine.getId());

                // The document is opened and closed straight away; a failure to open is only
                // logged and does not change the result.
                Document doc = new Document();
                try {
                    MY_DEBUG.LOG("parsePdfs", "doc.open" + magazine.getPath());
                    doc.Open(magazine.getPath(), null);
                } catch (Exception e) {
                    MY_DEBUG.LOG(getClass(), "Error when opening file!");

                    e.printStackTrace();
                }

                MY_DEBUG.print("parsePDFs finished");
                doc.Close();
            }
        }
        return true;
    }

    /**
     * This is the method which prepares PDF Object, downloads its cover and saves it to the database.
     * The pdf itself is downloaded only when it is missing.
     *
     * @param magazine a magazine that is going to be saved in the DB and downloaded from server
     * @param url
     * @param path
     * @param name
     */
    private void parseOncePDF(Magazine magazine, String url, String path, String name) {
        // get dbManager to deal with database
        dbManager.waitForTurn();
        // Has three outcomes. A raised version number or a missing local PDF resets the magazine
        // to a NEW and INCOMPLETE entry with only its cover fetched. A changed record, per
        // shouldUpdate, updates the row and possibly its pages. Otherwise the row is left as it
        // is.
        PDFDBAdapter pdfsDBAdapter = dbManager.getPDFsDbAdapter();

        // A missing local PDF forces the reset branch even with an unchanged version, so the entry
        // is marked INCOMPLETE and later shows up in downloadMissingFiles.
        if (pdfsDBAdapter.shouldUpdateVN(magazine) || !checkFile(magazine.getPath())) {
            // close dbManager
            dbManager.closePDFsDbAdapter();
            // delete files if they exist. if there are not - no problem
            removePdf(magazine);
            // mark magazine as incomplete and new
            magazine.setStatus(magazine.getStatus() | PDFDBAdapter.INCOMPLETE);
            currentFile = magazine.getName();
            magazine.setStatus(magazine.getStatus() | PDFDBAdapter.NEW | PDFDBAdapter.INCOMPLETE);
            MY_DEBUG.LOG(getClass(), "pdf set url: " + url);
            // The PDF address is stored on the record. downloadMissingFiles later downloads from
            // it when the file is missing.
            magazine.setPdf(url);
            // function which downloading magazine's icon
            parseMagazineCover(magazine, GlobalConfig.getMagazineCover(magazine.getId()), path + "/thumbs", "mag" + magazine.getId());
            MY_DEBUG.LOG(getClass(), "pdf get url: " + magazine.getPdf());
            dbManager.waitForTurn();
            // insert PDF object with actual parameters we checked, that are: ..., pdf, thumbs, ...
            dbManager.getPDFsDbAdapter().insert(magazine);
            dbManager.closePDFsDbAdapter();
        } else {
            if (pdfsDBAdapter.shouldUpdate(magazine)) {
                dbManager.closePDFsDbAdapter();
                Log.d("DEBUG", "status: " + magazine.getStatus());
                dbManager.waitForTurn();
                pdfsDBAdapter = dbManager.getPDFsDbAdapter();
                Log.e("DEBUG", "status: " + pdfsDBAdapter.get(magazine.getId()).getStatus());
                // if magazine is incomplete change only update_at parameter
                if (pdfsDBAdapter.get(magazine.getId()).getStatus() == (magazine.getStatus() | PDFDBAdapter.NEW | PDFDBAdapter.INCOMPLETE)) {
                    magazine.setStatus(pdfsDBAdapter.get(magazine.getId()).getStatus());
                    pdfsDBAdapter.update(magazine);
                    Log.d("DEBUG", "update magazine: " + magazine.getStatus());
                }
                // normal magazine update
                else {
                    pdfsDBAdapter.close();
                    dbManager.closePDFsDbAdapter();
                    // function getting and updating pages from WS
                    getAndUpdateMagazinePages((int) magazine.getId(), magazine);
                    dbManager.waitForTurn();
                    pdfsDBAdapter = dbManager.getPDFsDbAdapter();
                    // Copying the stored status keeps local flags such as NEW and INCOMPLETE from
                    // being replaced by the values parsed from the server.
                    magazine.setStatus(pdfsDBAdapter.get(magazine.getId()).getStatus());
                    pdfsDBAdapter.update(magazine);
                    Log.d("DEBUG", "update magazine and pages: " + magazine.getStatus());
                }
                pdfsDBAdapter.close();
                dbManager.closePDFsDbAdapter();
            } else {
                if (dbManager.getPDFsDbAdapter().isDeleted(magazine) || new File(magazine.getPath()).exists()) {
                    dbManager.closePDFsDbAdapter();
                } else {
                    dbManager.closePDFsDbAdapter();

                    removePdf(magazine);
                    // download PDF
                    if (downloadFile(url, path, name, ".pdf")) {
                        // generating pdf thumbs
                        Log.e("DEBUG", " thumbs: " + ThumbnailsGalleryGenerator.generateThumbs(magazine.getPath(), context));
                    }
                }
            }
        }
    }

    public void generateNoteOnSD(String sFileName, String sBody) {
        // Creates the Notes folder on external storage if needed and overwrites the named file
        // with the text. I/O failures are only printed.
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean getPdfPages(JSONObject pdfs, long pdf_id, boolean kind) throws JSONException {
        MY_DEBUG.LOG(getClass(), "ALL pages: " + pdfs.toString());
        // Writes the full magazine-and-pages JSON to pages.txt in that Notes folder each time a
        // single magazine is downloaded.
        generateNoteOnSD("pages.txt", pdfs.toString());

        Iterator<?> iter = pdfs.keys();
        boolean status;
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Log.e("DEBUG", "pdfdownload pages LOOOOP!");
            // Only the response1 key does the work. parsePDF must succeed first; then the pages
            // are stored, thumbnails generated, and the ERROR bit set or cleared. It returns false
            // only when the PDF download fails.
            if (key.equals("response1")) {
                Magazine magazine = new Magazine(pdfs);
                String categoryCoverPath = "";
                Category parentCategory = magazine.getCategory();
                if (parentCategory.getPath() == null) {
                    categoryCoverPath = GlobalConfig.getBaseDirectory() + "/";
                } else {
                    categoryCoverPath = GlobalConfig.getBaseDirectory() + "/" + "cat" + magazine.getCategoryId();
                }
                status = parsePDF(magazine, GlobalConfig.getMagazineContent(magazine.getId()), categoryCoverPath, "mag" + magazine.getId(), kind);
                if (!status) {
                    return false;
                }

                Document doc = new Document();
                try {
                    MY_DEBUG.LOG("parsePdfs", "doc.open" + magazine.getPath());
                    doc.Open(magazine.getPath(), null);
                } catch (Exception e) {
                    MY_DEBUG.LOG(getClass(), "Error when opening file!");

                    e.printStackTrace();
                }
                // The plain text is fetched here, once per magazine, and passed in so parsePages
                // can attach each page's text.
                int pageAmount = parsePages(pdfs.getJSONObject("response2").toString(), magazine, getPlainText(magazine.getPlainText()));
                Log.d("DEBUG", "pageAmount " + pageAmount);
                Log.d("DEBUG", "doc.getPageCount() " + doc.GetPageCount());
                ThumbnailsGalleryGenerator.generateThumbs(magazine.getPath(), context);
                // marking pdf as error == has wrong number of pages
                if (pageAmount != doc.GetPageCount()) {
                    dbManager.waitForTurn();
                    dbManager.getPDFsDbAdapter().markPDF(magazine.getId(), magazine.getStatus() | PDFDBAdapter.ERROR);
                    dbManager.closePDFsDbAdapter();
                    Log.d("DEBUG", "pageAmount error");
                } else {
                    dbManager.waitForTurn();
                    dbManager.getPDFsDbAdapter().markPDF(magazine.getId(), magazine.getStatus() & ~PDFDBAdapter.ERROR);
                    dbManager.closePDFsDbAdapter();
                    Log.d("DEBUG", "pageAmount no error");
                }
                MY_DEBUG.print("parsePDFs finished");
                doc.Close();

            }
        }
        return true;
    }

    private void parseMagazineCover(Magazine magazine, String url, String path, String name) {
        // The download result is ignored, and the magazine argument is not used.
        downloadFile(url, path, name, ".png");
    }

    private boolean parseCategoryCover(Category category, String url, String path, String name) {
        // Returns true without downloading when the category has no path, or when shouldUpdateVN
        // is false and its folder exists. Otherwise it downloads the cover, marks the category
        // NEW, and inserts it.
        boolean coverDownloadResult = true;
        if (category.getPath() != null) {
            dbManager.waitForTurn();
            Log.d("DEBUG", "should update?: " + dbManager.getCategoriesDbAdapter().shouldUpdateVN(category));
            Log.d("DEBUG", "checkFile status: " + checkFile(category.getPath()));

            // checking if category should be updated, if it should not, we dont download its cover
            if (!dbManager.getCategoriesDbAdapter().shouldUpdateVN(category) && checkFile(category.getPath())) {
                // Its return value is ignored; this branch leaves the stored category unchanged.
                dbManager.getCategoriesDbAdapter().shouldUpdate(category);
            } else {

                // close dbManager
                dbManager.closeCategoriesDbAdapter();
                // download Category cover
                coverDownloadResult = downloadFile(url, path, name, ".png");

                // setting priority to category as new
                category.setState(category.getState() | PDFDBAdapter.NEW);
                dbManager.waitForTurn();
                dbManager.getCategoriesDbAdapter().insert(category);
            }
            // One close covers both branches: the first branch's turn from above, or the second
            // turn taken before the insert.
            dbManager.closeCategoriesDbAdapter();

        }
        Log.d("DEBUG", "parseCategoryCover() download file result: " + coverDownloadResult);
        return coverDownloadResult;
    }

    /*
     * downloads the magazine's pdf if needed and saves the magazine to the database
     * returns false when the pdf could not be downloaded
     */
    private boolean parsePDF(Magazine magazine, String url, String categoryPath, String magazinePath, boolean kind) {
        // Returns false only when a needed download fails. In that case nothing is inserted, and
        // getPdfPages stops for this magazine.
        dbManager.waitForTurn();
        PDFDBAdapter pdfsDBAdapter = dbManager.getPDFsDbAdapter();

        // checking if magazine should be updated, if it should not, we dont download it
        if (pdfsDBAdapter.shouldUpdateVN(magazine) || !checkFile(magazine.getPath()) || !kind) {
            // close dbManager
            dbManager.closePDFsDbAdapter();

            // delete old files of the magazine
            removePdf(magazine);
            currentFile = magazine.getName();
            // download PDF
            if (downloadFile(url, categoryPath, magazinePath, ".pdf")) {
                // magazine's priority set as new
                magazine.setStatus(magazine.getStatus() | PDFDBAdapter.NEW | PDFDBAdapter.INCOMPLETE);
                MY_DEBUG.LOG(getClass(), "pdf set url: " + url);
                magazine.setPdf(url);
                currentFile = magazine.getName();
                MY_DEBUG.LOG(getClass(), "pdf get url: " + magazine.getPdf());
                dbManager.waitForTurn();
                // insert magazine which was downloaded to database
                dbManager.getPDFsDbAdapter().insert(magazine);
                dbManager.closePDFsDbAdapter();
            } else {
                MY_DEBUG.LOG(getClass(), "PDF NOT DOWNLOADED, FAIL");
                return false;
            }
        } else {
            // checking if magazine was deleted or its file is missing
            if (dbManager.getPDFsDbAdapter().isDeleted(magazine) || new File(magazine.getPath()).exists()) {
                dbManager.closePDFsDbAdapter();
            } else {
                dbManager.closePDFsDbAdapter();
                removePdf(magazine);
                // download PDF
                if (downloadFile(url, categoryPath, magazinePath, ".pdf")) {
                    ThumbnailsGalleryGenerator.generateThumbs(magazine.getPath(), context);
                }
            }
        }
        return true;
    }

    /**
     * parse data get from http get with json and prepare it for downloading
     * and media, returns the number of parsed pages
     */

    private int parsePages(String jsonMap, Magazine magazine, JSONObject plainTextJSON) {
        // Clears the magazine's stored pages first, then inserts each page again. It returns the
        // count of pages processed without a JSON error, so a page that fails partway is neither
        // stored nor counted.
        int progress = 0;
        dbManager.waitForTurn();
        dbManager.getPagesDbAdapter().clearPages(magazine.getId());
        dbManager.closePageDbAdapter();
        Iterator<?> iter;
        JSONObject json;
        try {

            // A malformed response or missing Pages object sets ERROR and returns 0, leaving the
            // magazine with no pages after the clear above.
            json = new JSONObject(jsonMap);
            Log.d("DEBUG", "json parsePages " + json.toString());
            json = json.getJSONObject("Pages");
            iter = json.keys();
            Iterator<?> plainTextJSONIter = plainTextJSON.keys();
        } catch (JSONException e) {
            MY_DEBUG.print(e);
            e.printStackTrace();
            state = ERROR;
            return progress;
        }

        JSONObject tmpJSONObject;
        while (iter.hasNext()) {
            String key1 = (String) iter.next();
            int keyTemp = Integer.parseInt(key1);
            // increasing base key by 1 to match the keys of the plain text pages
            keyTemp++;
            String keyTempString = keyTemp + "";
            try {
                // This lookup only decides which log line to write. The real lookup below throws
                // for a missing key, which skips the page without counting it.
                plainTextJSON.getString(keyTempString);
                Log.d("DEBUG", "trying to get key: " + keyTempString + " base key is: " + key1);
            } catch (JSONException e) {
                Log.e("DEBUG", "key that crushes: " + keyTempString + " base key is: " + key1);
            }

            try {
                tmpJSONObject = json.getJSONObject(key1);
                // getting page from plain text JSON
                tmpJSONObject.put("plain_text", plainTextJSON.getString(keyTempString));
                Log.v("DEBUG", "page key: " + key1 + " keyTempString: " + keyTempString + " ");
                PageInfo page = new PageInfo(tmpJSONObject, magazine);
                // Each failed button download nulls that button on the page, so the stored page
                // never points to a missing image. An exception, such as a missing VideoButton
                // object, skips the remaining buttons, but the page itself is still processed.
                if (!doNotProcessFile) {
                    try {
                        boolean success = getLayerButton(tmpJSONObject.getJSONObject("InternalLinkButton")
                                .getString("file"), page.getInternal_button(), magazine.getDataPath() + "/gallery/"
                                + page.getId());
                        if (!success) {
                            page.setInternal_button(null);
                        }

                        success = getLayerButton(tmpJSONObject.getJSONObject("ExternalLinkButton")
                                .getString("file"), page.getExternal_button(), magazine.getDataPath() + "/gallery/"
                                + page.getId());
                        if (!success) {
                            page.setExternal_button(null);
                        }

                        success = getLayerButton(tmpJSONObject.getJSONObject("GalleryButton").getString("file"),
                                page.getGallery_button(), magazine.getDataPath() + "/gallery/" + page.getId());
                        if (!success) {
                            page.setGallery_button(null);
                        }

                        success = getLayerButton(tmpJSONObject.getJSONObject("VideoButton").getString("file"),
                                page.getVideo_button(), magazine.getDataPath() + "/gallery/" + page.getId());
                        if (!success) {
                            page.setVideo_button(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doNotProcessFile = false;
                }
                // if page is disabled do not put any data
                dbManager.waitForTurn();
                // Only when isGoneOff returns true is the page inserted and its elements walked.
                // Otherwise the page is skipped, yet it is still counted in progress.
                if (!dbManager.getPagesDbAdapter().isGoneOff(page)) {
                    dbManager.closePageDbAdapter();
                } else {
                    dbManager.getPagesDbAdapter().insert(page);
                    dbManager.closePageDbAdapter();

                    JSONObject elements = tmpJSONObject.getJSONObject("Elements");
                    Iterator<?> iter2 = elements.keys();
                    while (iter2.hasNext()) {
                        String key2 = (String) iter2.next();
                        Layer layer;
                        try {
                            JSONObject layerJSONObject = elements.getJSONObject(key2);
                            layer = new Layer(layerJSONObject);
                            // FILM downloads an mp4 named after the layer id into the data path.
                            // Both link types store a Resource without any download. GALLERY
                            // inserts the layer and downloads each image. Other types are ignored.
                            switch (layer.getType()) {
                                // video
                                case ObjectsDBAdapter.FILM:

                                    String path = magazine.getDataPath();
                                    String name = "" + layer.getId();
                                    String url = GlobalConfig.getServerUrl() + layerJSONObject.getString("file");
                                    if (!layerJSONObject.getString("file").equals("null")) {
                                        boolean fileDownloaded = downloadFile(url, path, name, ".mp4");
                                        if (fileDownloaded) {

                                            Resource res = new Resource();
                                            res.setServerId(layerJSONObject.getString("id"));
                                            res.setName(layerJSONObject.getString("name"));
                                            res.setExtras(String.valueOf(layer.getId()));
                                            res.setUrl(url);
                                            res.setValue(path + "/" + name + ".mp4");
                                            res.setType(layer.getType());
                                            layer.setRes(res);
                                            dbManager.waitForTurn();
                                            // Video layers are stored only when the download
                                            // succeeded and insertIfGoneOff accepted the layer.
                                            if (!dbManager.getShapesDbAdapter().insertIfGoneOff(layer)) {
                                                dbManager.closeShapesDbAdapter();
                                                continue;
                                            }
                                            dbManager.closeShapesDbAdapter();
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }
                                    break;

                                // link to another page
                                case ObjectsDBAdapter.INTERNAL_LINK: {
                                    Resource res = new Resource();
                                    res.setName(layerJSONObject.getString("name"));
                                    res.setExtras(String.valueOf(page.getId()));
                                    res.setServerId(layerJSONObject.getString("id"));
                                    // An internal link stores the target page id as the resource
                                    // value, with the current page id in extras.
                                    res.setValue(layerJSONObject.getString("linked_page_id"));
                                    res.setType(layer.getType());
                                    layer.setRes(res);
                                    dbManager.waitForTurn();
                                    dbManager.getShapesDbAdapter().insertIfGoneOff(layer);
                                    dbManager.closeShapesDbAdapter();
                                    continue;
                                }
                                // external link
                                case ObjectsDBAdapter.EXTERNAL_LINK: {
                                    Resource res = new Resource();
                                    res.setServerId(layerJSONObject.getString("id"));
                                    res.setName(layerJSONObject.getString("name"));
                                    res.setExtras(String.valueOf(page.getId()));
                                    res.setUrl(layerJSONObject.getString("url"));
                                    res.setType(layer.getType());
                                    layer.setRes(res);
                                    dbManager.waitForTurn();
                                    dbManager.getShapesDbAdapter().insertIfGoneOff(layer);
                                    dbManager.closeShapesDbAdapter();
                                    continue;
                                }
                                // image gallery
                                case ObjectsDBAdapter.GALLERY: {
                                    dbManager.waitForTurn();
                                    // If insertIfGoneOff refuses the gallery layer, none of its
                                    // images are downloaded.
                                    if (!dbManager.getShapesDbAdapter().insertIfGoneOff(layer)) {
                                        dbManager.closeShapesDbAdapter();
                                        continue;
                                    }

                                    dbManager.closeShapesDbAdapter();
                                    JSONObject objects = layerJSONObject.getJSONObject("Images");
                                    MY_DEBUG.LOG(getClass(), "objects: " + objects.toString());
                                    Iterator<?> iter3 = objects.keys();

                                    while (iter3.hasNext()) {
                                        String key3 = (String) iter3.next();
                                        try {
                                            JSONObject object = objects.getJSONObject(key3);

                                            path = magazine.getDataPath() + "/" + layer.getId();
                                            // The file name joins the image id with the current
                                            // time in milliseconds, so image 7 at time 1234
                                            // becomes 71234. Repeated syncs therefore write new
                                            // files rather than replacing old ones.
                                            name = "" + object.getString("id") + System.currentTimeMillis();
                                            url = GlobalConfig.getServerUrl() + object.getString("file");
                                            // AND LOAD OBJECT THEMSELF
                                            if (!object.getString("file").equals("null")) {
                                                boolean fileDownloaded = downloadFile(url, path, name, ".png");

                                                if (fileDownloaded) {

                                                    Resource res = new Resource();
                                                    res.setServerId(object.getString("id"));
                                                    res.setName(name);
                                                    res.setExtras(String.valueOf(layer.getId()));
                                                    res.setUrl(url);
                                                    res.setValue(path + "/" + name + ".png");
                                                    res.setType(layer.getType());
                                                    // position keeps the gallery order given by the
                                                    // service for each stored image.
                                                    res.setPosition(object.getInt("position"));
                                                    dbManager.waitForTurn();
                                                    ObjectsDBAdapter db = dbManager.getObjectsDbAdapter();
                                                    db.insert(res);
                                                    dbManager.closeObjectsDbAdapter();

                                                }
                                            }
                                        } catch (JSONException e) {
                                            MY_DEBUG.print(e);
                                        }
                                    }
                                }
                                // The GALLERY case falls through to here, which only continues the
                                // element loop.
                                default:
                                    continue;
                            }
                        } catch (JSONException e) {
                            MY_DEBUG.print(e);
                            continue;
                        }
                    }
                }
                // Counted for every page that got this far without a JSON exception, whether or
                // not it was inserted.
                progress++;
            } catch (JSONException e) {
                MY_DEBUG.print(e);
            }
        }
        return progress;
    }

    private boolean getLayerButton(String downloadUrl, Resource resource, String path) {
        // Fails fast when the page has no button resource or the file field is missing or null. On
        // a successful download, the resource gets the local png path and is inserted into the
        // objects table.
        if (resource == null || downloadUrl == null || "null".equalsIgnoreCase(downloadUrl))
            return false;
        String url = GlobalConfig.getServerUrl() + downloadUrl;
        // The file is named after the resource's extras value, giving a file such as that value
        // plus png in the page's gallery folder.
        boolean fileDownloaded = downloadFile(url, path, resource.getExtras(), ".png");
        if (!fileDownloaded) {
            return false;
        }
        resource.setValue(path + "/" + resource.getExtras() + ".png");
        dbManager.waitForTurn();
        dbManager.getObjectsDbAdapter().insert(resource);
        dbManager.closeObjectsDbAdapter();
        return true;
    }

    private boolean downloadFile(String downloadUrl, String path, String name, String type) {
        // Returns true only after a response with more than 25 bytes, or an unknown length (-1),
        // has been streamed to a temporary file, renamed into place, and recorded as a Resource.
        // Bodies of 0 to 25 bytes return false without writing anything.
        state = OK;
        Log.d("DEBUG", "pre try");
        try {
            Log.d("DEBUG", "inside try");
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = null;
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            // Only the connect timeout is set, to 5000 ms; reading the body has no timeout here.
            connection.setConnectTimeout(5000);
            connection.setDoOutput(false);
            Log.d("DEBUG", "connection.connect();");
            connection.connect();
            int fileLength = connection.getContentLength();
            Log.e("DEBUG", "file size in bytes: " + fileLength);
            Log.d("DEBUG", "download file length: " + fileLength + " download URL " + downloadUrl);
            // responses with too short content are not treated as files
            if (fileLength > 25 || fileLength < 0) {
                Log.d("DEBUG", "download file contentType is text/html");
                File dirs = new File(path);
                if (!dirs.exists()) dirs.mkdirs();
                File output = new File(dirs, name + type);
                File tempFile;
                // Writing to a file ending in -tmp leaves any previous complete file untouched
                // until the rename below.
                tempFile = new File(dirs, name + "-tmp" + type);
                OutputStream output2 = null;
                InputStream input;
                try {
                    output2 = new BufferedOutputStream(new FileOutputStream(tempFile));
                    input = new BufferedInputStream(connection.getInputStream());
                    byte buffer[] = new byte[16384];

                    long total = 0;

                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        Log.e("DEBUG", "pdf: download file LOOOOP!");
                        // Only the single-PDF task is checked. On cancel, the partial temporary
                        // file is flushed and left on disk, and the method returns false.
                        if (downloadPdfTask != null) {
                            if (downloadPdfTask.isCancelled()) {
                                Log.e("DEBUG", "pdfdownload cancelled so break the loop!");
                                output2.flush();
                                output2.close();
                                return false;
                            }
                        }
                        total += count;

                        // With a known length, progressCounter stays at 50 and the value reported
                        // is half the percentage. For example, 500,000 of 1,000,000 bytes reports
                        // 25. With an unknown length, each chunk reports progressCounter and then
                        // increments it; 60 such chunks from 0 push it to 60, after which later
                        // known-length files also report incrementing counts.
                        if (fileLength > 0 && progressCounter <= 50) {
                            notifyState(state, (int) (total * 100 / fileLength) / 2, context.getResources().getString(R.string.downloading_text));
                            progressCounter = 50;
                            Log.d("DEBUG", "FirstElement download " + ((total * 100) / fileLength) / 2 + ", " + fileLength + " " + currentFile);

                        } else {
                            notifyState(state, progressCounter++, context.getResources().getString(R.string.downloading_text));
                            Log.d("DEBUG", "Rest download " + (progressCounter) + ", " + fileLength + " " + currentFile);
                        }

                        output2.write(buffer, 0, count);
                    }
                    MY_DEBUG.LOG("Sciaganie", "Fish" + type);
                    output2.flush();
                    output2.close();
                    input.close();
                } catch (FileNotFoundException e) {
                    // A FileNotFoundException opening the stream only sets doNotProcessFile. The
                    // method still continues to the rename and the Resource insert, and returns
                    // true.
                    doNotProcessFile = true;
                    Log.i("DEBUG", "File not found exception! " + downloadUrl);
                }
                // renameTo replaces the previous complete file with the new download. Its result
                // is not checked.
                tempFile.renameTo(output);
                // resource types: 3 - png, 4 - mp4, 2 - pdf, 1 - no extension, 0 - other
                int resType;
                if (type.equals(".png")) {
                    resType = 3;
                } else if (type.equals(".mp4")) {
                    resType = 4;
                } else if (type.equals(".pdf")) {
                    resType = 2;
                } else if (type.equals("")) {
                    resType = 1;
                } else {
                    resType = 0;
                }
                try {
                    // Every saved file gets a Resource row with the download URL and final path. A
                    // failed insert is only logged and does not change the result.
                    Resource resource = new Resource(0, name, "", downloadUrl, output.getPath(), type, resType, 0);
                    dbManager.waitForTurn();
                    ObjectsDBAdapter db = dbManager.getObjectsDbAdapter();
                    resource.setId(db.insert(resource));
                    dbManager.closeObjectsDbAdapter();
                } catch (Exception sqLiteException) {
                    Log.i("DEBUG", "SQLiteException could not open the database! " + downloadUrl);
                }
                connection.disconnect();
                return true;
            }
        } catch (MalformedURLException e) {
            if (MY_DEBUG.isDebugMode())
                Log.i("DEBUG", "MalformedURLException, could not download " + downloadUrl + " to " + path);
            e.printStackTrace();
        } catch (IOException e) {
            if (MY_DEBUG.isDebugMode())
                Log.i("DEBUG", "IOException could not download " + downloadUrl + " to " + path);
            e.printStackTrace();
        }
        // Reached on a malformed URL, an I/O failure, or a response of 25 bytes or fewer.
        isTheFirstElement = false;
        Log.i("DEBUG", "download failed returning false");
        return false;
    }

    private boolean downloadMissingFile(String downloadUrl, String path, String name, int resType) {
        // Works like downloadFile but without progress reports or cancellation checks. The suffix
        // comes from resType using the same mapping downloadFile uses: 2 is pdf, 3 is png, 4 is
        // mp4, and anything else gets no suffix.
        try {
            String suf = "";
            switch (resType) {
                case 0:
                    suf = "";
                    break;
                case 1:
                    suf = "";
                    break;
                case 2:
                    suf = ".pdf";
                    break;
                case 3:
                    suf = ".png";
                    break;
                case 4:
                    suf = ".mp4";
                    break;
                default:
                    suf = "";
                    break;
            }
            URL url = new URL(downloadUrl);
            MY_DEBUG.print(downloadUrl);
            URLConnection connection = url.openConnection();
            if (url.getProtocol().toLowerCase().equals("https")) {

                // For https addresses, it reinstalls the bundled-certificate socket factory as the
                // HttpsURLConnection default before connecting.
                trustSingleHost();
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

                connection = httpsConn;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
            connection.setDoOutput(false);
            connection.connect();
            int fileLength = connection.getContentLength();
            MY_DEBUG.LOG(getClass(), "download file length: " + fileLength);
            // any content type is saved, only a too short response is not treated as the file
            if (connection.getContentType() != null) {
                if (fileLength <= 25 && fileLength >= 0) {
                    MY_DEBUG.LOG("downloadFile", "download failed returning false");
                    return false;
                }
                MY_DEBUG.LOG(getClass(), "download file contentType is " + connection.getContentType());
                File dirs = new File(path);
                if (!dirs.exists())
                    dirs.mkdirs();
                File output = new File(dirs, name + suf);
                File tempFile = new File(dirs, name + "-tmp" + suf);
                // Downloads into the -tmp file with a 1 KB buffer, then renames it over the final
                // name and records a Resource row.
                OutputStream output2 = new BufferedOutputStream(new FileOutputStream(tempFile));
                InputStream input = new BufferedInputStream(connection.getInputStream());
                byte buffer[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    output2.write(buffer, 0, count);
                }
                output2.flush();
                output2.close();
                input.close();
                tempFile.renameTo(output);
                Resource resource = new Resource(0, name, "", downloadUrl, output.getPath(), suf, resType, 0);
                dbManager.waitForTurn();
                ObjectsDBAdapter db = dbManager.getObjectsDbAdapter();
                resource.setId(db.insert(resource));
                dbManager.closeObjectsDbAdapter();
                return true;
            }
        } catch (MalformedURLException e) {
            if (MY_DEBUG.isDebugMode())
                MY_DEBUG.LOG(TAG, "could not download " + downloadUrl + " to " + path);

        } catch (IOException e) {
            if (MY_DEBUG.isDebugMode())
                MY_DEBUG.LOG(TAG, "could not download " + downloadUrl + " to " + path);
        }

        // Reached on a missing content type, a malformed URL, or any I/O failure, including
        // FileNotFoundException.
        MY_DEBUG.LOG("downloadFile", "download failed returning false");
        return false;
    }

    private boolean removePdf(Magazine magazine) {
        // Deletes the PDF, the cover png and the data path. File.delete removes a directory only
        // when it is empty, so a data folder that still holds files stays. It always returns true.
        String path1 = magazine.getPath();
        String path2 = magazine.getThumbsPath() + ".png";
        String path3 = magazine.getDataPath();
        removeFile(path1);
        removeFile(path2);
        removeFile(path3);
        return true;
    }

    private boolean removeFile(String path) {
        // Returns false both when the file is absent and when deletion fails.
        File fe = new File(path);
        if (fe.exists()) {
            return fe.delete();
        }
        return false;
    }

    private boolean checkFile(String path) {
        Log.d("DEBUG", "pdf checkFile " + new File(path).exists());
        return new File(path).exists();
    }

    /**
     * Runs the update check. It sends the statistics, reads the config, and then decides whether
     * anything on the server is new, changed or removed. If so, it offers a DOWNLOAD through
     * UPDATE_CHECK, or asks for login when required.
     */
    private class GetConfigTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            Log.d("DEBUG", "DownloaderService.switchCase: GET_CONFIG");

            // Statistics are sent first, whatever the config result.
            sendLogs();
            // run get config to set some flags
            if (getConfig()) {
                state = OK;

                // Evaluated before the condition so that it always runs and rebuilds
                // categoriesToUpdate. The remaining checks short-circuit: once one returns true,
                // the later ones are not called.
                boolean checkForMagazineAndCategoriesUpdatesState = checkForMagazineAndCategoriesUpdates();
                Log.d("DEBUG", "checkForMagazineAndCategoriesUpdates state: " + checkForMagazineAndCategoriesUpdatesState);
                // For example, with an unchanged config but a new magazine,
                // checkForDeletedCategoriesInWS and checkForDeletedMagazinesInWS are skipped.
                if (checkForConfigUpdates() || checkForMagazineAndCategoriesUpdatesState || checkForDeletedCategoriesInWS() || checkForDeletedMagazinesInWS()) {
                    Log.d("DEBUG", "wall check for config updates");
                    // needsLogin is non-null only if a CHECK_FILES request ran earlier on this
                    // instance; otherwise no login check is made here.
                    if (needsLogin != null && needsLogin) {
                        notifyNeedsLogin(DOWNLOAD);
                        return false;
                    }
                    result = true;
                    Log.d("DEBUG", "wall check for config download");
                } else {
                    result = false;
                }

            } else {
                result = false;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            Log.d("DEBUG", "Getconfig state - cancelled!!!!!");
            // Sends a sticky DOWNLOAD_CANCELED broadcast and the FINISHED reset, so waiting
            // screens leave their progress state.
            context.sendStickyBroadcast(new Intent(DOWNLOAD_CANCELED));
            notifyStateReset(pdfId, false);
            position = -1;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("DEBUG", "getConfigTask().onPostExecute result: " + result);
            // Only a positive result announces the update. The FINISHED reset is sent either way.
            if (result) {
                notifyUpdatesAvailable(context.getString(R.string.update_available_title),
                        context.getString(R.string.update_available), DOWNLOAD);
            }

            notifyStateReset(pdfId, false);
            position = -1;
            super.onPostExecute(result);
        }
    }

    private boolean checkForDeletedCategoriesInWS() {
        // Returns true when any local category id is missing from the service's category list. A
        // non-200 status, a network failure or bad JSON yields false.
        boolean deletedCategory = false;
        JSONObject jsonCategories;
        HttpGet httpget3;
        HttpResponse response3 = null;

        httpget3 = new HttpGet(GlobalConfig.getCategoryUrl());
        httpget3.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
        httpget3.addHeader("Accept-Encoding", "gzip");
        HttpClient httpclient3 = getNewHttpClient();
        try {
            response3 = httpclient3.execute(httpget3);
            StatusLine js2 = response3.getStatusLine();
            if (js2.getStatusCode() == 200) {

                ByteArrayOutputStream out3 = new ByteArrayOutputStream();
                response3.getEntity().writeTo(out3);
                out3.close();

                List<Integer> categoriesIdList = new ArrayList<Integer>();
                try {
                    jsonCategories = new JSONObject(out3.toString());
                    Iterator<?> iter = jsonCategories.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        categoriesIdList.add(Integer.parseInt(key));
                    }
                    deletedCategory = checkIfCategoriesRemovedInWS(categoriesIdList);
                } catch (JSONException e) {
                    MY_DEBUG.print(e);
                } catch (OutOfMemoryError o) {
                    MY_DEBUG.print(o);
                }
            } else {
                response3.getEntity().getContent().close();
                MY_DEBUG.LOG("connection error", js2.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e2) {
            MY_DEBUG.print(e2);
        }

        return deletedCategory;
    }

    private boolean checkIfCategoriesRemovedInWS(List<Integer> categoriesIdList) {
        // Filters out every local category whose id appears in the service list; anything left was
        // removed on the server. For example, local ids 1, 2 and 3 against service ids 1 and 3
        // leave 2, so the result is true.
        dbManager.waitForTurn();
        ArrayList<Category> categories = dbManager.getCategoriesDbAdapter().getCategories(GlobalConfig.getBaseDirectory());
        dbManager.closeCategoriesDbAdapter();
        dbManager.close();
        int size = categories.size();
        for (int i = size - 1; i >= 0; i--) {
            Category category = categories.get(i);
            for (Integer id : categoriesIdList) {
                if (category.getId() == id) {
                    categories.remove(i);
                }
            }
        }
        return categories.size() > 0;
    }

    private boolean checkForDeletedMagazinesInWS() {
        // Same check for magazines. Failures set state to ERROR and return false.
        boolean deleted = false;
        JSONObject jsonMagazines;
        HttpGet httpget1;
        HttpResponse response1 = null;
        HttpClient httpclient1 = getNewHttpClient();
        httpget1 = new HttpGet(GlobalConfig.getMagazineUrl());
        httpget1.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
        httpget1.addHeader("Accept-Encoding", "gzip");
        try {
            response1 = httpclient1.execute(httpget1);
            StatusLine js2 = response1.getStatusLine();
            if (js2.getStatusCode() == 200) {

                ByteArrayOutputStream out1 = new ByteArrayOutputStream();
                response1.getEntity().writeTo(out1);
                out1.close();

                List<Integer> magazinesIdList = new ArrayList<Integer>();
                try {
                    jsonMagazines = new JSONObject(out1.toString());
                    Iterator<?> iter = jsonMagazines.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        magazinesIdList.add(Integer.parseInt(key));
                    }
                    deleted = checkIfMagazinesRemovedInWS(magazinesIdList);
                    return deleted;
                } catch (JSONException e) {
                    MY_DEBUG.print(e);
                }
            } else {
                response1.getEntity().getContent().close();
                MY_DEBUG.LOG("connection error", js2.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            MY_DEBUG.print(e);
        } catch (IOException e2) {
            MY_DEBUG.print(e2);
        }

        state = ERROR;
        return deleted;
    }

    private boolean checkIfMagazinesRemovedInWS(List<Integer> magazinesIdList) {
        // Same backward filtering as checkIfCategoriesRemovedInWS, applied to the magazine rows
        // from the PDFs table.
        dbManager.waitForTurn();
        ArrayList<Category> magazines = dbManager.getPDFsDbAdapter().getPDFs(GlobalConfig.getBaseDirectory());
        dbManager.closeCategoriesDbAdapter();
        dbManager.close();
        int size = magazines.size();
        for (int i = size - 1; i >= 0; i--) {
            Category magazine = magazines.get(i);
            for (Integer id : magazinesIdList) {
                if (magazine.getId() == id) {
                    magazines.remove(i);
                }
            }
        }
        return magazines.size() > 0;
    }

    /**
     * Performs the full sync. It exports the database, fetches the wallpapers when the config is
     * newer, fetches the categories if enabled, then all magazines. On success it records the
     * update time and chains a FIX_FILES request; on cancel it re-imports the exported database.
     */
    class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            Log.d("DEBUG", "DownloaderService.switchCase: DOWNLOAD");
            boolean cat = false;

            // EXPORTING DATABASE
            dbManager.exportDB();

            // categories download
            MY_DEBUG.LOG(getClass(), "download some stuff");
            // An empty sticky STATUS_UPDATE is sent at the start, before any progress values.
            context.sendStickyBroadcast(new Intent(STATUS_UPDATE));
            try {
                Log.d("DEBUG", "DownloaderService.switchCase: DOWNLOAD try/catch");
                if (checkForConfigUpdates()) {
                    getAppWallpaper();
                    getAppWallpaperHorizontal();
                }

                SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
                // The load categories preference is written by parseConfig and defaults to true
                // when never set.
                cat = settings.getBoolean("load categories", true);
                if (cat) {
                    result = getCategories();
                }
                // do MAGAZINES download
                downloadKind = true;
                MY_DEBUG.LOG(getClass(), "download mag!");
                // The getPDFs result alone decides the final state and result; the getCategories
                // result is overwritten. If getPDFs throws JSONException, the getCategories result
                // is what gets returned.
                if (getPDFs(downloadKind, pdfId)) {
                    state = FINISHED;
                    result = true;
                } else {
                    state = ERROR;
                    result = false;
                }
                MY_DEBUG.LOG(getClass(), "download state " + state);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(Integer... values) {
            Log.d("DEBUG", "Progress Update: " + values[0].toString());
            super.onProgressUpdate(values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d("DEBUG", "Download state - cancelled!!!!!");
            // Re-imports the copy exported at the start of doInBackground, then unlocks the
            // database, so a cancelled sync does not leave partial changes.
            dbManager.waitForTurn();
            dbManager.importDB();
            dbManager.unlockDatabase();
            context.sendStickyBroadcast(new Intent(DOWNLOAD_CANCELED));
            notifyStateReset(pdfId, false);
            position = -1;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Log.d("DEBUG", "DownloadTask().onPostExecute result: " + result);
                state = FINISHED;
                // The last-update time is stored in seconds. checkForConfigUpdates later compares
                // server dates against it.
                GlobalConfig.setLastUpdate(System.currentTimeMillis() / 1000, context);
                context.sendStickyBroadcast(new Intent(FINISHED_DOWNLOAD));
                // The StartDownload component is never started. processDownloadRequest reads only
                // the TYPE and pdf_id extras from this intent.
                Intent check = new Intent(context, StartDownload.class);
                check.putExtra(TYPE, FIX_FILES);
                check.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                processDownloadRequest(check, context);
            }
            notifyStateReset(pdfId, false);
            position = -1;
            super.onPostExecute(result);
        }
    }

    /**
     * Restores state. It reads the config, then removes the rows marked deleted and clears the
     * deleted-items table. After that it starts a full DOWNLOAD, with isRestoringState set so
     * nothing is skipped as deleted.
     */
    private class RestoreStateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            isRestoringState = true;
            boolean result;
            Log.d("DEBUG", "DownloaderService.switchCase: RESTORE_STATE");
            if (!getConfig()) {
                result = false;

            } else {
                result = true;

                // A single turn covers the PDFs, categories and deleted-items adapters used in
                // sequence below.
                dbManager.waitForTurn();
                dbManager.getPDFsDbAdapter().removeDeleted();
                dbManager.closePDFsDbAdapter(false);
                dbManager.getCategoriesDbAdapter().removeDeleted();
                dbManager.closeCategoriesDbAdapter();

                // Removing all deleted items information from table
                dbManager.getDeletedItemsDBAdapter().removeAll();
                dbManager.closeDeletedItemsDbAdapter();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed config read ends the restore without starting any download.
            if (result == true) {
                Intent check = new Intent(context, StartDownload.class);
                check.putExtra(TYPE, DOWNLOAD);
                check.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                processDownloadRequest(check, context);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Regenerates thumbnails for everything under the base directory. It then ends the database
     * thread and sends the FINISHED reset; it is the last step of the download chain.
     */
    private class FixFilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("DEBUG", "DownloaderService.switchCase: FIX_FILES");
            ThumbnailsGalleryGenerator.generateThumbs(new File(GlobalConfig.getBaseDirectory()), context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dbManager.waitForTurn();
            // The database thread is ended here; the next request calls startThread again.
            dbManager.endThread();
            dbManager.close();
            notifyStateReset(pdfId, false);
            position = -1;
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads one magazine (pdfId) in single mode, and its read loop can be stopped through
     * cancelPDFDownloadTask. It reports pdfDownloadingFinished true when it ends without being
     * cancelled.
     */
    public class DownloadPdfTask extends AsyncTask<Void, Void, Void> {
        long start = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Resets the shared counter so this download's progress starts from the proportional
            // branch in downloadFile.
            progressCounter = 0;
            start = System.currentTimeMillis();
            Log.d("DEBUG", "DownloaderService.switchCase: DOWNLOAD_PDF");
            // The list position comes from the request's intent and is echoed in every broadcast
            // until the task ends.
            position = intent.getIntExtra(POSITION, -1);

            try {

                downloadKind = false;
                // The boolean result is ignored. Failures show only in state, which the final
                // notifyState below reports.
                getPDFs(downloadKind, pdfId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyState(state, 100, context.getResources().getString(R.string.downloading_text));
            // The update time is stored in seconds, as in DownloadTask, even when the download
            // failed.
            GlobalConfig.setLastUpdate(System.currentTimeMillis() / 1000, context);
            return null;
        }

        @Override
        protected void onCancelled() {
            Log.d("DEBUG", "Download PDF state - cancelled!!!!!");
            context.sendStickyBroadcast(new Intent(DOWNLOAD_CANCELED));
            // no pdfId: the screens open the reader on FINISHED for a real pdfId, and this one is incomplete
            notifyStateReset(0, false);
            position = -1;
            // later downloads check this task, so a cancelled one must not stop them too
            downloadPdfTask = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            MY_DEBUG.LOG("DEBUG", "downloadTime: " + (System.currentTimeMillis() - start) / 1000);
            dbManager.waitForTurn();
            dbManager.endThread();
            dbManager.close();
            // Passes true whatever getPDFs returned, as long as the task was not cancelled.
            notifyStateReset(pdfId, true);
            position = -1;
            super.onPostExecute(result);
        }
    }

    /**
     * @class DownloadImpressumFileTask
     * This task sends the logs, gets the config and downloads the
     * pdf with terms and conditions.
     */
    private class DownloadImpressumFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("DEBUG", "DownloadImpressumFileTask");
            // Statistics are sent first, then the config is read so that the stored terms path and
            // its updated flag are current.
            sendLogs();
            // run get config to set some flags
            boolean result;
            if (getConfig()) {
                state = OK;
                Log.d("DEBUG", "getConfig() true");
                result = true;
            } else {
                Log.d("DEBUG", "getConfig() false");

                result = false;
            }

            // The terms PDF is attempted only after a successful config read.
            if (result) {
                downloadImpressumFile();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            notifyStateReset(pdfId, false);
            position = -1;

            super.onPostExecute(result);
        }
    }


    /**
     * This method is used to download Impressum file on the first run or when it was updated
     *
     * @return true when the file was downloaded, and false otherwise
     */
    private boolean downloadImpressumFile() {
        // Downloads when this is the first run or when parseConfig saw a new path. The file is
        // saved as condition_terms.pdf in the base directory. A success clears the first-run flag;
        // IS_IMPRESSUM_UPDATED is left for the next parseConfig to recompute.
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
        boolean firstRun = settings.getBoolean("firstrunImpressum", true);
        Log.d("DEBUG", "is this first run? " + firstRun);
        boolean isImpressumUpdated = settings.getBoolean(IS_IMPRESSUM_UPDATED, false);
        Log.d("DEBUG", "is impressum updated? " + isImpressumUpdated);

        if (firstRun || isImpressumUpdated) {
            String coverDownloadResult = settings.getString(CONDITION_TERMS, "null");
            Log.d("DEBUG", "Condition terms URL: " + coverDownloadResult);
            // A stored value of null, the default, skips the download and leaves the first-run
            // flag set, so the next request tries again.
            if (coverDownloadResult != null && !"null".equalsIgnoreCase(coverDownloadResult)
                    && downloadFile(GlobalConfig.getServerUrl() + coverDownloadResult, GlobalConfig.getBaseDirectory() + "/", CONDITION_TERMS, ".pdf")) {
                Log.d("DEBUG", "condition terms successfully downloaded!");
                settings.edit().putBoolean("firstrunImpressum", false).commit();
                result = true;
            } else {
                Log.d("DEBUG", "condition terms download failed!");
            }
        } else {
            Log.d("DEBUG", "condition terms should not be updated!");
        }
        return result;
    }

    private long getFileSize(String url) {
        // Returns the entity content length, or -1 when it is unknown or any exception occurs. The
        // body stream is closed after reading the length.
        HttpClient client = getNewHttpClient();
        HttpGet req = new HttpGet(url);
        req.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
        req.addHeader("Accept-Encoding", "gzip");
        long result = -1;
        try {
            // Execute the request
            HttpResponse resp = client.execute(req);
            result = resp.getEntity().getContentLength();
            Log.e("DEBUG", "!!!!!!!!!!!! content length: " + result);
            resp.getEntity().getContent().close();
        } catch (Exception ex) {
            Log.e("DEBUG", "!!!!!!!!!!!! content length exception: " + ex);
        }
        return result;

    }

    /// Reads a certificate in PEM format and returns its binary (DER) content
    static byte[] loadPemCertificate(InputStream is) throws IOException {
        // Drops every line starting with two dashes, such as the BEGIN and END markers, joins the
        // rest, and Base64-decodes the result into the DER bytes. The reader is closed in the
        // finally block, even on failure.
        BufferedReader bufReader = null;
        try {
            StringBuilder builder = new StringBuilder();
            bufReader = new BufferedReader(new InputStreamReader(is));
            String line = bufReader.readLine();
            while (line != null) {
                if (!line.startsWith("--")) {
                    builder.append(line);
                }
                line = bufReader.readLine();
            }
            byte[] res = Base64.decode(builder.toString(), Base64.DEFAULT);
            return res;
        } finally {
            if (bufReader != null)
                bufReader.close();
        }
    }

    public HttpClient getNewHttpClient() {
        try {
            // Create SSL client trusting the bundled server certificate
            final byte b[] = loadPemCertificate(new ByteArrayInputStream(GlobalConfig.certificateString.getBytes()));
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
            String alias = cert.getSubjectX500Principal().getName();

            String ksType = KeyStore.getDefaultType();
            KeyStore trustStore = KeyStore.getInstance(ksType);
            trustStore.load(null);
            trustStore.setCertificateEntry(alias, cert);

            KeyStore ksTrusted = KeyStore.getInstance(KeyStore.getDefaultType());
            ksTrusted.load(null, null);

            SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);

            // Strict hostname checking makes the server name also match the certificate.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            // Plain http uses port 80, and https uses port 443 with the custom socket factory; the
            // thread-safe manager lets the client be shared across threads.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If anything above fails, a default client is returned, which uses the platform's
            // default trust settings.
            return new DefaultHttpClient();
        }
    }

    /**
     * Installs as default for HttpsURLConnection a socket factory
     * which trusts only the bundled server certificate.
     */
    private static void trustSingleHost() {
        TrustManagerFactory tmf = null;
        TrustManager[] trustManagers = null;
        try {
            // Builds a TLS context whose only trust anchor is the bundled certificate. It is set
            // as the default for every HttpsURLConnection in the process, which covers
            // downloadFile and downloadMissingFile.
            final byte b[] = loadPemCertificate(new ByteArrayInputStream(GlobalConfig.certificateString.getBytes()));
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
            String alias = cert.getSubjectX500Principal().getName();

            String ksType = KeyStore.getDefaultType();
            KeyStore trustStore = KeyStore.getInstance(ksType);
            trustStore.load(null);
            trustStore.setCertificateEntry(alias, cert);

            tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // A failure before this line is only printed, and any previously installed default
            // factory stays in effect.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

        public boolean verify(String hostname, SSLSession session) {
            return true;
        }

    };

    /**
     * This code makes hosts connected via SSL/TLS be checked against the bundled server certificate
     */
    private static void trustServerCertificate() {
        // Called at the start of every request so the default HTTPS factory is in place before any
        // task downloads.
        trustSingleHost();
    }

    /*
     * Called when work is request and deliver Intent to work on
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread with the application context. It returns as soon
        // as the selected task is started, and the work continues on the task's executor.
        trustServerCertificate();
        this.intent = intent;
        context = getApplicationContext();
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        dbManager.startThread();
        pdfId = intent.getLongExtra("pdf_id", 0);

        // this is due to the state model
        state = OK;
        MY_DEBUG.LOG(getClass(), "onHandleIntent" + intent.getIntExtra(TYPE, 0));
        switch (intent.getIntExtra(TYPE, 0)) {
            case GET_CONFIG:
                getConfigTask = new GetConfigTask();
                getConfigTask.execute();
                break;

            case DOWNLOAD:
                actionType = DOWNLOAD;
                downloadTask = new DownloadTask();
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (downloadTask == null) {
                    Log.e("DEBUG", "DOWNLOAD TASK NULLLLLL AT THE BEGINNING!!!!!!");
                } else {
                    Log.e("DEBUG", "DOWNLOAD TASK NOT NULL AT THE BEGINNING!!!!!!");
                }
                break;

            case FIX_FILES:
                actionType = FIX_FILES;
                new FixFilesTask().execute();
                break;

            case RESTORE_STATE:
                actionType = RESTORE_STATE;
                new RestoreStateTask().execute();
                break;

            case CHECK_FILES:
                actionType = CHECK_FILES;
                Log.d("DEBUG", "DownloaderService.switchCase: CHECK_FILES");
                if (downloadMissingFiles(true)) {
                    SharedPreferences settings = context.getSharedPreferences(EmailView.SHAREDATTACHMENT, Context.MODE_PRIVATE);
                    if (needsLogin == null) {
                        needsLogin = settings.getBoolean(REQUIRES_LOGIN_TO_DOWNLOAD, false);
                    }
                    if (needsLogin) {
                        notifyNeedsLogin(FIX_FILES);
                        return;
                    }
                    notifyUpdatesAvailable(context.getString(R.string.fixMissingFilesTitle), context.getString(R.string.fixMissingFiles), FIX_FILES);

                }
                break;

            case DOWNLOAD_PDF:
                actionType = DOWNLOAD_PDF;
                downloadPdfTask = new DownloadPdfTask();
                // Here the single-PDF task uses the default serial executor, whereas
                // processDownloadRequest runs it on the thread pool.
                downloadPdfTask.execute();
                break;

            case DOWNLOAD_IMPRESSUM:
                new DownloadImpressumFileTask().execute();
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
