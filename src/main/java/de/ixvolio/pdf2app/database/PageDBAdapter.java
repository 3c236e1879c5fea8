/*
 * Reads and writes the Pages table, one row per page of a PDF. Writes first save each of a page's
 * four buttons as an Objects row through ObjectsDBAdapter and keep that row's id in the page's
 * column. Reads build a PageInfo from each cursor row, then attach layers from ShapesDBAdapter and
 * button objects from ObjectsDBAdapter, and turn the pair row id into a page number. One
 * SQLiteDatabase handle backs every call; it is either passed in or opened by open() from the
 * context. deletePages also removes the Shapes and Objects rows tied to the pages it deletes.
 */
package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.models.PageInfo;

import java.util.ArrayList;

public class PageDBAdapter {
    /**
     * These names are used both to fill ContentValues and to read cursor columns, so each must
     * match a column name of the Pages table.
     */
    public static final String DATABASE_TABLE = "Pages";
    public static final String PDF = "pdf";
    public static final String PAGE = "page";
    public static final String NAME = "name";
    public static final String SHOW_DATE = "show_date";
    public static final String HIDE_DATE = "hide_date";
    public static final String INTERNAL_LINK_BUTTON = "internal_link_button";
    public static final String EXTERNAL_LINK_BUTTON = "external_link_button";
    public static final String GALLERY_BUTTON = "gallery_button";
    public static final String VIDEO_BUTTON = "video_button";
    public static final String TIMESTAMP = "timestamp";
    public static final String PAIR = "pair";
    /**
     * getSomePages tests this column bitwise against PDFDBAdapter.REQUIRES_SU, even though the
     * insert methods put a string into it.
     */
    public static final String STATUS = "status";
    public static final String EMAIL_ENABLED = "email_enabled";
    public static final String PLAIN_TEXT = "plain_text";

    /**
     * Only open() uses ctx, to build a DatabaseHelper; the handle-taking constructor leaves it
     * null.
     */
    private Context ctx;
    private SQLiteDatabase mDb;



    /**
     * Shares a handle the caller already opened; close() on this adapter closes that shared handle
     * too.
     */
    public PageDBAdapter(SQLiteDatabase mDb) {
        this.mDb = mDb;
    }

    public PageDBAdapter(Context _ctx) {
        this(_ctx, true);
    }

    /**
     * With open false, mDb stays null until open() is called, so any query before that fails.
     */
    public PageDBAdapter(Context _ctx, boolean open) {
        ctx = _ctx;
        if (open)
            open();
    }

    public void open() {
        // Opens a new handle only when there is none or the old one was closed, so repeated open()
        // calls keep the same connection.
        if(mDb == null || !mDb.isOpen())
            mDb = new DatabaseHelper(ctx).getWritableDatabase();
    }

    public void close() {
        if (mDb != null)
            mDb.close();
    }

    /**
     * No _id is given, so SQLite assigns the row id; the name and button columns are left unset,
     * the insert result is discarded, and billetID goes into STATUS.
     */
    public void insert(long pdf, int pagenumber, long showDate, long hideDate, int pair, String billetID, boolean emailEnabled, String plainText) {
        ContentValues values = new ContentValues();
        values.put(PDF, pdf);
        values.put(PAGE, pagenumber);
        values.put(SHOW_DATE, showDate);
        values.put(HIDE_DATE, hideDate);
        // The timestamp is stored in whole seconds: 12,345 ms becomes 12.
        values.put(TIMESTAMP, System.currentTimeMillis()/1000);
        values.put(PAIR, pair);
        values.put(STATUS, billetID);
        values.put(EMAIL_ENABLED, emailEnabled);
        values.put(PLAIN_TEXT, plainText);
        mDb.insert(DATABASE_TABLE, null, values);
    }

    /**
     * The explicit _id with CONFLICT_REPLACE makes this insert-or-overwrite: a row with the same
     * id is deleted and replaced. Button ids are stored as given, without touching Objects, and
     * the result is the row id or -1 on failure.
     */
    public long insert(long _id, long pdf, int pagenumber, long showDate, long hideDate, long internal_button, long external_button, long gallery_button,long video_button, int pair, String billetID, String name, boolean emailEnabled, String plainText) {
        ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put(PDF, pdf);
        values.put(PAGE, pagenumber);
        values.put(SHOW_DATE, showDate);
        values.put(HIDE_DATE, hideDate);
        values.put(INTERNAL_LINK_BUTTON, internal_button);
        values.put(EXTERNAL_LINK_BUTTON, external_button);
        values.put(GALLERY_BUTTON, gallery_button);
        values.put(VIDEO_BUTTON, video_button);
        values.put(TIMESTAMP, System.currentTimeMillis()/1000);
        values.put(PAIR, pair);
        values.put(STATUS, billetID);
        values.put(NAME, name);
        values.put(EMAIL_ENABLED, emailEnabled);
        values.put(PLAIN_TEXT, plainText);
        return mDb.insertWithOnConflict(DATABASE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Saves each non-null button through ObjectsDBAdapter so that its id can go into the page row,
     * then inserts or replaces the page row and returns its row id, or -1.
     */
    public long insert(PageInfo p) {
        ContentValues values = new ContentValues();
        // An id of 0 or below leaves _id out so SQLite picks a new row id; a positive id
        // overwrites the row with that id.
        if (p.getId() > 0)
            values.put("_id", p.getId());
        values.put(PDF, p.getPdf());
        values.put(PAGE, p.getPageNum());
        values.put(SHOW_DATE, p.getShowDate());
        values.put(HIDE_DATE, p.getHideDate());
        ObjectsDBAdapter oDB = new ObjectsDBAdapter(mDb);
        if (p.getInternal_button() != null)
            try {
                String url = p.getInternal_button().getUrl();
                // The button's value is set to the path getPath finds for its url before the
                // insert, so the stored object carries that path.
                p.getInternal_button().setValue(oDB.getPath(url));
                oDB.insert(p.getInternal_button());
                // getId is read after oDB.insert, so the column gets whatever id the button holds
                // once that call returns.
                values.put(INTERNAL_LINK_BUTTON, p.getInternal_button().getId());
            }catch(Exception e){
                // Any exception while saving a button stores 0, the same as an absent button, and
                // the page row is still written.
                values.put(INTERNAL_LINK_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(INTERNAL_LINK_BUTTON, 0);
        }
        if (p.getExternal_button() != null)
            try {
                String url = p.getExternal_button().getUrl();
                p.getExternal_button().setValue(oDB.getPath(url));
                oDB.insert(p.getExternal_button());
                values.put(EXTERNAL_LINK_BUTTON, p.getExternal_button().getId());
            }catch(Exception e){
                values.put(EXTERNAL_LINK_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(EXTERNAL_LINK_BUTTON, 0);
        }
        if (p.getGallery_button() != null)
            try {
                String url = p.getGallery_button().getUrl();
                p.getGallery_button().setValue(oDB.getPath(url));
                oDB.insert(p.getGallery_button());

                values.put(GALLERY_BUTTON, p.getGallery_button().getId());
            }catch(Exception e){
                values.put(GALLERY_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(GALLERY_BUTTON, 0);
        }
        if (p.getVideo_button() != null)
            try {
                String url = p.getVideo_button().getUrl();
                p.getVideo_button().setValue(oDB.getPath(url));
                oDB.insert(p.getVideo_button());

                values.put(VIDEO_BUTTON, p.getVideo_button().getId());
            }catch(Exception e){
                values.put(VIDEO_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(VIDEO_BUTTON, 0);
        }
        values.put(TIMESTAMP, System.currentTimeMillis()/1000);
        values.put(PAIR, p.getPair());
        values.put(STATUS, p.getStatus());
        values.put(NAME, p.getName());
        values.put(EMAIL_ENABLED, p.isEmailEnabled());
        values.put(PLAIN_TEXT, p.getPlainText());
        return mDb.insertWithOnConflict(DATABASE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Handles buttons the same way as insert(PageInfo), but never sets _id and writes to the row
     * whose _id equals p.getId(). Returns the number of rows changed, 0 when no row has that id.
     */
    public long update(PageInfo p) {
        ContentValues values = new ContentValues();
        values.put(PDF, p.getPdf());
        values.put(PAGE, p.getPageNum());
        values.put(SHOW_DATE, p.getShowDate());
        values.put(HIDE_DATE, p.getHideDate());
        ObjectsDBAdapter oDB = new ObjectsDBAdapter(mDb);
        if (p.getInternal_button() != null)
            try {
                String url = p.getInternal_button().getUrl();
                p.getInternal_button().setValue(oDB.getPath(url));
                // Buttons go through oDB.insert here as well, and their ids after that call
                // replace the page's button columns.
                oDB.insert(p.getInternal_button());
                values.put(INTERNAL_LINK_BUTTON, p.getInternal_button().getId());
            }catch(Exception e){
                values.put(INTERNAL_LINK_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(INTERNAL_LINK_BUTTON, 0);
        }
        if (p.getExternal_button() != null)
            try {
                String url = p.getExternal_button().getUrl();
                p.getExternal_button().setValue(oDB.getPath(url));
                oDB.insert(p.getExternal_button());
                values.put(EXTERNAL_LINK_BUTTON, p.getExternal_button().getId());
            }catch(Exception e){
                values.put(EXTERNAL_LINK_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(EXTERNAL_LINK_BUTTON, 0);
        }
        if (p.getGallery_button() != null)
            try {
                String url = p.getGallery_button().getUrl();
                p.getGallery_button().setValue(oDB.getPath(url));
                oDB.insert(p.getGallery_button());

                values.put(GALLERY_BUTTON, p.getGallery_button().getId());
            }catch(Exception e){
                values.put(GALLERY_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(GALLERY_BUTTON, 0);
        }
        if (p.getVideo_button() != null)
            try {
                String url = p.getVideo_button().getUrl();
                p.getVideo_button().setValue(oDB.getPath(url));
                oDB.insert(p.getVideo_button());

                values.put(VIDEO_BUTTON, p.getVideo_button().getId());
            }catch(Exception e){
                values.put(VIDEO_BUTTON, 0);
                e.printStackTrace();
            }
        else{
            values.put(VIDEO_BUTTON, 0);
        }
        values.put(TIMESTAMP, System.currentTimeMillis()/1000);
        values.put(PAIR, p.getPair());
        values.put(STATUS, p.getStatus());
        values.put(NAME, p.getName());
        values.put(EMAIL_ENABLED, p.isEmailEnabled());
        values.put(PLAIN_TEXT, p.getPlainText());
        // The id is turned into a string because selection arguments are strings.
        String where[] = {p.getId() + ""};
        return mDb.updateWithOnConflict(DATABASE_TABLE, values, "_id=?", where, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isGoneOff(PageInfo activePage) {
        if (activePage.getTimestamp() != 0) {
            Cursor cursor = mDb.query(DATABASE_TABLE, new String[]{TIMESTAMP}, "_id=" + activePage.getId(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP));
            }
            if (cursor != null)
                cursor.close();
        }
        return true;
    }

    /**
     * Finds the PDFs row by path and loads its pages. Returns null when no PDF has that path;
     * otherwise returns a list that may be empty. Only the first matching PDF row is used.
     */
    public ArrayList<PageInfo> getPages(String path) {
        Cursor pdfCursor = mDb.query("PDFs", new String[]{"_id"}, "path=?", new String[]{path}, null, null, null);
        ArrayList<PageInfo> pages = null;

        if (pdfCursor != null && pdfCursor.moveToFirst()) {
            long id = pdfCursor.getLong(pdfCursor.getColumnIndexOrThrow("_id"));
            pages = getPages(id);
            MY_DEBUG.LOG(getClass(), "PageDBAdapter pageList cursor " + pdfCursor.getCount());
            MY_DEBUG.LOG(getClass(), "PageDBAdapter pageList pages " + pages.size());
        }
        if (pdfCursor != null)
            pdfCursor.close();
        // The null check keeps the log line from throwing when the path matched no PDF.
        if (pages != null)
            MY_DEBUG.LOG(getClass(), "PageDBAdapter pageList " + pages.size());
        return pages;
    }

    /**
     * Returns every page of the PDF sorted by page number, never null, and empty when there are
     * none. Each page costs further queries: its layers, four button objects and at most one pair
     * lookup.
     */
    public ArrayList<PageInfo> getPages(long pdf) {
        ArrayList<PageInfo> pageList = null;
        Cursor cursor = null;
        String constraint = "";
        if(!GlobalConfig.isSU())
            constraint += " and ~" + STATUS + "&" + PDFDBAdapter.REQUIRES_SU;
        String where = PDF + " = ?";
        String args[]={pdf +""};
        MY_DEBUG.LOG("pageDBadapter where", where + " " + args[0]);
        cursor = mDb.query(DATABASE_TABLE, null, where, args, null, null, PAGE);
        pageList = new ArrayList<PageInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            ShapesDBAdapter rDB = new ShapesDBAdapter(mDb);
            ObjectsDBAdapter oDB = new ObjectsDBAdapter(mDb);
            while (!cursor.isAfterLast()) {
                PageInfo page = new PageInfo(cursor);
                // Layers are looked up by the page's row id, not by its page number.
                page.setLayers(rDB.getLayers(page.getId()));
                // Button columns hold Objects row ids, with 0 for a missing button; what
                // getResource returns for 0 depends on ObjectsDBAdapter.
                page.setInternal_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(INTERNAL_LINK_BUTTON))));
                page.setExternal_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(EXTERNAL_LINK_BUTTON))));
                page.setGallery_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(GALLERY_BUTTON))));
                page.setVideo_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(VIDEO_BUTTON))));
                // the pair column holds the row id of the paired page; resolve it to its page number
                if (page.getPair() > 0) {
                    Cursor pair = mDb.query(DATABASE_TABLE, new String[]{PAGE}, "_id=" + page.getPair(), null, null, null, null);
                    // When the referenced row no longer exists, pair keeps the raw row id instead
                    // of a page number.
                    if (pair != null && pair.moveToFirst()) {
                        page.setPair(pair.getInt(pair.getColumnIndexOrThrow(PAGE)));
                    }
                    if (pair != null)
                        pair.close();
                }
                pageList.add(page);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return pageList;
    }

    /**
     * Deletes only this PDF's Pages rows; unlike deletePages, the Shapes and Objects rows tied to
     * those pages remain.
     */
    public void clearPages(long pdf) {
        mDb.delete(DATABASE_TABLE, PDF + "=" + pdf, null);
    }

    /**
     * Returns null when no row has the id. Unlike getPages, the PageInfo gets no layers or
     * buttons, and pair stays a row id.
     */
    public PageInfo getPage(long id){
        PageInfo page = null;
        Cursor cursor = mDb.query(PageDBAdapter.DATABASE_TABLE, null, "_id=" + id, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            page = new PageInfo(cursor);
        }
        if (cursor != null)
            cursor.close();

        return page;
    }

    public void deletePages(int pdf) {
        Cursor pagesCur = mDb.query(PageDBAdapter.DATABASE_TABLE, null, PageDBAdapter.PDF + "=" + pdf, null, null, null, null);
        // Only writes every Shapes row to the log, reading its first ten columns; the deletion
        // below does not depend on it.
        Cursor cur= mDb.query("Shapes", null,null, null, null, null, null);
        cur.moveToFirst();
        MY_DEBUG.LOG(getClass(),"where items: "+ cur.getCount());
        for (int i=0;i<cur.getCount();i++){
            MY_DEBUG.LOG(getClass(),"item "+ i+" " +cur.getString(0)+" "+cur.getString(1)+" "+cur.getString(2) +" "+cur.getString(3) +" "+cur.getString(4)
                    +" "+cur.getString(5)+" "+cur.getString(6)+" "+cur.getString(7) +" "+cur.getString(8) +" "+cur.getString(9));
            if(!cur.isLast())
                cur.moveToNext();
        }
        // Builds an IN list from the page row ids: rows 4 and 9 give "(4,9," and trimming the last
        // character plus the closing parenthesis yields "(4,9)".
        String where= "(";
        pagesCur.moveToFirst();
        while (!pagesCur.isAfterLast()) {
            where += pagesCur.getInt(0) + ",";
            MY_DEBUG.print(pagesCur.getInt(0));
            pagesCur.moveToNext();
        }
        where = where.substring(0, where.length() - 1);
        where+=")";
        try{
            // For pdf 7 the tag is "mag7".
            String[] magTag = {"mag"+pdf};
            MY_DEBUG.LOG(getClass(), "where: "+where);
            // The ids were collected before the Pages delete because that query would find nothing
            // afterwards. Shapes rows match by their page column and Objects rows by extras, both
            // against page row ids.
            mDb.delete("Shapes", " " + PAGE + " IN " + where,null);
            mDb.delete("Objects", " extras IN " + where, null);
            mDb.delete(PageDBAdapter.DATABASE_TABLE, " " + PageDBAdapter.PDF + " = " + pdf, null);
            // First removes objects whose name is exactly the tag, then those whose value contains
            // the tag anywhere.
            mDb.execSQL("DELETE FROM Objects WHERE name = '"+magTag[0]+"'");
            mDb.execSQL("DELETE FROM Objects WHERE value like '%"+magTag[0]+"%'");
        }
        catch(Exception e)
        {
            // An exception skips the remaining deletes, while those already run stay done, since
            // no transaction wraps them.
            e.printStackTrace();
        }

    }

    /**
     * Works like getPages(String) but loads only the pages near currentPage; returns null when no
     * PDF has the path.
     */
    public ArrayList<PageInfo> getSomePages(String path,  int currentPage) {
        Cursor pdfCursor = mDb.query("PDFs", new String[]{"_id"}, "path=?", new String[]{path}, null, null, null);
        ArrayList<PageInfo> pages = null;

        if (pdfCursor != null && pdfCursor.moveToFirst()) {
            long id = pdfCursor.getLong(pdfCursor.getColumnIndexOrThrow("_id"));
            pages = getSomePages(id, currentPage);
        }
        if (pdfCursor != null)
            pdfCursor.close();
        return pages;
    }

    /**
     * Loads page numbers from currentPage-5 to currentPage+5 inclusive, which is 11 numbers:
     * currentPage 3 gives BETWEEN -2 AND 8. The list is never null.
     */
    private ArrayList<PageInfo> getSomePages(long pdf, int currentPage) {
        String constraint = "";
        // Outside SU mode, ~status & REQUIRES_SU is nonzero only when status lacks at least one
        // REQUIRES_SU bit, so pages carrying all of those bits are left out.
        if(!GlobalConfig.isSU())
            constraint += " and ~" + STATUS + "&" + PDFDBAdapter.REQUIRES_SU;
        // only load the pages around the current one
        constraint += " and " + PAGE + " BETWEEN " + (currentPage-5) + " AND "+(currentPage+5);
        Cursor cursor = mDb.query(DATABASE_TABLE, null, PDF + "=" + pdf +  constraint, null, null, null, PAGE);
        ArrayList<PageInfo> pageList = new ArrayList<PageInfo>();

        if (cursor != null && cursor.moveToFirst()) {
            ShapesDBAdapter rDB = new ShapesDBAdapter(mDb);
            ObjectsDBAdapter oDB = new ObjectsDBAdapter(mDb);
            while (!cursor.isAfterLast()) {
                // Each page is built the same way as in getPages(long), with layers, buttons and
                // pair resolution.
                PageInfo page = new PageInfo(cursor);
                page.setLayers(rDB.getLayers(page.getId()));
                page.setInternal_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(INTERNAL_LINK_BUTTON))));
                page.setExternal_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(EXTERNAL_LINK_BUTTON))));
                page.setGallery_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(GALLERY_BUTTON))));
                page.setVideo_button(oDB.getResource(cursor.getLong(cursor.getColumnIndexOrThrow(VIDEO_BUTTON))));
                if (page.getPair() > 0) {
                    Cursor pair = mDb.query(DATABASE_TABLE, new String[]{PAGE}, "_id=" + page.getPair(), null, null, null, null);
                    if (pair != null && pair.moveToFirst()) {
                        page.setPair(pair.getInt(pair.getColumnIndexOrThrow(PAGE)));
                    }
                    if (pair != null)
                        pair.close();
                }
                pageList.add(page);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return pageList;
    }
}
