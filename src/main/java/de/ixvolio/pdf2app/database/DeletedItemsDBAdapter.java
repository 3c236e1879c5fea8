/*
 * Reads and writes rows of the deleted-items table, each holding an item id, a name and an integer
 * type. It works either on a connection handed in or on one it opens itself from a context, and
 * close closes whichever connection it holds.
 */
package de.ixvolio.pdf2app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixvolio.pdf2app.models.DeletedItem;

import java.util.ArrayList;

/**
 * 
 *	schema for deleted items
 *
 */
public class DeletedItemsDBAdapter {

	public static final String DATABASE_TABLE = "deletedItems";
	public static final String KEY_ID = "itemId";
	public static final String ITEM_NAME = "itemName";
	public static final String ITEM_TYPE = "itemType";

	private Context ctx;
	/**
	 * When built by DatabaseManager this is the shared connection, so close here closes it for
	 * every adapter built on it.
	 */
	private SQLiteDatabase mDb;

	public DeletedItemsDBAdapter(SQLiteDatabase db) {
		this.mDb = db;
	}

	public DeletedItemsDBAdapter(Context ctx) {
		this(ctx, true);
	}
	
	/**
	 * Passing false leaves mDb null until open is called.
	 */
	public DeletedItemsDBAdapter(Context ctx, boolean open) {
		this.ctx = ctx;
		if(open)
			this.open();
	}

	public void open() {
		if(mDb == null || !mDb.isOpen())
			this.mDb = new DatabaseHelper(ctx).getWritableDatabase();
	}

	public void close() {
		if(this.mDb != null)
			this.mDb.close();
	}

	public void removeAll() {
		mDb.execSQL("DELETE FROM "+DATABASE_TABLE+";");
	}

	public void insert(long itemId, String itemName, int itemType) {
		// Values are bound as arguments, so a name containing quotes is stored exactly as given.
		mDb.execSQL("INSERT INTO "
				+ DATABASE_TABLE
				+ " ("+KEY_ID+","+ITEM_NAME+","+ITEM_TYPE+") VALUES "
				+ "(?,?,?);", new Object[] { itemId, itemName, itemType });
	}
	
	/**
	 * Returns every row whose type equals itemType. The loop runs getCount times, so an empty
	 * result yields an empty list.
	 */
	public ArrayList<DeletedItem> getDeletedCategories(int itemType) {
		ArrayList<DeletedItem> deletedCategories = new ArrayList<DeletedItem>();
		Cursor cursor = mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE "+ITEM_TYPE+"="+itemType+";", null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			DeletedItem item = new DeletedItem(cursor.getLong(cursor.getColumnIndex(KEY_ID)), cursor.getString(cursor.getColumnIndex(ITEM_NAME)), cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
			cursor.moveToNext();
			deletedCategories.add(item);
		}
		cursor.close();
	    return deletedCategories;
	}

}
