package de.ixvolio.pdf2app.models;

import android.database.Cursor;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseHelper;
import de.ixvolio.pdf2app.database.PDFDBAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation and container for categories resp. menu items.
 */
public class Category {

	/** local identifier WS */
	private long id;

	/** folder name for data storage WS */
	private String path;

	/** show to user WS */
	private String name;

	/** whether the entry was read with a 'category' column instead of 'parent' */
	private boolean isPdf;

	/** position WS */
	private int position;

	/** permissions WS */
	private String permissions;

	/** publish date */
	private long showDate;

	/** termination of publicity date */
	private long hideDate;

	/** container for (magazine-like) issues belonging to this category */
	private ArrayList<Magazine> magazines;

	/** category identifier for other categories in menu hierarchy WS */
	private long parent;

	/** state flags (e.g. whether the entity has an update, is new etc.) WS */
	private int state;

	/** Date of latest update WS */
	private long updateDate;
	
	/** Number of the last version WS */
	private int versionNumber;

	/** file type WS */
	private int fileType;
	
	/** Constructor */
	public Category() {
	}

	/** Constructor */
	public Category(Cursor cursor) {

		// The _id, name, path, position, show_date, hide_date, status and Permissions columns are
		// required; getColumnIndexOrThrow throws IllegalArgumentException when one is missing.
		id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		name = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
		// When a parent column exists, isPdf stays false. Only the fallback to the category column
		// sets it true.
		try {
			parent = cursor.getLong(cursor
					.getColumnIndexOrThrow("parent"));
			this.setPdf(Boolean.FALSE);
		} catch (IllegalArgumentException e) {
			// parsing value from non-existing cursor column;
			// such entries keep the parent in the 'category' column
			try {
				parent = cursor.getLong(cursor
						.getColumnIndexOrThrow("category"));
				this.setPdf(Boolean.TRUE);
			} catch (IllegalArgumentException e1) {
			}
		}
		path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
		position = cursor.getInt(cursor
				.getColumnIndexOrThrow("position"));
		showDate = cursor.getLong(cursor
				.getColumnIndexOrThrow("show_date"));
		hideDate = cursor.getLong(cursor
				.getColumnIndexOrThrow("hide_date"));
		state = cursor.getInt(cursor
				.getColumnIndexOrThrow("status"));
		updateDate = cursor.getInt(cursor
				.getColumnIndex("timestamp"));

		permissions = cursor
				.getString(cursor
						.getColumnIndexOrThrow("Permissions"));
		versionNumber = cursor.getInt(cursor
				.getColumnIndex("version_number"));
	}

	/** Constructor */
	public Category(JSONObject category) {
		// The id and position arrive as strings and must parse as int. On NumberFormatException
		// every field after the failing one keeps its default.
		try {
			id = Integer.parseInt(category.getString("id"));

			// position is read as a string and parsed
			position = Integer.parseInt(category.getString("position"));
			// Dates are in seconds. Backdating by 10 s makes showDate < now hold at once, so
			// isShown passes the date check: now 1000 gives showDate 990.
			showDate = System.currentTimeMillis() / 1000 - 10;
			// The hide date lies a fixed 1537920000 seconds ahead, so hideDate > now holds for the
			// created entry.
			hideDate = System.currentTimeMillis() / 1000 + 1537920000L;

			name = category.getString("name");
			// Categories built from JSON are always top level, with parent 0.
			parent = 0;
			// The folder path follows from the id: id 42 gives base directory + "/cat42".
			path = GlobalConfig.getBaseDirectory() + "/" + "cat" + id;
			setUpdateDate(DatabaseHelper.parseTimestamp(category.getString("updated_at")));
			this.permissions = category.getString("Permissions");
			this.versionNumber = category.getInt("version_number");
			Log.d("DEBUG", "category constructor versionNumber " + this.versionNumber); 
		} catch (NumberFormatException e) {
			// id or position not parseable as int: remaining fields stay unset
		} catch (JSONException e) {
			// On a missing key, the fields read before it keep their values and the later ones
			// stay at their defaults.
			e.printStackTrace();
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the list of {@link Magazine}s belonging to this Category
	 */
	public ArrayList<Magazine> getMagazines() {
		return magazines;
	}

	/**
	 * Add a list of {@link Magazine}s associated to this category
	 */
	public void setMagazines(ArrayList<Magazine> magazines) {
		this.magazines = magazines;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Sets the date when the entity should get shown
	 */
	public void setShowDate(long date) {
		this.showDate = date;
	}

	/**
	 * Returns the date when the entity should get shown
	 */
	public long getShowDate() {
		return this.showDate;
	}

	/**
	 * Sets the cancellation date when to hide the entity
	 */
	public void setHideDate(long date) {
		this.hideDate = date;
	}

	/**
	 * Returns the date when the entity should not get shown any longer
	 */
	public long getHideDate() {
		return this.hideDate;
	}

	/**
	 * Returns the identifier of the possibly parental category that links to
	 * this category
	 */
	public long getParent() {
		return this.parent;
	}

	public void setParent(long parent) {
		this.parent = parent;
	}
	
	public long getUpdateDate() {
		return this.updateDate;
	}
	
	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}
	
	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * Returns whether this entity should be shown by evaluation of date and state flag
	 */
	public boolean isShown() {
		// The current time is in seconds, to match showDate and hideDate.
		long now = System.currentTimeMillis() / 1000;

		// The comparisons are strict, so the entry shows only while showDate < now < hideDate. The
		// DELETED and HIDDEN bits must both be clear, and the REQUIRES_LOGIN bit must be clear or
		// the user logged in.
		return (this.hideDate > now && this.showDate < now
				&& (this.state & PDFDBAdapter.DELETED) == 0
				&& (this.state & PDFDBAdapter.HIDDEN) == 0 && ((this.state & PDFDBAdapter.REQUIRES_LOGIN) == 0 || GlobalConfig
					.isLoggedIn()));
	}

	/**
	 * Checks whether this Category/Folder entity is flagged new but maybe already seen
	 */
	public boolean isNew() {
		return (this.getState() & PDFDBAdapter.NEW) > 0;
	}

	public boolean isPdf() {
		return isPdf;
	}

	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

}
