/*
 * Checks the database layer under Robolectric. The category for the base directory must come out
 * shown, with a plausible hide date. Opening the database must seed the Views rows, the button
 * Objects and the main action bar's settings. A resource inserted through the objects adapter must
 * read back unchanged.
 */
package de.ixvolio.pdf2app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixvolio.pdf2app.actionBars.ActionBarMain;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.pdf2app.models.Resource;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Returns the first column of the first row, as for a SELECT count(*), which always yields one
	 * row; the cursor is closed before returning.
	 */
	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void theBaseCategoryIsShown() {
		Category base = new DatabaseManager(RuntimeEnvironment.getApplication()).getCategoriesDbAdapter()
				.getCategory(GlobalConfig.getBaseDirectory());
		assertTrue(base.isShown());
		// The bound is twice the current Unix time in seconds. A hide date stored in seconds
		// passes; one stored in milliseconds (about 1.7e12 against about 3.4e9) fails.
		assertTrue(base.getHideDate() < System.currentTimeMillis() / 1000 * 2);
	}

	@Test
	public void openingCreatesSeedRowsAndAdapterRowsReadBack() {
		DatabaseManager dbManager = new DatabaseManager(RuntimeEnvironment.getApplication());
		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		// Reads the tables with raw SQL through a helper of its own rather than through the
		// adapters, so the seed rows are counted as stored.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();

		assertEquals(10, count(db, "SELECT count(*) FROM Views"));
		assertEquals(3, count(db, "SELECT count(*) FROM Objects WHERE type=" + ObjectsDBAdapter.BUTTON));
		assertEquals(3, count(db, "SELECT count(*) FROM Settings2Views WHERE view_id=" + ActionBarMain.VIEW_ID));

		long id = objects.insert(new Resource(0, "cover", "12", "http://host/c.png", "/data/c.png", "page", ObjectsDBAdapter.IMAGE, 4));
		// Reading back by the id that insert returned checks that value, server id and position
		// each land in their own column.
		Resource back = objects.getResource(id);
		assertEquals("/data/c.png", back.getValue());
		assertEquals("12", back.getServerId());
		assertEquals(4, back.getPosition());
		dbManager.closeObjectsDbAdapter();
	}
}
