/*
 * Links Objects rows to views through the Settings2Views table, where each row pairs an object id
 * with a view id. insert, populate and connect add links, and getButtons joins the table with
 * Objects to read back the value of each object linked to a view. The database handle is passed in
 * or opened from the context, with a choice of writable or readable.
 */
package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;

import java.util.ArrayList;
import java.util.HashMap;

public class Res2ViewDBAdapter {
    public static final String DATABASE_TABLE = "Settings2Views";
    public static final String SETTING = "setting_id";
    public static final String VIEW = "view_id";

    private Context ctx;
    private SQLiteDatabase mDb;


    public Res2ViewDBAdapter(SQLiteDatabase mDb) {
        this.mDb = mDb;
    }

    public Res2ViewDBAdapter(Context _ctx) {
        // Delegates with open true, so the handle is opened writable at construction.
        this(_ctx, true);
    }

    public Res2ViewDBAdapter(Context _ctx, boolean open) {
        this(_ctx, open, true);
    }
    
    public Res2ViewDBAdapter(Context _ctx, boolean open, boolean writable) {
        ctx = _ctx;
        if (open)
            open(writable);
    }

    public void open() {
        open(true);
    }
    
    /**
     * No argument means writable; false switches to getReadableDatabase. An already open handle is
     * kept whichever mode was asked for.
     */
    public void open(boolean writable) {
        if(mDb == null || !mDb.isOpen()) {
        	if(writable)
        		mDb = new DatabaseHelper(ctx).getWritableDatabase();
    		else
    			mDb = new DatabaseHelper(ctx).getReadableDatabase();
        }
    }

    public void close() {
        if (mDb != null)
            mDb.close();
    }

    /**
     * Returns the new row id, or -1 on failure. Pairs are not checked for duplicates, so inserting
     * the same pair twice makes getButtons return that value twice.
     */
    public long insert(long object_id, long view_id) {
        ContentValues values = new ContentValues();
        values.put(SETTING, object_id);
        values.put(VIEW, view_id);
	    return mDb.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Each of the three keys must be present, because a missing key gives null and unboxing it to
     * long throws NullPointerException.
     */
    public void populate(HashMap<String, Long> buttons) {
        insert(buttons.get("coverflow"), ActionBarMain.VIEW_ID);
        insert(buttons.get("listview"), ActionBarMain.VIEW_ID);
        insert(buttons.get("vcard"), ActionBarMain.VIEW_ID);
    }

    /**
     * Returns the value of each linked object as an int; the list is empty, never null, when none
     * match.
     */
    public ArrayList<Integer> getButtons(long viewId) {
        Cursor cur = mDb.rawQuery("SELECT Objects.value FROM "+DATABASE_TABLE+", Objects "+
                " WHERE Objects._id="+DATABASE_TABLE+"."+SETTING+
                " and "+DATABASE_TABLE+"."+VIEW + "=" + viewId, null);
        ArrayList<Integer> buttons = new ArrayList<Integer>();
        if (cur != null && cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                buttons.add(cur.getInt(cur.getColumnIndexOrThrow("value")));
                cur.moveToNext();
            }
        }
        if(cur != null)
            cur.close();
        return buttons;
    }

    public void connect(String object, long viewID) {
        ObjectsDBAdapter rdb = new ObjectsDBAdapter(mDb);
        // The id found for the name is stored as is, so whatever getObjectByName returns for an
        // unknown name becomes the link.
        long objectID = rdb.getObjectByName(object);
        insert(objectID, viewID);
    }
}
