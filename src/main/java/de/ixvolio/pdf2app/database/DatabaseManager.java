/*
 * Hands out cached table adapters that share one writable SQLite connection. When that connection
 * has been closed, it is reopened and the adapter is rebuilt. A static opened flag and a lock
 * object serialise database use across all instances. Callers registered with startThread block in
 * waitForTurn until the flag is clear, then take it, and the close methods release it again. With
 * no registered threads the flag is set and cleared without waiting. The manager also wraps
 * transactions on the shared connection and copies the database file to and from a backup file
 * under the base directory.
 */
package de.ixvolio.pdf2app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DatabaseManager {
	/** Intern database adapter */
	private PDFDBAdapter pdfs;
	private ObjectsDBAdapter objects;
	private PageDBAdapter pages;
	private Res2ViewDBAdapter view2resRel;
	private StatisticsDBAdapter stats;
	private ShapesDBAdapter shapes;
	private CategoryDBAdapter categories;
	private ViewsDBAdapter views;
	private DeletedItemsDBAdapter deletedItems;
	/**
	 * Shared connection behind every adapter built here; getData opens it lazily and reopens it
	 * after it has been closed.
	 */
	private SQLiteDatabase data;
	
	private Context ctx;
	
	private static final Object lock = new Object();
	
	/**
	 * Static, so one flag covers every DatabaseManager instance; true means some caller holds the
	 * database.
	 */
	private static boolean opened = false;	// default: false!
	
	/**
	 * Incremented on each waitForTurn in thread mode and decremented on each unlock in that mode,
	 * clamped so it never drops below zero.
	 */
	private static int connectionsWaiting = 0;
	/**
	 * Count of callers registered through startThread minus those ended through endThread, clamped
	 * at zero. While it is positive, waitForTurn blocks instead of just setting the flag.
	 */
	private static int threads = 0;
	
	public DatabaseManager(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Only sets the flag and never waits, so it marks the database as held even when another
	 * caller already holds it.
	 */
	public synchronized void lockDatabase(){
		opened = true;
	}
	
	/**
	 * release the database lock and wake up waiting threads
	 */
	public void  unlockDatabase() {
		// With registered threads, the flag is cleared under the lock and every waiter is woken;
		// waiters loop and recheck, so only one of them gets the flag. Without registered threads,
		// the flag is just cleared.
		if(threads > 0){
			synchronized (lock) {
				if(opened) {
					opened = false;
					lock.notifyAll();
				}
				connectionsWaiting--;
				if(connectionsWaiting < 0) {
					connectionsWaiting = 0;
				}
			}
		} else
			opened = false;
	}
	
	/**
	 * wait for your turn!
	 */
	public boolean waitForTurn() {
		// Blocks only in thread mode. Each waiter loops on the flag because notifyAll wakes all of
		// them. If interrupted while waiting, it returns false without holding the flag.
		if(threads > 0) {
			synchronized (lock) {
				connectionsWaiting++;
				while(opened)
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return false;
					}
				// Taken before the lock is left, so no other woken thread can also see it clear.
				opened = true;
			}
		}
		// Also reached when no threads are registered, in which case the flag is set without any
		// waiting.
		lockDatabase();
		return true;
	}
	
	/**
	 * call this if you finish threads with unlocking
	 */
	public void endThread() {
		// Releases the flag before lowering the count, so the unlock still runs in thread mode and
		// wakes waiters. With threads at 1, waiters are notified first, then threads drops to 0.
		unlockDatabase();
		synchronized (lock) {
			threads--;
			if(threads < 0)
				threads = 0;
		}
	}
	
	/**
	 * start our thread usage in database manager
	 * has to be called if you are doing unlocking!!!
	 */
	public void startThread() {
		// Must run before waitForTurn for that call to block; the counter is changed under the
		// same lock the waiters use.
		synchronized (lock) {
			threads++;
		}
	}
	
	/** open DBAdapters functions */
	public CategoryDBAdapter getCategoriesDbAdapter() {
		// The null check comes first, so data is not read before getData has opened it. If the
		// shared connection was closed, for instance by another adapter's close, a fresh adapter
		// is built on a reopened connection.
		if(categories == null || !data.isOpen())
			categories = new CategoryDBAdapter(getData());
		return categories;
	}
	public void closeCategoriesDbAdapter() {
		closeCategoriesDbAdapter(true);
	}
	/**
	 * Passing false closes the adapter without releasing the database flag.
	 */
	public void closeCategoriesDbAdapter(boolean setToNull) {
		if(setToNull)
			unlockDatabase();
		if(categories != null) {
			categories.close();
			categories = null;
		}
	}
	
	/** open DBAdapters functions */
	public ObjectsDBAdapter getObjectsDbAdapter() {
		if(objects == null || !data.isOpen())
			objects = new ObjectsDBAdapter(getData(), ctx);
		return objects;
	}
	public void closeObjectsDbAdapter() {
		closeObjectsDbAdapter(true);
	}
	public void closeObjectsDbAdapter(boolean setToNull) {
		if(setToNull)
			unlockDatabase();
		if(objects != null) {
			objects.close();
			objects = null;
		}
	}
	
	/** open DBAdapters functions */
	public PageDBAdapter getPagesDbAdapter() {
		if(pages == null || !data.isOpen())
			pages = new PageDBAdapter(getData());
		return pages;
	}
	/**
	 * Unlike the category, object and PDF variants, this has no overload that skips the unlock.
	 */
	public void closePageDbAdapter() {
		unlockDatabase();
		if(pages != null) {
			pages.close();
			pages = null;
		}
	}
	/** open DBAdapters functions */
	public PDFDBAdapter getPDFsDbAdapter() {
		// A null context is only logged; the adapter is still built with it.
		if(ctx == null) {
			MY_DEBUG.print("ctx is null");
		}
		if(pdfs == null || !data.isOpen())
			pdfs = new PDFDBAdapter(getData(), ctx);
		return pdfs;
	}
	public void closePDFsDbAdapter() {
		closePDFsDbAdapter(true);
	}
	public void closePDFsDbAdapter(boolean setToNull) {
		if(setToNull)
			unlockDatabase();
		if(pdfs != null) {
			pdfs.close();
			pdfs = null;
		}
	}
	/** open DBAdapters functions */
	public Res2ViewDBAdapter getRes2ViewDbAdapter() {
		if(view2resRel == null || !data.isOpen())
			view2resRel = new Res2ViewDBAdapter(getData());
		return view2resRel;
	}
	public void closeRes2ViewDbAdapter() {
		unlockDatabase();
		if(view2resRel != null) {
			view2resRel.close();
			view2resRel = null;
		}
	}
	
	/** open DBAdapters functions */
	public ShapesDBAdapter getShapesDbAdapter() {
		if(shapes == null || !data.isOpen())
			shapes = new ShapesDBAdapter(getData());
		return shapes;
	}
	public void closeShapesDbAdapter() {
		unlockDatabase();
		if(shapes != null) {
			shapes.close();
			shapes = null;
		}
	}
	
	/** open DBAdapters functions */
	public StatisticsDBAdapter getStatisticsDbAdapter() {
		if(stats == null || !data.isOpen())
			stats = new StatisticsDBAdapter(getData());
		return stats;
	}
	public void closeStatisticsDbAdapter() {
		unlockDatabase();
		if(stats != null) {
			stats.close();
			stats = null;
		}
	}
	
	/** open DBAdapters functions */
	public ViewsDBAdapter getViewsDbAdapter() {
		if(views == null || !data.isOpen())
			views = new ViewsDBAdapter(getData());
		return views;
	}
	public void closeViewsDbAdapter() {
		unlockDatabase();
		if(views != null) {
			views.close();
			views = null;
		}
	}
	
	/** open DBAdapters functions */
	public DeletedItemsDBAdapter getDeletedItemsDBAdapter() {
		if(deletedItems == null || !data.isOpen())
			deletedItems = new DeletedItemsDBAdapter(getData());
		return deletedItems;
	}
	public void closeDeletedItemsDbAdapter() {
		unlockDatabase();
		if(deletedItems != null) {
			deletedItems.close();
			deletedItems = null;
		}
	}
	
	/**
	 * Each reopen builds a new DatabaseHelper from the current ctx, so setContext takes effect on
	 * the next reopen.
	 */
	private SQLiteDatabase getData() {
		if(data == null || !data.isOpen())
			data = new DatabaseHelper(ctx).getWritableDatabase();
		return data;
	}
	
	/**
	 * close database (means unlock database)
	 */
	public void close() {
		// Releases the flag first, then closes the shared connection. Cached adapters are rebuilt
		// on their next get, because their checks see the closed connection.
		unlockDatabase();
		if(data != null)
			data.close();
	}
	
	public Context getContext() {
		return ctx;
	}
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * The transaction stays open on the shared connection after this returns, but the flag is
	 * released, so other callers can proceed while it is pending.
	 */
	public void beginTransaction() {
		Log.d("DEBUG", "database: begin transaction");
		getData().beginTransaction();
		unlockDatabase();
	}

	/**
	 * Commits if setTransactionSuccessfull was called since beginTransaction, otherwise rolls
	 * back.
	 */
	public void endTransaction() {
		Log.d("DEBUG", "database: end transaction");
		getData().endTransaction();
	}

	public void setTransactionSuccessfull() {
		Log.d("DEBUG", "database: transaction was set successful");
		getData().setTransactionSuccessful();
	}

	/**
	 * copies the backup file over the database file
	 */
	public void importDB() {
		try {
			File sd = Environment.getExternalStorageDirectory();

			// When external storage is not writable, nothing is restored and the method returns
			// silently.
			if (sd.canWrite()) {
				String currentDBPath = getData().getPath();
				// Closed before its file is overwritten; the next adapter opens the restored file.
				data.close();
				String backupDBPath = GlobalConfig.getBaseDirectory()+"/backup_database";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(backupDBPath);

				// Opening a FileOutputStream truncates the database file. The backup's bytes, from
				// position 0 up to its size, are then written into it.
				FileChannel src = new FileInputStream(backupDB).getChannel();
				FileChannel dst = new FileOutputStream(currentDB).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				Log.d("DEBUG", "Restore Successful!");

			}
		} catch (Exception e) {
			// Any failure, such as a missing backup file, is only logged. The connection stays
			// closed until the next get reopens it.
			Log.d("DEBUG", "Restore Failed!");
			e.printStackTrace();
		}
	}

	/**
	 * copies the database file to the backup file
	 */
	public void exportDB() {
		try {
			File sd = Environment.getExternalStorageDirectory();

			// Unlike importDB, the connection stays open while its file is read.
			if (sd.canWrite()) {
				String currentDBPath = getData().getPath();
				Log.d("DEBUG", "DB_PATH: "+currentDBPath);
				String backupDBPath = GlobalConfig.getBaseDirectory()+"/backup_database";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(backupDBPath);

				FileChannel src = new FileInputStream(currentDB).getChannel();
				// An existing backup file is truncated and overwritten with the full database
				// file.
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				Log.d("DEBUG", "Backup Successful!");

			}
		} catch (Exception e) {
			Log.d("DEBUG", "Backup Failed!");
			e.printStackTrace();
		}
	}
}
