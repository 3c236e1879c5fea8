/*
 * Stores and loads the clickable layers of a PDF page in the Shapes table. insertIfGoneOff
 * flattens a Layer's rectangle into x, y, length and height and saves its resource through
 * ObjectsDBAdapter first, so the row can point at that resource. getLayers reads the rows back for
 * one page and attaches each layer's resource. For internal links it also swaps the stored page id
 * for a page number via PageDBAdapter. Both helper adapters are built on the same database handle
 * as this one.
 */
package de.ixvolio.pdf2app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.models.Layer;
import de.ixvolio.pdf2app.models.PageInfo;

import java.util.ArrayList;

/**
 * Wraps a database handle it does not open; callers pass in an open SQLiteDatabase.
 */
public class ShapesDBAdapter {
	private SQLiteDatabase mDb;

	public static final String DATABASE_TABLE = "Shapes";

	public static final String NAME      = "name";
	public static final String PAGE      = "page"; // references _id field from Pages.
	public static final String OBJECT    = "object";
	public static final String X         = "x";
	public static final String Y         = "y";
	public static final String LENGTH    = "length";
	public static final String HEIGHT    = "height";
	public static final String TYPE 	  = "type";
	public static final String TIMESTAMP = "timestamp";

	/* Constructor */
	public ShapesDBAdapter(SQLiteDatabase mDb) {
		this.mDb = mDb;
	}

	/**
	 * Closes the shared handle itself, so adapters built on the same handle cannot use it
	 * afterwards.
	 */
	public void close() {
		if (mDb != null) {
			mDb.close();
		}
	}

	// INSERT
	// **********************************************************************************************
	public long insert(final long s_id, final int x, final int y, final int length, final int height,
							 final long page, final String name, final long object, final int type) {

		// The caller supplies _id, and CONFLICT_REPLACE overwrites any row with that id, so saving
		// a layer twice keeps a single row. The timestamp is stored in seconds, and the call
		// returns the new row id or -1 on failure.
		ContentValues entry = new ContentValues();
		entry.put("_id", s_id);
		entry.put(X, x);
		entry.put(Y, y);
		entry.put(LENGTH, length);
		entry.put(HEIGHT, height);
		entry.put(PAGE, page);
		entry.put(NAME, name);
		entry.put(OBJECT, object);
		entry.put(TYPE, type);
		entry.put(TIMESTAMP,System.currentTimeMillis()/1000);

		return mDb.insertWithOnConflict(DATABASE_TABLE, null, entry, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean insertIfGoneOff(Layer layer){
		Cursor c = mDb.query(DATABASE_TABLE, new String[] {TIMESTAMP}, "_id=" + layer.getId(), null, null, null, null);
		boolean update = true;

		if (c != null && c.moveToFirst()){
			long timestamp = c.getLong(c.getColumnIndexOrThrow(TIMESTAMP));
			if(timestamp >= layer.getUpdatedAt()) {
				// the layer is written again even when the stored timestamp is the same or newer
			}
		}

		if(c != null) c.close();

		if(update){
			ObjectsDBAdapter objectsDBAdapter = new ObjectsDBAdapter(mDb);
			// A layer without a resource is stored with object 0.
			long resId = 0l;
			if(layer.getRes()!=null)
			resId = objectsDBAdapter.insert(layer.getRes());

			// The rectangle's right and bottom edges become sizes: left 10, top 20, right 110,
			// bottom 70 gives x 10, y 20, length 100, height 50.
			long success = insert(layer.getId(), layer.getDimensions().left, layer.getDimensions().top,
							layer.getDimensions().right - layer.getDimensions().left,
							layer.getDimensions().bottom - layer.getDimensions().top,
							layer.getPage(), layer.getName(), resId, layer.getType());
			MY_DEBUG.LOG(getClass(), "insert complete! " + success);
		}
		// Returns true whatever happened in the steps above.
		return true;
	}

	public ArrayList<Layer> getLayers(long page){
		ArrayList<Layer> layers = new ArrayList<Layer>();

		// Rows come back in the database's own order; no ORDER BY is given.
		Cursor c = mDb.query(DATABASE_TABLE, null, PAGE + "=" + page, null, null, null, null);
		if (c != null && c.moveToFirst()){
			ObjectsDBAdapter objectsDBAdapter = new ObjectsDBAdapter(mDb);
			PageDBAdapter pagesDBAdapter = new PageDBAdapter(mDb); // for setting jump_to_page

			while (!c.isAfterLast()) {
			Layer layer = new Layer(c);
			// type 8: image gallery
			if(layer.getType() == ObjectsDBAdapter.GALLERY)
				layer.setRes(objectsDBAdapter.getGallery(layer));
			else
				layer.setRes(objectsDBAdapter.getResource(c.getLong(c.getColumnIndexOrThrow(OBJECT))));

				// type 6: jump to page
				if(layer.getType()==ObjectsDBAdapter.INTERNAL_LINK && layer.getRes()!=null){
					// For internal links the resource value holds a Pages _id, which is looked up
					// here.
					PageInfo pageInfo = pagesDBAdapter.getPage(Integer.parseInt(layer.getRes().getValue()));
					if(pageInfo != null)
					Log.i("DEBUG", "ShapesDBAdapter page != null, resValue: " + layer.getRes().getValue());
					else
					Log.e("DEBUG", "ShapesDBAdapter page = null, resValue: " + layer.getRes().getValue());
					// If no page matched, the NullPointerException is caught and logged, and the
					// value keeps the raw id instead of a page number.
					try{ layer.getRes().setValue(Integer.toString(pageInfo.getPageNum())); } catch(NullPointerException e){ MY_DEBUG.print(e); }
				}
			layers.add(layer);
			c.moveToNext();
			}
		}
		if(c != null) c.close();
		return layers;
	}
}
