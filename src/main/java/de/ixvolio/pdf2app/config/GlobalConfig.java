/*
 * Static, process-wide configuration and session state for the app. One row of the appsData table
 * is picked by index, and its columns supply the licence values, application id, package name and
 * feature flags while the class is initialised. URL builders join the backend base, read from the
 * "backend.url" system property, with endpoint paths and, for some, the current APPLICATION_ID.
 * The user name, login time, permissions, last update time and view visibility live in static
 * fields and are mirrored into a private SharedPreferences file whose name depends on
 * APPLICATION_ID. getUser(Context) reloads the session from that file and logIn/logOut write it
 * back, while checkPermissions and isLoggedIn read only the in-memory fields.
 */
package de.ixvolio.pdf2app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import de.ixvolio.pdf2app.debug.MY_DEBUG;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class GlobalConfig {

	private static final String CONFIG = "config";

	private static final String APP_NAME = "AppWerkstatt";
	private static String SERVER_API_URL = System.getProperty("backend.url", "https://backend.example") + "/api.php/";
	private static String SERVER_URL = System.getProperty("backend.url", "https://backend.example");
	private static final String LOGIN_TIME = "login time";

	private static final String MAGAZINE_URL = "magazine";

	private static final String CATEGORY_URL = "category";
	private static final String MAGAZINE_CONTENT = "magazine/content/get";
	private static final String MAGAZINE_SEARCH = "magazine/search?magazine_id=";
	private static final String CATEGORY_COVER = "category/cover/get";
	private static final String MAGAZINE_COVER = "magazine/cover/get";
	private static final String MAGAZINE_PAGES_URL = "magazine/get";
	private static final String LOGIN_URL = "/magazine/login";
	private static final String STATS_URL = "/magazine/statistic";
	private static final String EMAIL_URL = "/magazine/mail";


	private static final String REGISTER_SITE_URL = "/register/";
	private static final String PASSWORD_FORGOTTEN_SITE_URL = "/forgotpassword/";
	
	
	private static final String SERVER_USER = "YOUR_SERVER_USER";
	private static final String SERVER_PASSWORD = "YOUR_SERVER_PASSWORD";
	
	private static final String USER = "user";
	private static final String PERMISSIONS = "permisions";


	public static String getSendEmail() {
		return SERVER_API_URL + EMAIL_URL;
	}
	
	public static final int appId = 6;

	/**
	 * These constants are row indexes into appsData, not the numeric ids kept in column 0 of each
	 * row.
	 */
	private static final int ID_HAIKE_STRATE = 0;
	private static final int ID_APPWERKSTATT = 1;
	private static final int ID_AUTOMOTIVE_NOW = 2;
	private static final int ID_BBT = 3;
	private static final int ID_VNP = 4;
	private static final int ID_VRM = 5;
	private static final int ID_WINTECH = 6;

	/**
	 * id, registration enabled, licence key, licence owner, licence email,
	 * project id, package, email enabled, vcard enabled
	 */
	private static final String appsData[][] = {
			{ "19",
					"false",
					"YOUR_PDF_LICENSE_KEY",
					"Example Publisher One Ltd.", "contact@publisher-one.example",
					"YOUR_PROJECT_ID", "de.ixvolio.studio11", "true",
					"true" },
			{ "18", "true", "YOUR_PDF_LICENSE_KEY",
					"Example Publisher One Ltd.", "contact@publisher-one.example",
					"YOUR_PROJECT_ID", "de.ixvolio.appwerkstatt", "true",
					"true" },
			{ "22", "false", "YOUR_PDF_LICENSE_KEY",
					"Example Publisher One Ltd.", "contact@publisher-one.example",
					"YOUR_PROJECT_ID", "de.corps_verlag.KPMG.AutomotiveNow",
					"true", "true" },
			{ "14", "false", "YOUR_PDF_LICENSE_KEY",
					"Example Publisher One Ltd.", "contact@publisher-one.example",
					"YOUR_PROJECT_ID", "de.bb_trier.BBT_Gruppe_mobile", "true",
					"true" },
			{ "21", "true", "YOUR_PDF_LICENSE_KEY",
					"Example Publisher One Ltd.", "contact@publisher-one.example",
					"YOUR_PROJECT_ID", "de.verlag_neue_praxis.vnp", "true",
					"true" },
			{ "17", "false", "YOUR_PDF_LICENSE_KEY",
					"Example Publisher One Ltd.", "contact@publisher-one.example",
					"YOUR_PROJECT_ID",
					"de.rudolfmueller.architektur.bau", "false", "false" },
			{
					"23",
					"false",
					"YOUR_PDF_LICENSE_KEY",
					"Example Publisher Two GmbH",
					"contact@publisher-two.example",
					"YOUR_PROJECT_ID", "de.ixvolio.wintech", "true",
					"true" } };

	/**
	 * Static fields are initialised in source order, so appsData must stay declared above this
	 * line. Row 6 gives an id of 23 here, false for registration, and true for both e-mail and
	 * vCard.
	 */
	public static final int SPOT_APP_ID = Integer.parseInt(appsData[ID_WINTECH][0]);
	public static final Boolean IS_REGISTRATION_ENABLED = Boolean
			.parseBoolean(appsData[ID_WINTECH][1]);
	public static final Boolean IS_EMAIL_ENABLED = Boolean
			.parseBoolean(appsData[ID_WINTECH][7]);
	public static final Boolean IS_VCARD_ENABLED = Boolean
			.parseBoolean(appsData[ID_WINTECH][8]);

	/**
	 * Getters and setters
	 */
	public static String getPdfLicenseOwner() {
		return PDF_LICENSE_OWNER;
	}

	public static String getPdfLicenseEmail() {
		return PDF_LICENSE_EMAIL;
	}

	public static String getPdfLicenseKey() {
		return PDF_LICENSE_KEY;
	}

	public static String getProjectId() {
		return PROJECT_ID;
	}

	/** cover_flow selected item */
	public static int cover;

	public static int getCover() {
		return cover;
	}

	public static void setCover(int cover) {
		GlobalConfig.cover = cover;
	}

	/** Permissions handling functions */
	public static boolean checkPermissions(String perm) {

		// A missing requirement, the literal text "null" or an empty "{}" means the item needs no
		// permission, so access is granted even when no user is logged in.
		if (perm == null || perm.equals("null") || perm.equals("{}")) {
			return true;
		}

		// permissions is null until logIn or getUser(Context) assigns it, so one of them has to
		// run first. The loop returns at the first held permission that matches.
		for (String p : permissions) {
			Log.d("DEBUG", "permission: " + p + " " + perm);
			// A held permission must appear as a whole name, set off by characters other than
			// letters, digits, _ and -. The requirement "x:ab:y" is satisfied by "ab", not by "a".
			if (perm.matches("(?sU)(.*[^\\w-])?" + Pattern.quote(p) + "([^\\w-].*)?")) {
				Log.d("DEBUG", "CheckPermissions: user has a permission " + true);
				return true;
			}
		}

		Log.d("DEBUG", "CheckPermissions at the end: " + perm);

		return false;
	}

	public static int getAPPLICATION_ID() {
		return APPLICATION_ID;
	}

	public static void setAPPLICATION_ID(int aPPLICATION_ID) {
		// Changing the id also changes the preferences file name from getApp, the base directory
		// and every URL that carries the application id. It does not change SPOT_APP_ID or the
		// values already taken from appsData.
		APPLICATION_ID = aPPLICATION_ID;
	}

	static public float getDistance() {
		return distance;
	}

	static public void setDistance(float distance) {
		GlobalConfig.distance = distance;
	}

	static public int getBookmark() {
		return bookmark;
	}

	static public void setBookmark(int bookmark) {
		GlobalConfig.bookmark = bookmark;
	}

	public static String getBaseDirectory() {

		// The leading dot in BASE_DIR makes this a hidden directory, for example "<external
		// storage>/.de.ixvolio.wintech/23" when APPLICATION_ID is 23.
		return Environment.getExternalStorageDirectory().toString() + "/"
				+ BASE_DIR + "/" + getApplicationID();
	}

	public static String getTermsFile() {
		String fileName = null;
		// For APPLICATION_ID 23 the result is getBaseDirectory() followed by
		// "/condition_terms.pdf".
		fileName = getBaseDirectory() + "/";
		fileName += GlobalConfig.CONDITIONS_FILE_NAME;
		fileName += ".pdf";

		return fileName;
	}

	public static String getGlobalTermsFile() {
		return getTermsFile();
	}

	public static String getBaseTermsDirectory() {
		return getBaseDirectory();
	}

	public static int getApplicationID() {
		return APPLICATION_ID;
	}

	public static String getAuthString() {
		return GlobalConfig.getServerUser() + ":"
				+ GlobalConfig.getServerPassword();
	}

	public static String getServerUser() {
		return SERVER_USER;
	}

	public static String getServerPassword() {
		return SERVER_PASSWORD;
	}

	public static String getConfigUrl() {
		// The URL builders read APPLICATION_ID at call time.
		return SERVER_API_URL + CONFIG + "?application_id="
				+ getApplicationID();
	}

	public static String getServerUrl() {
		return SERVER_URL;
	}

	public static String getMagazineUrl() {
		return SERVER_API_URL + MAGAZINE_URL + "?application_id="
				+ getApplicationID();
	}

	public static String getMagazinePagesUrl(long id) {
		// Only the magazine id goes into this query; the application id is not sent.
		return SERVER_API_URL + MAGAZINE_PAGES_URL + "?magazine_id=" + id;
	}

	public static String getCategoryUrl() {

		return SERVER_API_URL + CATEGORY_URL + "?application_id="
				+ getApplicationID();
	}

	public static String getCategoryCover(long id) {

		return SERVER_API_URL + CATEGORY_COVER + "?category_id=" + id;
	}

	public static String getMagazineCover(long id) {
		return SERVER_API_URL + MAGAZINE_COVER + "?magazine_id=" + id;
	}

	public static String getPushUrl() {
		return SERVER_API_URL + MAGAZINE_URL + "/" + "push";
	}

	public static String getMagazineContent(long id) {
		return SERVER_API_URL + MAGAZINE_CONTENT + "?magazine_id=" + id;
	}

	public static String getMagazineSearch(long id, String word) {
		// The word is appended unchanged. With id 5 and word "abc" the result ends in
		// "magazine/search?magazine_id=5&word=abc".
		return SERVER_API_URL + MAGAZINE_SEARCH + id + "&word=" + word;
	}

	public static String getRegisterSiteUrl() {
		// With APPLICATION_ID 23 this ends in "/register/23". It reads the field directly rather
		// than through getApplicationID.
		return SERVER_API_URL + REGISTER_SITE_URL + GlobalConfig.APPLICATION_ID;
	}
	
	public static String getPasswordForgottenSiteUrl() {
		return SERVER_API_URL + PASSWORD_FORGOTTEN_SITE_URL + GlobalConfig.APPLICATION_ID;
	}

	public static String getLoginUrl() {
		return SERVER_API_URL + LOGIN_URL;
	}

	public static String getSendStats() {
		return SERVER_API_URL + STATS_URL;
	}

	public static String certificateString = "MIIE5TCCA82gAwIBAgIQB28SRoFFnCjVSNaXxA4AGzANBgkqhkiG9w0BAQUFADBvMQswCQYDVQQGEwJTRTEUMBIGA1UEChMLQWRkVHJ1c3QgQUIxJjAkBgNVBAsTHUFkZFRydXN0IEV4dGVybmFsIFRUUCBOZXR3b3JrMSIwIAYDVQQDExlBZGRUcnVzdCBFeHRlcm5hbCBDQSBSb290MB4XDTEyMDIxNjAwMDAwMFoXDTIwMDUzMDEwNDgzOFowczELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxGTAXBgNVBAMTEFBvc2l0aXZlU1NMIENBIDIwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDo6jnjIqaqucQA0OeqZztDB71Pkuu8vgGjQK3g70QotdA6voBUF4V6a4RsNjbloyTi/igBkLzX3Q+5K05IdwVpr95XMLHo+xoD9jxbUx6hAUlocnPWMytDqTcyUg+uJ1YxMGCtyb1zLDnukNh1sCUhYHsqfwL9goUfdE+SNHNcHQCgsMDqmOK+ARRYFygiinddUCXNmmym5QzlqyjDsiCJ8AckHpXCLsDl6ez2PRIHSD3SwyNWQezT3zVLyOf2hgVSEEOajBd8i6q8eODwRTusgFX+KJPhChFo9FJXb/5IC1tdGmpnc5mCtJ5DYD7HWyoSbhruyzmuwzWdqLxdsC/DAgMBAAGjggF3MIIBczAfBgNVHSMEGDAWgBStvZh6NLQm9/rEJlTvA73gJMtUGjAdBgNVHQ4EFgQUmeRAX2sUXj4F2d3TY1T8Yrj3AKwwDgYDVR0PAQH/BAQDAgEGMBIGA1UdEwEB/wQIMAYBAf8CAQAwEQYDVR0gBAowCDAGBgRVHSAAMEQGA1UdHwQ9MDswOaA3oDWGM2h0dHA6Ly9jcmwudXNlcnRydXN0LmNvbS9BZGRUcnVzdEV4dGVybmFsQ0FSb290LmNybDCBswYIKwYBBQUHAQEEgaYwgaMwPwYIKwYBBQUHMAKGM2h0dHA6Ly9jcnQudXNlcnRydXN0LmNvbS9BZGRUcnVzdEV4dGVybmFsQ0FSb290LnA3YzA5BggrBgEFBQcwAoYtaHR0cDovL2NydC51c2VydHJ1c3QuY29tL0FkZFRydXN0VVROU0dDQ0EuY3J0MCUGCCsGAQUFBzABhhlodHRwOi8vb2NzcC51c2VydHJ1c3QuY29tMA0GCSqGSIb3DQEBBQUAA4IBAQCcNuNOrvGKu2yXjI9LZ9Cf2ISqnyFfNaFbxCtjDei8d12nxDf9Sy2e6B1pocCEzNFti/OBy59LdLBJKjHoN0DrH9mXoxoR1Sanbg+61b4s/bSRZNy+OxlQDXqV8wQTqbtHD4tc0azCe3chUN1bq+70ptjUSlNrTa24yOfmUlhNQ0zCoiNPDsAgOa/fT0JbHtMJ9BgJWSrZ6EoYvzL7+i1ki4fKWyvouAt+vhcSxwOCKa9Yr4WEXT0K3yNRw82vEL+AaXeRCk/luuGtm87fM04wO+mPZn+C+mv626PAcwDj1hKvTfIPWhRRH224hoFiB85ccsJP81cqcdnUl4XmGFO3";

	/**
	 * Member variables
	 */
	private static final String CONDITIONS_FILE_NAME = "condition_terms";
	private static String PDF_LICENSE_OWNER = appsData[ID_WINTECH][3];
	private static String PDF_LICENSE_EMAIL = appsData[ID_WINTECH][4];
	private static String PDF_LICENSE_KEY = appsData[ID_WINTECH][2];
	private static String PROJECT_ID = appsData[ID_WINTECH][5];
	/**
	 * Both the directory and the package name come from column 6 of the selected row; the leading
	 * dot is added only for BASE_DIR.
	 */
	private static String BASE_DIR = "." + appsData[ID_WINTECH][6];
	/**
	 * Starts at SPOT_APP_ID, the id from the selected row, and can be replaced later through
	 * setAPPLICATION_ID.
	 */
	private static int APPLICATION_ID = SPOT_APP_ID;
	private static String PACKAGE_NAME = appsData[ID_WINTECH][6];
	/**
	 * Built once from PACKAGE_NAME, which must be initialised on the line above. A later
	 * setPackageName leaves this value unchanged.
	 */
	private static final String INTENT_FROM_GCM_LIBRARY_RETRY = PACKAGE_NAME
			+ ".GCM_REGISTRATION_RETRY";

	/**
	 * Holds the very list passed to logIn, so the clear() in logOut empties the caller's list too.
	 */
	private static ArrayList<String> permissions;

	/**
	 * Defaults to 200 until setDistance is called, and is kept in memory only.
	 */
	private static float distance = 200;
	public static int bookmark = 0;
	private static long lastUpdate = 0;

	/**
	 * Zero means sessions never expire; otherwise it is the session length in milliseconds.
	 */
	private static long loginTimeout = 0;
	/**
	 * Zero means logged out; otherwise it holds the time in milliseconds at which logIn() ran.
	 */
	private static long logInTime = 0;
	private static String user;

	private static boolean listViewVisibility;
	private static boolean isSU;

	private static boolean coverflowVisibility;
	private static boolean hasUpdated;

	/**
	 * Defaults to "email" and can be replaced through setEmailForApi.
	 */
	private static String EMAIL_FOR_API = "email";

	/**
	 * All three stay 0 until their setters run, so callers that read them earlier get 0.
	 */
	private static int DISPLAY_WIDTH = 0;
	private static int DISPAY_HEIGHT = 0;
	private static int ACTION_BAR_HEADED_TEXT_WIDTH = 0;

	/* Functions handling user's stuff */
	public static boolean hasUpdated() {
		return hasUpdated;
	}

	public static void updated() {
		updated(true);
	}

	public static void updated(boolean b) {
		// The flag lives only in memory and is false again after the process restarts.
		hasUpdated = b;
	}

	public static long getLastUpdate() {
		// Returns only the in-memory value. The time saved under "timestamp" by the two-argument
		// setter is not read back here.
		return lastUpdate;
	}

	public static String getApp() {

		// Names the SharedPreferences file used by every method here, so each application id gets
		// its own file; for id 23 the name ends in "_23".
		return APP_NAME + "_" + GlobalConfig.APPLICATION_ID;
	}

	public static void setLastUpdate(long time) {
		lastUpdate = time;
	}

	public static void setLastUpdate(long time, Context con) {
		lastUpdate = time;
		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// commit() writes synchronously, so the timestamp is stored when this returns.
		prefs.edit().putLong("timestamp", time).commit();
	}

	public static boolean checkNetwork(Context con) {
		ConnectivityManager connMgr = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which is reported as offline.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static boolean isLoggedIn() {

		// With a timeout, take logInTime 1000, loginTimeout 500 and a clock of 1600: 1500 is not
		// greater than 1600, so logInTime is reset to 0 and false is returned. With loginTimeout
		// 0, any positive logInTime counts as logged in with no limit.
		if (logInTime != 0) {
			if (loginTimeout == 0) {
				if (logInTime > 0) {
					return true;
				}
			} else {
				if (logInTime + loginTimeout > System.currentTimeMillis()) {
					return true;
				} else {
					logInTime = 0;
				}
			}
		}

		return false;
	}

	public static ArrayList<String> getPermissions() {
		return permissions;
	}

	public static void logIn(String user, Context con,
			ArrayList<String> permissions) {
		MY_DEBUG.LOG("class", "logged in");
		// Permissions are set first and logIn() runs before setUser, so setUser stores the fresh
		// logInTime rather than an old or zero value.
		GlobalConfig.permissions = permissions;
		logIn();
		GlobalConfig.setUser(user, con);
		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);

		prefs.edit().putLong(LOGIN_TIME, logInTime).commit();

		// Saved as a string set, so duplicate names collapse and their order is lost when
		// getUser(Context) reads them back.
		Set<String> permissionString = new HashSet<String>();
		permissionString.addAll(permissions);
		prefs.edit().putStringSet(PERMISSIONS, permissionString).commit();
	}

	public static void logIn() {
		logInTime = System.currentTimeMillis();
	}

	public static void logOut(Context con) {
		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// Cleared before setUser so that setUser stores a LOGIN_TIME of 0 alongside the null user.
		logInTime = 0;
		GlobalConfig.setUser(null, con);
		if (getPermissions() != null) {
			getPermissions().clear();
			prefs.edit().remove(PERMISSIONS).commit();
			prefs.edit().remove(LOGIN_TIME).commit();
		}
	}

	public static long getLoginTimeout() {
		return loginTimeout;
	}

	public static void setLoginTimeout(long timeout) {
		loginTimeout = timeout;
	}

	public static String getUser() {
		return user;
	}

	public static String getUser(Context con) {
		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// Reloads the whole session from the preferences file, overwriting the in-memory user,
		// logInTime and permissions.
		user = prefs.getString(USER, null);
		logInTime = prefs.getLong(LOGIN_TIME, 0);
		Set<String> permissionsSet = new HashSet<String>();
		permissionsSet = prefs.getStringSet(PERMISSIONS, null);
		// A missing or empty stored set gives an empty list, so checkPermissions then grants only
		// items that need no permission.
		if (permissionsSet != null && !permissionsSet.isEmpty()) {
			permissions = new ArrayList<String>(permissionsSet);
		} else {
			permissions = new ArrayList<String>();
		}

		// An expired session is logged out here, which also sets user to null, so the method
		// returns null instead of the stored name. With a timeout of 0 the stored session is kept
		// regardless of its age.
		if (loginTimeout > 0) {
			if (logInTime + loginTimeout < System.currentTimeMillis()) {
				GlobalConfig.logOut(con);
			}
		}

		return user;
	}

	public static void setUser(String user, Context con) {
		GlobalConfig.user = user;
		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// Android treats a null value in putString as removing the key, so logging out deletes the
		// stored user name.
		prefs.edit().putString(USER, user).commit();
		// Also saves the current logInTime, so the stored login time follows every user change.
		prefs.edit().putLong(LOGIN_TIME, logInTime).commit();
	}

	public static void setSU(boolean su) {
		GlobalConfig.isSU = su;
	}

	public static boolean isSU() {
		return GlobalConfig.isSU;
	}

	public static String getPackageName() {
		return PACKAGE_NAME;
	}

	public static void setPackageName(String packageName) {
		// Changes only what getPackageName returns; BASE_DIR and the GCM retry action were built
		// from the original value.
		PACKAGE_NAME = packageName;
	}

	public static int getDisplayWidth() {
		return DISPLAY_WIDTH;
	}

	public static void setDisplayWidth(int displayWidth) {
		DISPLAY_WIDTH = displayWidth;
	}

	public static int getDisplayHeight() {
		return DISPAY_HEIGHT;
	}

	public static void setDisplayHeight(int displayHeight) {
		DISPAY_HEIGHT = displayHeight;
	}

	public static int getActionBarHeaderTextWidth() {
		return ACTION_BAR_HEADED_TEXT_WIDTH;
	}

	public static void setActionBarHeaderTextWidth(int actionBarHeaderTextWidth) {
		ACTION_BAR_HEADED_TEXT_WIDTH = actionBarHeaderTextWidth;
	}

	public static String getEmailForApi() {
		return EMAIL_FOR_API;
	}

	public static void setEmailForApi(String emailForApi) {
		EMAIL_FOR_API = emailForApi;
	}

	public static void setListViewVisibility(boolean isVisable, Context con) {

		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// Persisted first and then cached, so the next getListViewVisibility(Context) returns the
		// same value.
		prefs.edit().putBoolean("listviewVisibility", isVisable).commit();

		listViewVisibility = isVisable;
	}

	public static void setCoverflowVisibility(boolean isVisable, Context con) {

		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		prefs.edit().putBoolean("coverflowVisibility", isVisable).commit();

		coverflowVisibility = isVisable;
	}

	public static boolean getListViewVisibility(Context con) {

		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// Defaults to true when nothing has been saved yet, so the list view shows on first start.
		// The read also refreshes the cached field.
		listViewVisibility = prefs.getBoolean("listviewVisibility", true);
		return listViewVisibility;

	}

	public static boolean getCoverflowVisibility(Context con) {

		SharedPreferences prefs = con.getSharedPreferences(getApp(),
				Context.MODE_PRIVATE);
		// Uses the same default of true as the list view flag, so both views show until the user
		// changes either one.
		coverflowVisibility = prefs.getBoolean("coverflowVisibility", true);
		return coverflowVisibility;

	}
	
	/**
	 * getters for package names
	 */
	public static String getPackageHaikeStrate()
	{
		// Returns column 6, the package name, of a fixed row. Unlike getPackageName, these getters
		// ignore setPackageName.
		return appsData[ID_HAIKE_STRATE][6];
	}
	
	public static String getPackageAutomotiveNow()
	{
		return appsData[ID_AUTOMOTIVE_NOW][6];
	}
	
	public static String getPackageAppwerkstatt()
	{
		return appsData[ID_APPWERKSTATT][6];
	}
	
	public static String getPackageVnp()
	{
		return appsData[ID_VNP][6];
	}
	
	public static String getPackageVrm()
	{
		return appsData[ID_VRM][6];
	}
	
	public static String getPackageBbt()
	{
		return appsData[ID_BBT][6];
	}

	public static String getINTENT_FROM_GCM_LIBRARY_RETRY() {
		// The action name is the initial package name followed by ".GCM_REGISTRATION_RETRY".
		return INTENT_FROM_GCM_LIBRARY_RETRY;
	}
}
