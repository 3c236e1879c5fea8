/*
 * Keeps the Views table, one row per screen or action bar, keyed by the class's VIEW_ID and named
 * by its simple class name. insert overwrites rows that share an _id. This lets populate run
 * repeatedly and reset the fixed set of entries to server id 1, show and hide dates 0, and status
 * NORMAL. close releases the handle and clears it.
 */
package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.actionBars.ActionBarPdfView;
import de.ixvolio.pdf2app.actionBars.ActionBarProspect;
import de.ixvolio.pdf2app.actionBars.ActionBarVCard;
import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.pdf2app.activities.EmailView;
import de.ixvolio.pdf2app.activities.LoginActivity;
import de.ixvolio.pdf2app.activities.PDFReaderAct;
import de.ixvolio.pdf2app.activities.PopupVideoActivity;
import de.ixvolio.pdf2app.activities.vCard_view;
import de.ixvolio.pdf2app.gallery.ListViewGallery;

public class ViewsDBAdapter {
    public static final String DATABASE_TABLE = "Views";

    public static final String NAME = "name";
    public static final String SERVER_ID = "server_id";
    public static final String SHOW_DATE = "show_date";
    public static final String HIDE_DATE = "hide_date";
    public static final String STATUS = "status";

    /**
     * Set to null by close, so a second close does nothing.
     */
    private SQLiteDatabase mDb;

    /* Constructor */
    public ViewsDBAdapter(SQLiteDatabase mDb) {
        this.mDb = mDb;
    }

    public void insert(long id, String name, int server_id, long show_date, long hide_date, int status) {
        ContentValues entry = new ContentValues();
        entry.put("_id", id);
        entry.put(NAME, name);
        entry.put(SERVER_ID, server_id);
        entry.put(SHOW_DATE, show_date);
        entry.put(HIDE_DATE, hide_date);
        entry.put(STATUS, status);

        // The result is discarded, so a failed write goes unreported to the caller.
        mDb.insertWithOnConflict(DATABASE_TABLE, null, entry, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rewrites every listed entry, undoing any change made to their status or dates since the last
     * run.
     */
    public void populate(){
        insert(ActionBarMain.VIEW_ID,ActionBarMain.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(ActionBarPdfView.VIEW_ID,ActionBarPdfView.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(ActionBarProspect.VIEW_ID,ActionBarProspect.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(ActionBarVCard.VIEW_ID,ActionBarVCard.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(EmailView.VIEW_ID,EmailView.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(ListViewGallery.VIEW_ID, ListViewGallery.class.getSimpleName(), 1,0,0,PDFDBAdapter.NORMAL);
        insert(CoverFlowActivity.VIEW_ID, CoverFlowActivity.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(LoginActivity.VIEW_ID, LoginActivity.class.getSimpleName(),1,0,0,PDFDBAdapter.NORMAL);
        insert(PDFReaderAct.VIEW_ID, PDFReaderAct.class.getSimpleName(),1,0,0, PDFDBAdapter.NORMAL);
        insert(PopupVideoActivity.VIEW_ID, PopupVideoActivity.class.getSimpleName(),1,0,0, PDFDBAdapter.NORMAL);
        // vCard_view is listed beside ActionBarVCard, so both names get rows.
        insert(vCard_view.VIEW_ID, vCard_view.class.getSimpleName(),1,0,0, PDFDBAdapter.NORMAL);
    }

    public void close() {
        if (mDb != null) {
            mDb.close();
            // Unlike the other adapters, the field is cleared here so later calls on this instance
            // cannot reach the closed handle.
            mDb = null;
        }
    }
}
