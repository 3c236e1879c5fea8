/*
 * Holds one magazine's metadata, built either from a server JSON reply or from a stored database
 * row, and derives the file locations for its PDF, its extracted data and its thumbnails. The JSON
 * constructor fills the fields, wraps the nested category, and then places the PDF under the
 * category's directory or the global base directory. The cursor constructor reads the stored path
 * directly instead. The non-deletable flag is kept twice, as the PERMANENT bit in status and as
 * isDeletable, and the cursor constructor rebuilds the flag from the bit. The data directory is
 * created on demand each time getDataPath is called.
 */
package de.ixvolio.pdf2app.models;

import android.database.Cursor;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseHelper;
import de.ixvolio.pdf2app.database.PDFDBAdapter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Magazine {
	private long id;
	private String name;
	private String path;
	private int status;
	private String pdf;
	private int position;
	private boolean emailEnabled;
	private boolean isDeletable;
	private long createdAt;
	private long updatedAt;
	private Category category;
	private long categoryId;
	private long showDate;
	private long hideDate;
	private String permissions;
	private int versionNumber;
	private String plainText;

	/**
	 * Splits a path into three parts: everything before the last slash, a file name without dots,
	 * and whatever follows that name's first dot. Only getDataPath uses it.
	 */
	private static Pattern pattern = Pattern.compile("^(.*)/([^/.]+)\\.(.*)$");
	
	public Magazine(int magazineId) {
		
	}
	
	/**
	 * Expects the magazine under "response1" with a nested "Category" object. On a JSONException
	 * the stack trace is printed and fields not yet read keep their defaults. A non-numeric
	 * "position" throws NumberFormatException out of the constructor, because only JSONException
	 * is caught.
	 */
	public Magazine(JSONObject obj) {

		try {
			JSONObject mag = obj.getJSONObject("response1");
			
			JSONObject categoryObject= mag.getJSONObject("Category");
			
			this.id = mag.getInt("id");
			
			this.category=new Category(categoryObject);
			// Copies the id from the parsed category so categoryId and category agree.
			this.categoryId =category.getId(); 
			
			this.name = mag.getString("name");
			this.position=Integer.parseInt(mag.getString("position"));
			this.emailEnabled=mag.getBoolean("email_enabled");
			this.isDeletable=mag.getBoolean("is_deletable");
			
			// The show date is in seconds and set ten seconds in the past, so comparing it with
			// the current second already counts as shown.
			this.showDate = System.currentTimeMillis()/1000 - 10;
			// The PERMANENT bit is what the cursor constructor later reads back to decide
			// isDeletable, so it must be set whenever the magazine cannot be deleted.
			if (!isDeletable) {
				this.status|=PDFDBAdapter.PERMANENT;
			}
			// The hide date is the current second plus a fixed offset.
			this.hideDate = System.currentTimeMillis()/1000 + 1537920000L;
			this.updatedAt=DatabaseHelper.parseTimestamp(mag.getString("updated_at"));
			
			permissions=mag.getString("Permissions");
			
			this.versionNumber=mag.getInt("version_number");
			this.plainText=mag.getString("plain_text");
			Log.d("DEBUG","magazine JSON constructor plainText "+plainText);
			Log.d("DEBUG","magazine JSON constructor versionNumber "+versionNumber);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs after the try, so a path exists even when parsing failed; in that case the id is
		// still 0 and the path ends in "/mag0.pdf". For example, category path "/base/cat3" with
		// id 12 gives "/base/cat3/mag12.pdf".
		if(category!=null && category.getPath() != null) {
			this.path=category.getPath()+"/mag"+this.getId()+".pdf";			
		} else {
			this.path=GlobalConfig.getBaseDirectory()+"/mag"+this.getId()+".pdf";
		}
		
	}
	
	/**
	 * Leaves category null, so getThumbsPath falls back to the base directory until setCategory is
	 * called. Unlike the JSON constructor, it fills pdf from "source_url".
	 */
	public Magazine(Cursor cursor) {
		this.id=cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		this.name=cursor.getString(cursor.getColumnIndexOrThrow("name"));
		this.path=cursor.getString(cursor.getColumnIndexOrThrow("path"));
		this.position=cursor.getInt(cursor.getColumnIndexOrThrow("position"));
		this.pdf=cursor.getString(cursor.getColumnIndexOrThrow("source_url"));
		this.categoryId=cursor.getLong(cursor.getColumnIndexOrThrow("category"));
		this.updatedAt=cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
		this.showDate=cursor.getLong(cursor.getColumnIndexOrThrow("show_date"));
		this.hideDate=cursor.getLong(cursor.getColumnIndexOrThrow("hide_date"));
		this.status=cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		// A clear PERMANENT bit means deletable. This mirrors how the JSON constructor sets the
		// bit.
		this.isDeletable=(status&PDFDBAdapter.PERMANENT)==0;
		this.permissions=cursor.getString(cursor.getColumnIndexOrThrow("Permissions"));
		// The flag is stored as a number, and any positive value reads as true.
		this.emailEnabled=cursor.getShort(cursor.getColumnIndexOrThrow("email_enabled"))>0;
		// These two use getColumnIndex, which returns -1 for an absent column instead of throwing
		// like getColumnIndexOrThrow.
		this.versionNumber=cursor.getInt(cursor.getColumnIndex("version_number"));
		this.plainText=cursor.getString(cursor.getColumnIndex("plain_text"));
		Log.d("DEBUG","magazine DB constructor plainText "+plainText);
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPdf() {
		return pdf;
	}
	public void setPdf(String url) {
		this.pdf=url;
	}
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	public boolean isDeletable() {
		return isDeletable;
	}

	public void setDeletable(boolean isDeletable) {
		this.isDeletable = isDeletable;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
	
	public long getCategoryId() {
		return categoryId;
	}
	
	public void setCategoryId(long id) {
		this.categoryId=id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
			
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getShowDate() {
		return this.showDate;
	}

	public void setShowDate(long showDate) {
		this.showDate = showDate;
	}

	public long getHideDate() {
		return this.hideDate;
	}

	public void setHideDate(long hideDate) {
		this.hideDate = hideDate;
	}
	
	/**
	 * Builds a "data" directory next to the PDF, named after the PDF file, and creates it with
	 * mkdirs, whose result is not checked. For example, "/base/cat/mag12.pdf" gives
	 * "/base/cat/data/mag12". The method returns null when the path does not match, such as a name
	 * with no dot after the last slash. path must be non-null.
	 */
	public String getDataPath() {
		String result=null;
		Matcher matcher=pattern.matcher(this.path);
		// The pattern is anchored to the whole string, so result ends up holding the last match
		// found.
		while(matcher.find()) {
			result=matcher.group(1)+"/data/"+matcher.group(2);
		}
		if (result==null) {
			return null;
		} else {
			File tempDir=new File(result);
			tempDir.mkdirs();
			return result;
		}
	}

	/**
	 * Uses the same fallback as the JSON constructor's PDF path: the category directory when
	 * known, otherwise the base directory, with "/thumbs" appended.
	 */
	public String getThumbsPath() {
    	return (category!=null&&category.getPath()!=null?category.getPath():GlobalConfig.getBaseDirectory())+"/thumbs";
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

}
