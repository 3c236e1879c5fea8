package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.helpers.PDFTreeAdapter;
import de.ixvolio.pdf2app.models.Category;

import java.util.ArrayList;

/**
 * This class helps with access to the Categories-Table within the database.
 * @see Category
 *
 */
public class CategoryDBAdapter {

	/**
	 * Column names here must match the CREATE statement in DatabaseHelper; queries and
	 * Category(cursor) read rows by these names.
	 */
	public static final String DATABASE_TABLE = "Categories";
	public static final String POSITION = "position";
	public static final String SHOW_DATE = "show_date";
	public static final String HIDE_DATE = "hide_date";
	public static final String NAME = "name";
	public static final String PARENT = "parent";
	public static final String PATH = "path";
	public static final String TIMESTAMP = "timestamp";
	public static final String STATUS = "status";
	public static final String PERMISSIONS = "Permissions";
	public static final String VERSION_NUMBER = "version_number";

	public static int DELETED = 2;

	private SQLiteDatabase mDb;
	private Context ctx;

	/**
	 * Constructor
	 * @param db The database handle.
	 */
	public CategoryDBAdapter(SQLiteDatabase db) {
		// The handle is used as given and ctx stays null, so this adapter depends on the caller
		// keeping the handle open.
		this.mDb = db;
	}

	/**
	 * Constructor
	 * @param ctx Current context.
	 */
	public CategoryDBAdapter(Context ctx) {
		// Opens the database immediately, so queries can run right after construction.
		this(ctx, true);
	}

	/**
	 * Constructor
	 * @param ctx Current context.
	 * @param writeable If the database should be opened right away
	 */
	public CategoryDBAdapter(Context ctx, boolean writeable){
		this.ctx = ctx;
		// When false, open() must be called before any query, because mDb stays null until then.
		if(writeable){
			open();
		}
	}

	/**
	 * Opens the database handle.
	 */
	public void open() {
		// An open handle is reused; a new helper is created only when there is no handle or it was
		// closed.
		if (mDb == null || !mDb.isOpen()) {
			DatabaseHelper mDbHelper = new DatabaseHelper(ctx);
			mDb = mDbHelper.getWritableDatabase();
		}
	}

	/**
	 * Closes the database handle.
	 */
	public void close(){
		if(mDb != null){
			// This also closes a handle that was passed into the first constructor, which affects
			// everyone sharing it.
			mDb.close();
		}
	}

	/**
	 * Checks if the category is newer than the stored one.
	 * @param cat the category to check.
	 * @return true if the category is not stored or the stored timestamp is older.
	 */
	public boolean shouldUpdate(Category cat) {
		// Defaults to true, so a category without a path or without a stored row is always
		// updated.
		boolean shouldUpdate = true;
		if (cat.getPath() != null) {
			String where = PATH + "=?";
			Cursor c = mDb.query(DATABASE_TABLE, new String[] { "timestamp",
					"_id" }, where, new String[] { cat.getPath() }, null,
					null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					long localDate = c.getLong(c
							.getColumnIndexOrThrow("timestamp"));
					// Only a strictly older stored timestamp triggers an update; equal values
					// count as current. The stored value is the local write time set by insert()
					// and update().
					if (localDate < cat.getUpdateDate()) {
						shouldUpdate = true;
					} else {
						shouldUpdate = false;
					}
				}
			}
			if (c != null) {
				c.close();
			}
			Log.e("DEBUG", "category shouldUpdate: " + shouldUpdate + " name " + cat.getName());
		}
		return shouldUpdate;
	}

	/**
	 * Checks version number of a category.
	 * @param category the category to check.
	 * @return true if the category is not stored or the local version number is lower.
	 */
	public boolean shouldUpdateVN(Category category) {
		boolean update = true;
		// Unlike shouldUpdate(), the stored row is found by id, not by path; the path is only
		// checked for null.
		if (category.getPath() == null) {
			update = true;
		} else {
			Cursor cursor = mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + DatabaseHelper.KEY_ROWID + " = " + category.getId(), null);
			if (cursor != null) {
				// If no row has this id, update stays true.
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					Log.e("DEBUG","shouldUpdateVN() cursor version number: " + cursor.getInt(cursor.getColumnIndex(VERSION_NUMBER)) + " name " + category.getName());
					int vn = cursor.getInt(cursor.getColumnIndex(VERSION_NUMBER));
					// Equal version numbers mean no update; only a strictly lower stored number
					// triggers one.
					if(vn<category.getVersionNumber()){
						update = true;
						cursor.close();
						Log.d("DEBUG","category " + category.getName() + " should update");
					} else {
						update = false;
						cursor.close();
						Log.d("DEBUG","category " + category.getName() + " should not update");
					}
				} else {
					cursor.close();
				}
			}
		}
		return update;
	}

	/**
	 * Inserts a category.
	 * @param category the category to insert.
	 * @return id of inserted category.
	 */
	public long insert(Category category) {
		long result = 0;
		// Id 0 is the in-memory base category from getBaseCategory(), so it is never written, and
		// 0 is returned.
		if (category.getId() != 0) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(DatabaseHelper.KEY_ROWID, category.getId());
				cv.put(POSITION, category.getPosition());
				cv.put(SHOW_DATE, category.getShowDate());
				cv.put(HIDE_DATE, category.getHideDate());
				cv.put(NAME, category.getName());
				cv.put(PARENT, category.getParent());
				cv.put(PATH, category.getPath());
				// The timestamp records when the row was written locally, in seconds, not the
				// category's own update date.
				cv.put(TIMESTAMP, System.currentTimeMillis() / 1000);
				cv.put(STATUS, category.getState());
				cv.put(PERMISSIONS, category.getPermissions());
				cv.put(VERSION_NUMBER, category.getVersionNumber());
				// CONFLICT_REPLACE replaces an existing row with the same _id, so this also works
				// as an upsert. The result is the row id, or -1 on failure.
				result = mDb.insertWithOnConflict(DATABASE_TABLE, null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Updates a category.
	 * @param category the category to update.
	 * @return number of updated rows.
	 */
	public long update(Category category) {
		long result = 0;
		if (category.getId() != 0) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(POSITION, category.getPosition());
				cv.put(SHOW_DATE, category.getShowDate());
				cv.put(HIDE_DATE, category.getHideDate());
				cv.put(NAME, category.getName());
				cv.put(PARENT, category.getParent());
				cv.put(PATH, category.getPath());
				cv.put(TIMESTAMP, System.currentTimeMillis() / 1000);
				cv.put(STATUS, category.getState());
				cv.put(PERMISSIONS, category.getPermissions());
				cv.put(VERSION_NUMBER, category.getVersionNumber());
				String[] whereArgs = { "" + category.getId() };
				// Returns the number of changed rows, which is 0 when no row has this id.
				result = mDb.updateWithOnConflict(DATABASE_TABLE, cv, DatabaseHelper.KEY_ROWID
						+ "=?", whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Queries the database for a category.
	 * @param info The details to be refilled.
	 */
	public void fillInfo(PDFTreeAdapter.TreeFile info) {
		// Only the first matching row is used; if nothing matches, info is left unchanged.
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { NAME, DatabaseHelper.KEY_ROWID },
				PATH + "=?", new String[] {info.path}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				info.id = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_ROWID));
				info.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Mark a category for deletion.
	 * @param contentFile the path of the category to be deleted
	 * @return true if the category got deletion mark.
	 */
	public boolean remove(String contentFile) {
		// Stays true when at least one row with this path was found and marked.
		boolean result = true;
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { DatabaseHelper.KEY_ROWID, STATUS },
				PATH + "=?", new String[] {contentFile}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				PDFDBAdapter pdfDb = new PDFDBAdapter(mDb, ctx);
				// Every row with this path is marked, not just the first.
				while(!cursor.isAfterLast()){
					long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_ROWID));
					int oldState = cursor.getInt(cursor.getColumnIndex(STATUS));
					ContentValues cv = new ContentValues();
					// OR-ing keeps the other status bits. The row stays in place until
					// removeDeleted() runs.
					cv.put(STATUS, oldState | PDFDBAdapter.DELETED);
					mDb.update(DATABASE_TABLE, cv, DatabaseHelper.KEY_ROWID + "=" + categoryId, null);
					Log.d("DEBUG", "DELETE PDFS 6");
					// The category's PDFs are handled per category id, inside the same loop.
					pdfDb.deleteByCategory(categoryId);
					cursor.moveToNext();
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		if (cursor != null) {
			cursor.close();
		}
		Log.d("DEBUG", "CURSOR CLOSED");
		return (result);
	}

	/**
	 * Queries the database for a category by path.
	 * @param path the path to the category.
	 * @return the category.
	 * @see Category
	 */
	public Category getCategory(String path) {
		Category category = null;

		// The base directory has no row in the table; a fresh base category with id 0 is built
		// instead.
		if (GlobalConfig.getBaseDirectory().equals(path)) {
			category = getBaseCategory();
		} else {
			// If several rows share the path, the one with the lowest position is returned.
			Cursor cursor = mDb.query(DATABASE_TABLE, null, PATH + "=?",
					new String[] { path }, null, null, POSITION);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					category = new Category(cursor);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return category;
	}

	/**
	 * Queries the database for the sub categories of a category by path.
	 * @param path the path to the category.
	 * @return list with the sub categories which are visible.
	 * @see Category
	 */
	public ArrayList<Category> getCategories(String path) {
		// If no category is found, getCategories(null, ...) returns an empty list.
		return getCategories(getCategory(path), true);
	}

	/**
	 * Queries the database for the sub categories of a category by path.
	 * @param path the path to the category.
	 * @param showVisibleOnly set visibility.
	 * @return list of sub categories.
	 * @see Category
	 */
	public ArrayList<Category> getCategories(String path, boolean showVisibleOnly) {
		return getCategories(getCategory(path), showVisibleOnly);
	}

	/**
	 * Queries the database for sub categories.
	 * @param category the category to query for.
	 * @return list of visible sub categories.
	 * @see Category
	 */
	public ArrayList<Category> getCategories(Category category) {
		return getCategories(category, true);
	}

	/**
	 * Queries the database for sub categories.
	 * @param category the category to query for.
	 * @param showVisibleOnly set visibility.
	 * @return list of sub categories.
	 * @see Category
	 */
	public ArrayList<Category> getCategories(Category category, boolean showVisibleOnly) {
		ArrayList<Category> categories = new ArrayList<Category>();
		if (category != null) {
			// Children are matched by parent id, rows with the deletion bit set are left out, and
			// results are sorted by position. For the base category this returns rows whose parent
			// is 0.
			Cursor cursor = mDb.query(DATABASE_TABLE, null, PARENT + "="
							+ category.getId() + " and " + STATUS + "&"
							+ PDFDBAdapter.DELETED + "=0", null, null, null,
					POSITION);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						Category subCategory = new Category(cursor);
						// Visibility is checked in Java per row through isShown(), after the query
						// has run.
						if(!showVisibleOnly || subCategory.isShown()){
							categories.add(subCategory);
						}
						cursor.moveToNext();
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return categories;
	}

	/**
	 * Creates the base category.
	 * @return the base category.
	 * @see Category
	 */
	public Category getBaseCategory(){
		// Never stored. Its id 0 is the parent value of top-level categories.
		Category base = new Category();
		base.setId(0);
		base.setName("base");
		base.setParent(0);
		base.setPath(GlobalConfig.getBaseDirectory());
		base.setShowDate(0);
		base.setHideDate(System.currentTimeMillis()/1000 + 60*60*24*356);
		base.setState(PDFDBAdapter.PERMANENT);
		base.setPermissions("0");
		return base;
	}

	/**
	 * Queries the database for a category.
	 * @param rowId the category's id.
	 * @return the category.
	 * @see Category
	 */
	public Category get(long rowId){
		Cursor cursor = mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + DatabaseHelper.KEY_ROWID + " = " + rowId, null);

		Category category = null;
		if (cursor != null) {
			if(cursor.moveToFirst()){
				category = new Category(cursor);
			}
			cursor.close();
		}
		return category;
	}

	/**
	 * Delete categories with deletion mark.
	 */
	public void removeDeleted() {
		// The bitwise expression matches any row whose deletion bit is set, whatever its other
		// bits are.
		mDb.delete(DATABASE_TABLE, STATUS + "&" + PDFDBAdapter.DELETED, null);
	}

	/**
	 * Sets the state of a category.
	 * @param id category id.
	 * @param state state that the category should be marked with.
	 */
	public void setState(long id, int state) {
		ContentValues cv = new ContentValues();
		// Overwrites the whole status, including a deletion bit set by remove().
		cv.put(STATUS, state);
		mDb.update(DATABASE_TABLE, cv, DatabaseHelper.KEY_ROWID + "=" + id, null);
	}
}
