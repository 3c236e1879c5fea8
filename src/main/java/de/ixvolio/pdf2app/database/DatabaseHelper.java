/*
 * Creates and migrates the app's SQLite schema in a database file named after the application ID,
 * at schema version 2. onCreate runs each CREATE TABLE string, then seeds Views, then Objects,
 * then links Settings2Views using the button ids that seeding Objects returned. onUpgrade, when
 * the target is version 2, adds the plain_text and version_number columns and the deletedItems
 * table to an existing database instead of recreating it. CategoryDBAdapter.open gets its writable
 * handle through this helper, and parseTimestamp turns a timestamp string into seconds.
 */
package de.ixvolio.pdf2app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class constructs the tables that are used by the individual app and
 * updates the tables.
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm:ss", Locale.GERMANY);
	private static final String TAG = "DatabaseHelper";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for databases stored at a lower version;
	 * onUpgrade acts only when the new version is 2.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Primary key column of every table here; CategoryDBAdapter selects, updates and inserts rows
	 * by this column.
	 */
	public static final String KEY_ROWID = "_id";

	/**
	 * version_number and plain_text are also added in onUpgrade, so a fresh install and an
	 * upgraded version-1 database end with the same columns; change both places together.
	 */
	public static final String PDF_CREATE = "CREATE TABLE PDFs"
			+ "(_id INTEGER PRIMARY KEY, "
			+ "name TEXT, "
			+ "category INTEGER, "
			+ "position INTEGER, "
			+ "source_url TEXT, "
			+ "path TEXT, "
			+ "timestamp INTEGER, "
			+ "show_date INTEGER, "
			+ "hide_date INTEGER, "
			+ "status INTEGER, "
			+ "email_enabled INTEGER, "
			+ "coverId INTEGER, "
			+ "Permissions TEXT, "
			+ "version_number INTEGER,"
			+ "plain_text TEXT)";

	/**
	 * Column names must match the CategoryDBAdapter constants; status holds bit flags that the
	 * adapter tests with status & DELETED.
	 */
	public static final String CATEGORY_CREATE = "CREATE TABLE "
			+ CategoryDBAdapter.DATABASE_TABLE + "(_id INTEGER PRIMARY KEY, "
			+ "name TEXT, " + "parent INTEGER, " + "position INTEGER, "
			+ "path TEXT, " + "show_date INTEGER, " + "hide_date INTEGER, "
			+ "timestamp INTEGER, " + "status INTEGER, " + "Permissions TEXT, "
			+ "version_number INTEGER)";

	public static final String PAGE_CREATE = "CREATE TABLE Pages"
			+ "(_id INTEGER PRIMARY KEY, " + "pdf INTEGER, " + "page INTEGER, "
			+ "name TEXT, " + "show_date INTEGER, " + "hide_date INTEGER, "
			+ "timestamp INTEGER, " + "internal_link_button INTEGER, "
			+ "external_link_button INTEGER, " + "gallery_button INTEGER, "
			+ "video_button INTEGER, " + "status TEXT, "
			+ "email_enabled INTEGER, " + "pair INTEGER,"
			+ "plain_text TEXT)";

	public static final String SHAPES_CREATE = "CREATE TABLE Shapes"
			+ "(_id INTEGER PRIMARY KEY, " + "x INTEGER, " + "y INTEGER, "
			+ "length INTEGER, " + "height INTEGER, " + "page INTEGER, "
			+ "name TEXT, " + "object INTEGER, " + "timestamp INTEGER, "
			+ "type INTEGER)";

	public static final String OBJECTS_CREATE = "CREATE TABLE Objects"
			+ "(_id INTEGER PRIMARY KEY, " + "name TEXT, " + "value TEXT, "
			+ "url TEXT, " + "server_id TEXT, " + "extras TEXT, "
			+ "timestamp INTEGER, " + "type INTEGER, " + "position INTEGER)";

	public static final String STATISTICS_CREATE = "CREATE TABLE Statistics"
			+ "(_id INTEGER PRIMARY KEY, " + "pdf INTEGER, " + "time INTEGER, "
			+ "timestamp INTEGER)";

	public static final String VIEWS_CREATE = "CREATE TABLE Views"
			+ "(_id INTEGER PRIMARY KEY, " + "name TEXT, "
			+ "server_id INTEGER, " + "show_date INTEGER, "
			+ "hide_date INTEGER, " + "status INTEGER)";

	public static final String RESOURCES_2_VIEWS_CREATE = "CREATE TABLE "
			+ "Settings2Views(_id INTEGER PRIMARY KEY, "
			+ "view_id INTEGER, " + "setting_id INTEGER)";

	public static final String DELETED_ITEMS_CREATE = "CREATE TABLE "
			+ "deletedItems(_id INTEGER PRIMARY KEY, "
			+ "itemId INTEGER, " + "itemName TEXT, "
			+ "itemType INTEGER)";

	/**
	 * Constructor
	 * @param context application context
	 */
	DatabaseHelper(Context context) {
		// With an application ID of 42 the file is data42.sqlite, so each application ID gets its
		// own database.
		super(context, "data" + GlobalConfig.getApplicationID() + ".sqlite",
				null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CATEGORY_CREATE);
		db.execSQL(OBJECTS_CREATE);
		db.execSQL(PAGE_CREATE);
		db.execSQL(PDF_CREATE);
		db.execSQL(RESOURCES_2_VIEWS_CREATE);
		db.execSQL(SHAPES_CREATE);
		db.execSQL(STATISTICS_CREATE);
		db.execSQL(VIEWS_CREATE);
		db.execSQL(DELETED_ITEMS_CREATE);

		// Views are seeded before Objects and Settings2Views.
		ViewsDBAdapter vdba = new ViewsDBAdapter(db);
		vdba.populate();

		ObjectsDBAdapter odba = new ObjectsDBAdapter(db);

		Res2ViewDBAdapter r2vdba = new Res2ViewDBAdapter(db);
		// Objects are populated first because the button ids they return are needed to link
		// settings to views.
		HashMap<String, Long> buttons = odba.populate();
		r2vdba.populate(buttons);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("DEBUG", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		if(newVersion==2) {
			// ADD COLUMN keeps existing rows and leaves NULL in the new column for them.
			db.execSQL("ALTER TABLE Pages ADD COLUMN plain_text TEXT");
			db.execSQL("ALTER TABLE PDFs ADD COLUMN version_number INTEGER");
			db.execSQL("ALTER TABLE PDFs ADD COLUMN plain_text TEXT");
			db.execSQL("ALTER TABLE " + CategoryDBAdapter.DATABASE_TABLE + " ADD COLUMN version_number INTEGER");
			db.execSQL(DELETED_ITEMS_CREATE);
		}
	}

	/**
	 * Parses a timestamp.
	 * @param time String representing a timestamp.
	 * @return long value of time string.
	 */
	public static long parseTimestamp(String time) {
		// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
		// IllegalArgumentException otherwise. The string is read in the default time zone, and
		// integer division truncates milliseconds, so 1500 ms becomes 1 second.
		Timestamp ts = Timestamp.valueOf(time);
		return ts.getTime() / 1000;
	}
}
