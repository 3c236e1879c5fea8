/*
 * Stores and queries rows of the Objects table: named values with a URL, server id, type code,
 * extras, timestamp, position and status. Inserts either let SQLite pick the _id or replace the
 * row with a given one. Lookups return a single value, id or Resource, or lists of media rows.
 * remove flags matching rows as deleted and passes their ids on to the PDF adapter. A few helpers
 * only apply Android resources to views and ignore the table. populate seeds a fixed image row
 * plus three button rows and returns the button row ids by name.
 */
package de.ixvolio.pdf2app.database;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.models.GalleryInfo;
import de.ixvolio.pdf2app.models.Layer;
import de.ixvolio.pdf2app.models.Resource;
import de.ixvolio.wintech.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjectsDBAdapter
{

    public static final String DATABASE_TABLE = "Objects";

    public static final String NAME = "name";

    public static final String VALUE = "value";

    public static final String URL = "url";

    public static final String TYPE = "type";

    public static final String SERVER_ID = "server_id";

    public static final String TIMESTAMP = "timestamp";

    public static final String EXTRAS = "extras";

    public static final String PATH = "path";

    /**
     * Holds bit flags; remove ORs PDFDBAdapter.DELETED into it rather than deleting the row.
     */
    public static final String STATUS = "status";
    public static final String POSITION = "position";

    /**
     * Values of the type column. getAll reads FILM, IMAGE and GALLERY, and getGallery reads
     * GALLERY.
     */
    public static final int TEXT = 1, IMAGE = 2, FILM = 3, COLOUR = 4, BUTTON =
        5, INTERNAL_LINK = 6, EXTERNAL_LINK = 7, GALLERY = 8;

    /**
     * Used by the background setters and by remove, which passes it to PDFDBAdapter; the
     * single-argument database constructor leaves it null.
     */
    private Context ctx = null;

    private SQLiteDatabase mDb;

    public ObjectsDBAdapter(SQLiteDatabase db)
    {
        this(db, null);
    }

    public ObjectsDBAdapter(SQLiteDatabase db, Context context)
    {
        mDb = db;
        ctx = context;
    }

    public ObjectsDBAdapter(Context ctx)
    {
        this(ctx, true);
    }

    public ObjectsDBAdapter(Context ctx, boolean open)
    {
        this(ctx, open, true);
    }

    /**
     * With open false, mDb stays null until open is called.
     */
    public ObjectsDBAdapter(Context ctx, boolean open, boolean writable)
    {
        this.ctx = ctx;
        if (open) {
            open(writable);
        }
    }

    public void open()
    {
        open(true);
    }

    /**
     * Keeps an existing open connection as it is, even if it was opened readable and writable is
     * now true.
     */
    public void open(boolean writable)
    {
        if(mDb == null || !mDb.isOpen()) {
        	if (writable)
	            mDb = (new DatabaseHelper(ctx)).getWritableDatabase();
	        else
	            mDb = (new DatabaseHelper(ctx)).getReadableDatabase();
        }
    }

    public void close()
    {
    	if(mDb != null)
    		mDb.close();
    }

    /**
     * Add content into database
     */
    public long
        insert(long id, String name, String value, String url, long _server_id,
            String extras, int type, int position)
    {
        // The numeric server id is stored as its decimal string, so 42 becomes "42".
        return insert(id, name, value, url, Long.toString(_server_id), extras,
            type, position);
    }

    /**
     * Add content into database, replacing a row with the same id
     */
    public long
        insert(long id, String name, String value, String url,
            String _server_id, String extras, int type, int position)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", id);
        initialValues.put(NAME, name);
        initialValues.put(VALUE, value);
        initialValues.put(URL, url);
        initialValues.put(SERVER_ID, _server_id);
        initialValues.put(TYPE, type);
        initialValues.put(EXTRAS, extras);
        // Stored in whole seconds; 5999 ms becomes 5.
        initialValues.put(
            TIMESTAMP,
            System.currentTimeMillis() / 1000);
        initialValues.put(POSITION, position);
        // CONFLICT_REPLACE removes any existing row with this _id before inserting, so the call
        // acts as an upsert. It returns the row id, or -1 on error.
        return mDb.insertWithOnConflict(DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long
        insert(String name, String value, String url, long _server_id,
            String extras, int type, int position)
    {
        return insert(name, value, url, Long.toString(_server_id), extras,
            type, position);
    }

    public long
        insert(String name, String value, String url, String _server_id,
            String extras, int type, int position)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(NAME, name);
        initialValues.put(VALUE, value);
        initialValues.put(URL, url);
        initialValues.put(SERVER_ID, _server_id);
        initialValues.put(TYPE, type);
        initialValues.put(EXTRAS, extras);
        initialValues.put(
            TIMESTAMP,
            System.currentTimeMillis() / 1000);
        initialValues.put(POSITION, position);
        // No _id is given, so each successful call adds a new row and returns its row id, or -1 on
        // error.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public long insert(Resource pic)
    {
        ContentValues initialValues = new ContentValues();
        // Ids of zero or below are left out, so SQLite assigns one; a positive id replaces the row
        // that has it.
        if (pic.getId() > 0) {
            initialValues.put("_id", pic.getId());
        }
        initialValues.put(NAME, pic.getName());
        initialValues.put(VALUE, pic.getValue());
        initialValues.put(URL, pic.getUrl());
        initialValues.put(SERVER_ID, pic.getServerId());
        initialValues.put(TYPE, pic.getType());
        initialValues.put(EXTRAS, pic.getExtras());
        
        initialValues.put(TIMESTAMP, System.currentTimeMillis() / 1000);
        initialValues.put(POSITION, pic.getPosition());
        // The returned row id, -1 on failure, is written back into pic.
        pic.setId(mDb.insertWithOnConflict(DATABASE_TABLE, null,initialValues, SQLiteDatabase.CONFLICT_REPLACE));
        return pic.getId();
    }

    public boolean remove(String path) {
        boolean result = true;
        // Finds every row whose path equals the argument; the result is false only when none
        // matches.
        Cursor cursor =
            mDb.query(DATABASE_TABLE, new String[] { "_id", STATUS },
                PATH + "=?", new String[] { path }, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            result = false;
        } else {
            PDFDBAdapter pdfs = new PDFDBAdapter(mDb, ctx);
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                int prevState = cursor.getInt(cursor.getColumnIndex(STATUS));

                ContentValues args = new ContentValues();
                // The OR keeps earlier flags: other bits already set stay set and DELETED is
                // added, and flagging a row twice changes nothing.
                args.put(STATUS, prevState | PDFDBAdapter.DELETED);

                mDb.update(DATABASE_TABLE, args, "_id=" + id, null);
                // Each flagged row's id is passed as a category id to the PDF adapter, which
                // shares this connection.
                pdfs.deleteByCategory(id);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Gets the resource value
     */
    public String getResourceValue(int id)
    {
        String path = null;
        Cursor cursor =
            mDb.query(
                DATABASE_TABLE,
                new String[] { VALUE },
                "_id = " + id,
                null,
                null,
                null,
                null);
        // Returns null when no row has this id.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            path = cursor.getString(cursor.getColumnIndexOrThrow(VALUE));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    /**
     * Sets the image of the given view
     */
    public boolean setupImageView(int id, ImageView image)
    {
        // These setup helpers use only the given resource id and never touch the table; each
        // always returns true.
        image.setImageResource(id);
        return true;
    }

    /**
     * Sets the background of the given object
     */
    public boolean setupBackground(int id, View action)
    {
        // Requires ctx, which the database-only constructor leaves null.
        action.setBackgroundDrawable(ctx.getResources().getDrawable(id));
        return true;
    }

    /**
     * Sets the background of the given object
     */
    public boolean setupBarBackground(int id, ActionBar action)
    {
        action.setBackgroundDrawable(ctx.getResources().getDrawable(id));
        return true;
    }

    /**
     * Sets the text for the given View
     */
    public boolean setupText(int id, TextView view)
    {
        view.setText(id);
        return true;
    }

    /**
     * Returns the _id of the first matching row, or 0 when no row has this name.
     */
    public long getObjectByName(String name)
    {
        long id = 0;
        Cursor cursor =
            mDb.query(
                DATABASE_TABLE,
                new String[] { "_id" },
                NAME + "=?",
                new String[] { name },
                null,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    public Resource getResource(long id)
    {
        Resource res = null;
        Cursor cursor =
            mDb.query(DATABASE_TABLE, null, "_id=" + id, null, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            res = new Resource(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Selects gallery rows whose extras equal the layer id, ordered by name as a number, so names
     * "2" and "10" come out as 2 then 10 rather than in text order.
     */
    public Resource getGallery(Layer layer)
    {
        GalleryInfo gallery = new GalleryInfo();
        Cursor cursor =
            mDb.query(DATABASE_TABLE, null, EXTRAS + "=" + layer.getId()
                + " and " + TYPE + "=" + GALLERY, null, null, null, "CAST(" + NAME
                + " AS INTEGER)");
        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<Resource> pics = new ArrayList<Resource>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                pics.add(new Resource(cursor));
                cursor.moveToNext();
            }
            // When nothing matches, pics is never set and an empty GalleryInfo is returned through
            // the Resource return type.
            gallery.setPics(pics);
        }
        if (cursor != null) {
            cursor.close();
        }
        return gallery;
    }

    /**
     * Only film, image and gallery rows are returned; with no such rows the list is empty.
     */
    public ArrayList<Resource> getAll() {
        ArrayList<Resource> resources = new ArrayList<Resource>();
        Cursor cursor =
            mDb.query(DATABASE_TABLE, null,
                TYPE + " in (" + FILM + ", " + IMAGE + ", " + GALLERY
                    + ")", null, null, null, null);
        
        if (cursor != null && cursor.moveToFirst()) {
        	while (!cursor.isAfterLast()) {
            	resources.add(new Resource(cursor));
                if (cursor != null) {
            		cursor.moveToNext();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return resources;
    }
    
    /**
     * These inserts give no _id, so each call adds fresh rows. The map holds each new row id, or
     * -1 on failure, keyed by button name.
     */
    private HashMap<String, Long> addButtons() {
        HashMap<String, Long> buttons = new HashMap<String, Long>();

        buttons.put(
            "coverflow",
            insert(
                "coverflow",
                Integer.toString(R.drawable.coverview_selected_android),
                "", 0L, "", BUTTON, 0));
        buttons.put(
            "listview",
            insert(
                "listview",
                Integer.toString(R.drawable.listview_android),
                "", 0L, "", BUTTON, 0));
        buttons.put(
            "vcard",
            insert(
                "vcard",
                Integer.toString(R.drawable.vcardnew),
                "", 0L, "", BUTTON, 0));

        return buttons;
    }

    public String getPath(String url)
    {
        Cursor cursor =
            mDb.query(
                DATABASE_TABLE,
                new String[] { VALUE },
                URL + "=?",
                new String[] { url },
                null,
                null,
                null);
        String path = null;
        // A null cursor makes this throw, and the method then returns an empty string. A cursor
        // with no rows gives null instead.
        try {
            cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndexOrThrow(VALUE));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }


    public HashMap<String, Long> populate()
    {
    	// The fixed id makes this insert replace the same row on every call, while addButtons adds
    	// its button rows anew each time.
    	insert(
            2130837526L,
            "spot.png",
            GlobalConfig.getBaseDirectory()+"/icons/spot.png",
            "",
            "wallpaper",
            "",
            ObjectsDBAdapter.IMAGE,0);
        return addButtons();
    }
}
