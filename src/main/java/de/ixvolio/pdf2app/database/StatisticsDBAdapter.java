/*
 * Records how long each PDF was read and summarises it per PDF. Each insert adds one row keyed by
 * the PDF's _id, and the path overload first looks that _id up in the PDFs table. getCount and
 * getAverageTime aggregate the rows for one id. getLogs runs both for every PDF into a JSON array
 * of strings.
 */
package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixvolio.pdf2app.debug.MY_DEBUG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsDBAdapter {
    private SQLiteDatabase mDb;

    public static final String DATABASE_TABLE = "Statistics";

    // _id in PDFs table
    public static final String PDF = "pdf";
    public static final String TIME = "time";
    public static final String TIMESTAMP = "timestamp";

    /* Constructor */
    public StatisticsDBAdapter(SQLiteDatabase mDb) {
        this.mDb = mDb;
    }

    /**
     * Closes the handle passed in, which other adapters may also hold.
     */
    public void close() {
        if (mDb != null) {
            mDb.close();
        }
    }

    // INSERT
    // **********************************************************************************************
    public long insert(final long pdf, final long time) {

        ContentValues entry = new ContentValues();
        entry.put(PDF, pdf);
        entry.put(TIME, time);
        entry.put(TIMESTAMP,System.currentTimeMillis()/1000);

        // No _id is set, so each call adds a row; the new row id is returned.
        return mDb.insertWithOnConflict(DATABASE_TABLE, null, entry, SQLiteDatabase.CONFLICT_REPLACE);
    }
    public long insert(final String path, final long time){
        Cursor cur = mDb.query("PDFs", new String[] {"_id"}, "path=?", new String[] {path} ,null, null, null);
        // 0 means the path was not found. In that case nothing is inserted and 0 is returned.
        long id = 0;
        if(cur!=null && cur.moveToFirst())
            id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        if(cur!=null) cur.close();

        if(id > 0)
            id = insert(id,time);
        return id;
    }
    // ************************************************************************************************


    /**
     * @param pdfid -- ID refers to _id field in pdf table
     * @return number of records
     */
    public int getCount(final long pdfid){
        // pdfid is concatenated into the SQL rather than bound, which works because it is a long.
        Cursor c = mDb.rawQuery("SELECT COUNT(*) as count FROM " + DATABASE_TABLE + " WHERE " + PDF + "=" + pdfid, null);
        int result=0;
        if(c != null && c.moveToFirst())
            result = c.getInt(c.getColumnIndexOrThrow("count"));

        if(c != null) c.close();
        return result;
    }
    public long getAverageTime(final long pdfid){
        Cursor c = mDb.rawQuery("SELECT AVG(time) as avg FROM " +DATABASE_TABLE+" WHERE "+ PDF + "=" + pdfid, null);
        long avg = 0;
        if(c != null && c.moveToFirst())
            avg = c.getInt(c.getColumnIndexOrThrow("avg"));
        if(c != null) c.close();

        return avg;
    }

    public void deleteAll(){
        mDb.delete(DATABASE_TABLE,null,null);
    }

    public JSONArray getLogs(){
        JSONArray jsonArray = new JSONArray();

        // Lists every PDF, including ones with no statistics rows; those get a count of 0.
        Cursor cur = mDb.query("PDFs", new String[] {"_id"}, null,null ,null,null,null );
        if (cur != null && cur.moveToFirst()) {
            while(!cur.isAfterLast()){
                long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                    // Each PDF costs two more queries while this cursor stays open.
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject();
                        jsonObj.put("magazine_id", Long.toString(id));
                        jsonObj.put("times_opened", Long.toString(getCount(id)));
                        jsonObj.put("avg_time", Long.toString(getAverageTime(id)));
                        jsonArray.put(jsonObj);
                    } catch (JSONException e) {
                        MY_DEBUG.print(e);
                    }

                cur.moveToNext();
            }
        }
        if(cur!=null) cur.close();

        return jsonArray;
    }

}
