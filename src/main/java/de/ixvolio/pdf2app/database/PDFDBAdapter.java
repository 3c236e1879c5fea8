/*
 * Stores PDF (magazine) records in the SQLite table PDFs and reads them back, building rows from
 * Magazine objects or raw fields. The status column is a bit set: deletes only OR in the DELETED
 * bit, the read queries skip rows carrying it, and removeDeleted later removes those rows for
 * good. Every method goes through mDb, so a constructor must be handed a database or must open one
 * first. The Context used to open the database is static, so every instance shares the one from
 * the most recent constructor call.
 */
package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.PDFTreeAdapter;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.pdf2app.models.Magazine;
import de.ixvolio.pdf2app.models.PageInfo;

import java.util.ArrayList;
import java.util.List;

import static android.provider.BaseColumns._ID;

public class PDFDBAdapter {

    public static final String COVER = "coverId";
    public static final String NAME = "name";
    public static final String POSITION = "position";
    public static final String SHOW_DATE = "show_date";
    public static final String HIDE_DATE = "hide_date";
    public static final String CATEGORY = "category";
    public static final String SOURCE_URL = "source_url";
    public static final String PATH = "path";
    public static final String TIMESTAMP = "timestamp";
    public static final String STATUS = "status";
    public static final String EMAIL_ENABLED = "email_enabled";
    public static final String PERMISSIONS = "Permissions";
    public static final String VERSION_NUMBER = "version_number";
    public static final String PLAIN_TEXT = "plain_text";
    public static final String DATABASE_TABLE = "PDFs";
    //state variable composed from bitmask
    public static       int    NORMAL            = 0x00;
    /**
     * Flags combine with OR and are tested with AND, so a hidden new entry has status HIDDEN|NEW =
     * 0x21, and a check such as status & DELETED is nonzero only when that bit is set.
     */
    public static       int    HIDDEN            = 0x01;
    public static       int    DELETED           = 0x02;
    public static       int    LOCKED            = 0x04;
    public static       int    PERMANENT         = 0x08;
    public static       int    ERROR             = 0x10;
    public static       int    NEW               = 0x20;
    public static       int    REQUIRES_LOGIN    = 0x40;
    public static       int    REQUIRES_SU       = 0x80;
    public static       int    INCOMPLETE        = 0x100;
    private DatabaseManager dbManager;
    /**
     * Static, so each constructor overwrites it for all instances; open() builds its
     * DatabaseHelper from whichever context was stored last.
     */
    private static Context c;
    private SQLiteDatabase mDb;

    /**
     * Uses the given database directly and does not call open(), so the caller controls whether it
     * is open.
     */
    public PDFDBAdapter(SQLiteDatabase db,Context c)
    {
        mDb = db;
        this.dbManager = new DatabaseManager(c);
        PDFDBAdapter.c=c;
    }

    public PDFDBAdapter(Context c)
    {
        this(c, true);
        this.dbManager = new DatabaseManager(c);
    }

    /**
     * With open false, mDb stays null until open() is called, and any query before that fails.
     */
    public PDFDBAdapter(Context c,boolean open)
    {
        super();
        PDFDBAdapter.c=c;
        this.dbManager = new DatabaseManager(c);
        if(open) open();
    }

    /**
     * Opens a writable database only when none is held or the held one was closed, so calling it
     * again after close() reconnects.
     */
    public void open()
    {
        if(mDb == null || !mDb.isOpen())
        {
            DatabaseHelper dbh = new DatabaseHelper(c);
            mDb = dbh.getWritableDatabase();
        }
    }



    /**
     * The reference is kept after closing, and open() sees isOpen() as false and replaces it.
     */
    public void close()
    {
        if(mDb != null) mDb.close();
    }

    /**
     * Turns the category path into its id through CategoryDBAdapter on the same database, then
     * stores the row through the id-based overload.
     */
    public long insert(long id,int position,long show,long hide,String name,String category,String path,int status,boolean email_enabled,String permission,int version_number,String plain_text)
    {
        return insert(id,position,show,hide,name,getCategory(category),path,status,email_enabled,permission,version_number,plain_text);
    }

    /**
     * CONFLICT_REPLACE makes an existing row with the same _id be deleted and re-inserted, so
     * columns left out here, such as Permissions when permission is null, take their column
     * default instead of the old value. TIMESTAMP records the insert time in whole seconds and is
     * what shouldUpdate later compares. Returns the new row id, or -1 when the insert fails.
     */
    public long insert(long id, int position, long show, long hide, String name, long category, String path,int status,boolean email_enabled,String permission,int version_number,String plain_text)
    {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put(POSITION,position);
        values.put(SHOW_DATE,show);
        values.put(HIDE_DATE,hide);
        values.put(NAME,name);
        values.put(CATEGORY, category);
        values.put(PATH,path);
        values.put(TIMESTAMP, System.currentTimeMillis()/1000);
        values.put(STATUS,status);
        values.put(EMAIL_ENABLED, email_enabled ? 1 : 0);
        if(permission != null)values.put(PERMISSIONS,permission);
        values.put(VERSION_NUMBER, version_number);
        values.put(PLAIN_TEXT, plain_text);
        return mDb.insertWithOnConflict(DATABASE_TABLE,null,values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rewrites every column of the row whose _id matches mag.getId() and refreshes TIMESTAMP.
     * Unlike insert, a null permission leaves the stored Permissions value unchanged because the
     * column is not in the update. Returns the number of rows changed, which is 0 when no row has
     * that id.
     */
    public long update(Magazine mag)
    {
        ContentValues values = new ContentValues();
        values.put(POSITION, mag.getPosition());
        values.put(SHOW_DATE,mag.getShowDate());
        values.put(HIDE_DATE,mag.getHideDate());
        values.put(NAME,mag.getName());
        values.put(CATEGORY, mag.getCategoryId());
        values.put(PATH,mag.getPath());
        values.put(TIMESTAMP, System.currentTimeMillis()/1000);
        values.put(STATUS,mag.getStatus());
        values.put(EMAIL_ENABLED, mag.isEmailEnabled() ? 1 : 0);
     if(mag.getPermissions()!=null){
        Log.e("DEBUG", "PERMISSIONS UPDATE: "+mag.getPermissions());
         values.put(PERMISSIONS, mag.getPermissions());}
        values.put(VERSION_NUMBER, mag.getVersionNumber());
        values.put(PLAIN_TEXT, mag.getPlainText());

        String[] whereArgs = new String[1];
        whereArgs[0]=""+mag.getId();

        return mDb.updateWithOnConflict(DATABASE_TABLE,values,_ID + "=?",whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
    }



    /**
     * Returns the _id of the category registered for the given directory path.
     */
    private long getCategory(String path)
    {
        CategoryDBAdapter adapter = new CategoryDBAdapter(mDb);
        return adapter.getCategory(path).getId();
    }

    /**
     * Copies the id and name of the first PDF row with the same path into tmpFile; when no row
     * matches, tmpFile is left as it was.
     */
    public void fillInfo(PDFTreeAdapter.TreeFile tmpFile) {
        Cursor c = mDb.query(PDFDBAdapter.DATABASE_TABLE, new String[]{PDFDBAdapter.NAME, _ID}, PDFDBAdapter.PATH + "=?", new String[]{tmpFile.path}, null, null, null);
        if (c != null && c.moveToFirst())
        {
            tmpFile.id = c.getLong(c.getColumnIndexOrThrow(_ID));
            tmpFile.name = c.getString(c.getColumnIndexOrThrow(PDFDBAdapter.NAME));
        }
        if (c != null) c.close();
    }

    public long insert(Magazine magazine) {
        return insert(magazine.getId(),magazine.getPosition(), magazine.getShowDate(), magazine.getHideDate(), magazine.getName(), magazine.getCategoryId(), magazine.getPath(),magazine.getStatus(),magazine.isEmailEnabled(),magazine.getPermissions(),magazine.getVersionNumber(),magazine.getPlainText());
}

    /**
     * For each PDF row in the category, sets the DELETED bit in its status, then physically
     * removes its pages and the Shapes and Objects rows tied to them. The PDF rows themselves stay
     * until removeDeleted runs.
     */
    public void deleteByCategory(long category_id){

        Cursor c = mDb.query(PDFDBAdapter.DATABASE_TABLE, new String[]{_ID, STATUS},
                CATEGORY + "=" + category_id, null, null, null, null);

        if (c != null && c.moveToFirst())
        {
            while(!c.isAfterLast()){
            long id = c.getLong(c.getColumnIndexOrThrow(_ID));
            int state = c.getInt(c.getColumnIndex(PDFDBAdapter.STATUS));
            ContentValues values = new ContentValues();
            values.put(PDFDBAdapter.STATUS, state | PDFDBAdapter.DELETED);
            mDb.update(PDFDBAdapter.DATABASE_TABLE, values, _ID + "=" + id, null);

            // Same value as id above; it is used for the Pages lookup and the mag tag.
            long mag_id = c.getLong(c.getColumnIndexOrThrow(_ID));

            // Takes the first column of each Pages row for this PDF as a page id.
            Cursor enum_pages = mDb.query("Pages", null, "pdf=" + (int) mag_id, null, null, null, null);
            enum_pages.moveToFirst();
            String pageIdList = "(";
            List<Integer> allpageIDs = new ArrayList<Integer>();

            while (!enum_pages.isAfterLast()) {
                allpageIDs.add(enum_pages.getInt(0));
                enum_pages.moveToNext();
            }

            // Joins the ids into an SQL list, e.g. pages 4, 7 and 9 give "(4,7,9)".
            int size = allpageIDs.size();
            for (int q = 0; q < size; q++) {
                if (q < size - 1)
                    pageIdList += "" + allpageIDs.get(q) + ",";
                else
                    pageIdList += "" + allpageIDs.get(q);
            }
            pageIdList += ")";


            // A failure here is printed and the loop goes on to the next PDF, so the status bit
            // set above is kept even if some related rows remain.
            try {
                String[] magTag = new String[1];
                magTag[0] = "mag" + (int) mag_id;

                // Only runs with a nonempty list, so no IN clause is issued for a PDF without
                // pages.
                if (size > 0) {
                    mDb.delete("Shapes", " page IN " + pageIdList, null);
                    mDb.delete("Objects", " extras IN " + pageIdList, null);
                }
                mDb.delete("Pages", " pdf = " + (int) mag_id, null);

                // Removes Objects keyed by the tag "mag" plus the PDF id, e.g. "mag12", and any
                // whose value contains that tag.
                mDb.execSQL("DELETE FROM Objects WHERE name = '" + magTag[0] + "'");
                mDb.execSQL("DELETE FROM Objects WHERE value like '%" + magTag[0] + "%'");
            }catch(Exception e){
                e.printStackTrace();
            }
            c.moveToNext();
        }
        }

        if (c != null) c.close();

    }

    /**
     * Soft delete: ORs DELETED into each row with this path and keeps the other bits, so a status
     * of NEW (0x20) becomes 0x22.
     */
    public void delete(String path)
    {
        Cursor c = mDb.query(PDFDBAdapter.DATABASE_TABLE, new String[]{_ID, STATUS},
                PATH + "=?", new String[]{path}, null, null, null);

        if (c != null && c.moveToFirst())
        {
            while(!c.isAfterLast()){
                int state = c.getInt(c.getColumnIndexOrThrow(PDFDBAdapter.STATUS));
                ContentValues values = new ContentValues();
                values.put(PDFDBAdapter.STATUS, state | PDFDBAdapter.DELETED);
                mDb.update(PDFDBAdapter.DATABASE_TABLE, values, _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)), null);
                c.moveToNext();
            }
        }
        if (c != null) c.close();
    }

    /**
     * Returns true when no row has the magazine's path, or when the first such row's stored
     * TIMESTAMP is lower than pdf.getUpdatedAt(). For example, a stored 1000 against 1200 gives
     * true, and equal values give false.
     */
    public boolean shouldUpdate(Magazine pdf)
    {
        boolean should = true;
        Cursor c = mDb.query(PDFDBAdapter.DATABASE_TABLE, new String[]{TIMESTAMP, _ID}, PDFDBAdapter.PATH + "=?",
                new String[]{pdf.getPath()}, null, null, null);
        Log.d("DEBUG", "should update pdf path: " + pdf.getPath());
        if (c != null && c.moveToFirst())
        {
            long ts = c.getLong(c.getColumnIndexOrThrow(PDFDBAdapter.TIMESTAMP));
            if (ts < pdf.getUpdatedAt())
            {
                should = true;
            }
            else should = false;
        }
        if (c != null) c.close();
        Log.e("DEBUG", "magazine shouldUpdate : " + should +"name " + pdf.getName());
        return should;
    }

    /**
     * Looks the row up by _id and returns true when none exists or its stored version number is
     * lower than the magazine's. For example, a stored 3 against 4 gives true, and 4 against 4
     * gives false. Each branch closes the cursor before returning.
     */
    public boolean shouldUpdateVN(Magazine pdf){
        boolean should = true;
        Cursor c = null;
        String strCommand = "SELECT * FROM " + PDFDBAdapter.DATABASE_TABLE + " WHERE "+_ID+" = "+pdf.getId();
        c = mDb.rawQuery(strCommand, null);
        if(c!=null)
        {
            if(c.getCount()>0)
            {
                c.moveToFirst();
                if((c.getInt(c.getColumnIndex(PDFDBAdapter.VERSION_NUMBER)) < pdf.getVersionNumber())){
                    should = true;
                    Log.d("DEBUG", "magazine " + pdf.getName() +" should be updated version number: "+c.getInt(c.getColumnIndex(PDFDBAdapter.VERSION_NUMBER)));
                    c.close();
                }
                else{

                    Log.d("DEBUG", "magazine " + pdf.getName()+" should not be updated version number: "+c.getInt(c.getColumnIndex(PDFDBAdapter.VERSION_NUMBER)));
                    should = false;
                    c.close();
                }
                Log.e("DEBUG", "magazine should update VN: " + should + "name " + pdf.getName());
            }
            else {c.close();}}
        return should;

    }

    public ArrayList<PageInfo> getPages(String path, int dpi)
    {
        return null;
    }

    /**
     * Sets the status of the PDF with the given id.
     */
    public void markPDF(long id, int status)
    {
        ContentValues values = new ContentValues();
        values.put(STATUS, status);
        mDb.update(DATABASE_TABLE, values, _ID + "=" + id, null);
    }

    /**
     * Keeps only entries whose isShown() is true.
     */
    public ArrayList<Category> getPDFs(String basePath)
    {
        return getPDFs(basePath, true);
    }

    /**
     * Returns the PDFs below basePath that aren't flagged as deleted, optionally only those that are shown.
     */
    public ArrayList<Category> getPDFs(String basePath, boolean weedUnworthies)
    {
        ArrayList<Category> pdfs = new ArrayList<Category>();
        long catId = -1;
        Cursor c;
        if(!GlobalConfig.getBaseDirectory().equals(basePath))
        {
            c = mDb.query("Categories", null, PATH + "=?", new String[]{basePath}, null, null, POSITION);
            if (c != null)
            {
                if (c.moveToFirst())
                    catId = c.getLong(c.getColumnIndexOrThrow(_ID));
                c.close();
            }
        }
        else
            catId = 0;

        MY_DEBUG.LOG(getClass(), "basePath: " + basePath);

        // For a known category, the "/%" pattern matches only entries inside that directory:
        // "/a/b/%" matches "/a/b/x.pdf" but not "/a/bc.pdf". The other branch uses basePath + "%",
        // which matches both.
        if(catId > 0)
            c = mDb.query(DATABASE_TABLE, null, PATH + " like ? AND " + STATUS + "&" + PDFDBAdapter.DELETED + "=0", new String[]{basePath + "/%"}, null, null, POSITION);
        else
            c = mDb.query(DATABASE_TABLE, null, PATH + " like ? AND " + STATUS + "&" + DELETED + "=0", new String[]{basePath + "%"}, null, null, POSITION);

        if (c != null && c.moveToFirst())
        {
            while (!c.isAfterLast())
            {
                // Each PDF row is wrapped as a Category built from the cursor, so results are
                // ordered by position and then filtered by isShown().
                Category p = new Category(c);
                if (!weedUnworthies || p.isShown())
                    pdfs.add(p);
                c.moveToNext();
            }
        }

        if (c != null) c.close();
        return pdfs;
    }

    /**
     * Looks up by _id when the id is positive and by path otherwise. The result starts as true, so
     * a magazine with no stored row counts as deleted.
     */
    public boolean isDeleted(Magazine mag)
    {
        boolean deleted = true;
        Cursor c;
        if(mag.getId() > 0)
            c = mDb.query(DATABASE_TABLE, new String[]{"status", "_id"}, "_id=" + mag.getId(), null, null, null, null);
            else
        c = mDb.query(DATABASE_TABLE, new String[]{"status", "_id"}, PDFDBAdapter.PATH + "=?", new String[]{mag.getPath()}, null, null, null);

        if (c != null && c.moveToFirst())
        {
            if ((c.getInt(c.getColumnIndexOrThrow(STATUS)) & PDFDBAdapter.DELETED) > 0)
                deleted = true;
            else deleted = false;
        }
        if (c != null) c.close();
        return deleted;
    }

    /**
     * Returns null both when no row has this id and when the row carries the DELETED bit.
     */
    public Magazine get(long id)
    {
        Magazine mag = null;
        Cursor c = mDb.query(DATABASE_TABLE, null, STATUS + "&" + PDFDBAdapter.DELETED + " == 0 AND " + _ID + " == " + id, null, null, null, null);
        if (c != null && c.moveToFirst())
            mag = new Magazine(c);
        if (c != null) c.close();
        return mag;
    }

    /**
     * Returns every row without the DELETED bit, in the order the query returns them, and an empty
     * list when there are none.
     */
    public ArrayList<Magazine> getAll()
    {
        ArrayList<Magazine> pdfs = new ArrayList<Magazine>();
        Cursor c = mDb.query(DATABASE_TABLE, null, STATUS + "&" + PDFDBAdapter.DELETED + " == 0", null, null, null, null);
        if (c != null && c.moveToFirst())
        {
            while (!c.isAfterLast())
            {
                pdfs.add(new Magazine(c));
                c.moveToNext();
            }
        }
        if (c != null) c.close();
        return pdfs;
    }


    /**
     * SQLite treats a nonzero expression as true, so status&DELETED as the WHERE clause removes
     * exactly the rows a soft delete has flagged.
     */
    public void removeDeleted()
    {
        mDb.delete(DATABASE_TABLE, STATUS + "&" + PDFDBAdapter.DELETED, null);
    }

    /**
     * Replaces the whole status value rather than OR-ing in a bit, so any flags not included in
     * newState are cleared.
     */
    public void setState(long id, int newState)
    {
        ContentValues values = new ContentValues();
        values.put(STATUS, newState);
        mDb.update(DATABASE_TABLE, values, _ID + "=" + id, null);
    }
}
