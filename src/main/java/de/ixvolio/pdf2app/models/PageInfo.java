/*
 * Describes one magazine page: its number, an optional joined neighbour, a visibility window in
 * seconds, a permission name, up to four button images and tappable layers. Instances come from a
 * database row, from a server JSON page object, from explicit values, or from a Parcel. The JSON
 * form needs the owning Magazine for its id and for the data directory that button image paths are
 * built under. writeToParcel and the Parcel constructor must read and write fields in the same
 * order. Layers are neither parceled nor read from a cursor; they are attached with setLayers and
 * searched by getTouched.
 */
package de.ixvolio.pdf2app.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.pdf2app.helpers.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo implements Parcelable{
	private int pageNum;
	private String name;
	private long pdf;
	/**
	 * Holds the position of the joined neighbour page taken from JSON, or -1 when there is none.
	 */
	private int pair;
	private long hideDate;
	private long showDate;
	/**
	 * The permission name given to GlobalConfig.checkPermissions. It stays null when the JSON page
	 * has no usable permissions entry.
	 */
	private String status;
	private long timestamp;
	private boolean emailEnabled;
	private String thumbnail;
	private long id;
	private String plainText;
	private Resource internal_button;
	private Resource external_button;
	private Resource gallery_button;
	private Resource video_button;
	/**
	 * Created lazily by getLayers, and not carried through a Parcel.
	 */
	private ArrayList<Layer> layers;

	public static final Parcelable.Creator<PageInfo> CREATOR = new Parcelable.Creator<PageInfo>() {
		public PageInfo createFromParcel(Parcel in) {
			return new PageInfo(in);
		}

		public PageInfo[] newArray(int size) {
			return new PageInfo[size];
		}
	};

	/**
	 * Reads no thumbnail, button or layer data, so those stay null after loading from a row.
	 */
	public PageInfo(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		this.pageNum = cursor.getInt(cursor.getColumnIndexOrThrow("page"));
		this.name=cursor.getString(cursor.getColumnIndexOrThrow("name"));
		this.pdf = cursor.getLong(cursor.getColumnIndexOrThrow("pdf"));
		this.pair = cursor.getInt(cursor.getColumnIndexOrThrow("pair"));
		this.hideDate = cursor.getLong(cursor.getColumnIndexOrThrow("hide_date"));
		this.showDate = cursor.getLong(cursor.getColumnIndexOrThrow("show_date"));
		this.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
		Log.d("DEBUG", "pageinfo status "+pageNum+" "+status);
		this.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
		this.emailEnabled = cursor.getShort(cursor.getColumnIndexOrThrow("email_enabled"))>0;
		this.plainText = cursor.getString(cursor.getColumnIndexOrThrow("plain_text"));
	}

	/**
	 * If a NumberFormatException or JSONException occurs, fields read before it keep their values
	 * and the rest keep their defaults. Both are only logged, so the object is still returned.
	 */
	public PageInfo(JSONObject page, Magazine magazine) {		
		try {
			Log.e("DEBUG", "pageinfo create");
			this.id = Integer.parseInt(page.getString("id"));
			Log.e("DEBUG", "pageinfo id: "+id);
			this.pdf = magazine.getId();
			Log.e("DEBUG", "pageinfo id: "+pdf);
			this.pageNum =  Integer.parseInt(page.getString("position"));
			Log.e("DEBUG", "pageNum: "+pageNum);
			
			// "join_next" takes precedence over "join_prev", and 0 means no link. For example,
			// next "0" with prev "5" gives 5, while both "0" gives -1.
			this.pair=Integer.parseInt(page.getString("join_next"));
			if (pair==0) {
				this.pair=Integer.parseInt(page.getString("join_prev"));
			}
			if (this.pair == 0) {
				this.pair=-1;
			}
			// Set ten seconds in the past so isVisible is true right away.
			this.showDate = System.currentTimeMillis()/1000 - 10;
			// The inner try lets a missing "Permissions" object or a missing "0" entry leave
			// status null without skipping the fields below.
			try {
				this.status = page.getJSONObject("Permissions").getJSONObject("0").getString("name");
				Log.e("DEBUG", "permissions pageinfo: "+page.getJSONObject("Permissions"));
			} catch(JSONException ignored) {
				
			} 
			
			this.emailEnabled=page.getBoolean("email_enabled");
			this.plainText=page.getString("plain_text");
			// The hide date is the current second plus a fixed offset, matching Magazine's JSON
			// constructor.
			this.hideDate = System.currentTimeMillis()/1000 + 1537920000L;
	        
			// A button is created only when its key is present, not JSON null, and has a non-empty
			// "file". The remote file name is only tested here; the Resource points at a local
			// path instead.
			if (!page.isNull("InternalLinkButton") && !Utils.isNullOrEmpty(page.getJSONObject("InternalLinkButton").getString("file"))) {
				this.internal_button = parseResource("InternalLinkButton", magazine, this.getId()); 
				Log.e("DEBUG", "InternalLinkButton "+ this.internal_button.getUrl());
			}

			if (!page.isNull("ExternalLinkButton") && !Utils.isNullOrEmpty(page.getJSONObject("ExternalLinkButton").getString("file"))) {
				this.external_button = parseResource("ExternalLinkButton", magazine, this.getId()); 
				Log.e("DEBUG", "external_button "+ this.external_button.getUrl());
			}
			
			if (!page.isNull("GalleryButton") && !Utils.isNullOrEmpty(page.getJSONObject("GalleryButton").getString("file"))) {
				this.gallery_button = parseResource("GalleryButton", magazine, this.getId());
				Log.e("DEBUG", "gallery_button "+ this.gallery_button.getUrl());
			}
			
			if (!page.isNull("VideoButton") && !Utils.isNullOrEmpty(page.getJSONObject("VideoButton").getString("file"))) {
				this.video_button = parseResource("VideoButton", magazine, this.getId()); 
				Log.e("DEBUG", "video_button "+ this.video_button.getUrl());
			}
			
		} catch (NumberFormatException e) {
			Log.d("DEBUG","Error przy tworzeniu pageInfo");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d("DEBUG","Error przy tworzeniu pageInfo");
			e.printStackTrace();
		}
	}
	
	public PageInfo(int id, int pagenum, String name, long pdf, int pair,
			long hideDate, long showDate, String status,
			Resource internal_button, Resource external_button,
			Resource gallery_button, Resource video_button, long timestamp,
			String thumbnail, boolean email_enabled , String plain_text) {
		this.id = id;
		this.pageNum=pagenum;
		this.name=name;
		this.pdf=pdf;
		this.pair=pair;
		this.hideDate=hideDate;
		this.showDate=showDate;
		this.internal_button = internal_button;
		this.external_button = external_button;
		this.gallery_button = gallery_button;
		this.video_button = video_button;
		this.status=status;
		this.timestamp=timestamp;
		this.thumbnail=thumbnail;
		this.emailEnabled=email_enabled;
		this.plainText=plain_text;
		
	}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them. Any mismatch shifts every
	 * later value.
	 */
	public PageInfo(Parcel in) {
		id = in.readLong();
		pageNum = in.readInt();
		name = in.readString();
		pdf = in.readLong();
		pair = in.readInt();
		hideDate = in.readLong();
		showDate = in.readLong();
		internal_button = in.readParcelable(Resource.class.getClassLoader());
		external_button = in.readParcelable(Resource.class.getClassLoader());
		gallery_button = in.readParcelable(Resource.class.getClassLoader());
		video_button = in.readParcelable(Resource.class.getClassLoader());
		status = in.readString();
		timestamp = in.readLong();
		thumbnail = in.readString();
		// Decodes the 1/0 int that writeToParcel uses for the boolean.
		emailEnabled = in.readInt() > 0 ? true : false;
		plainText=in.readString();
	}
	
	/**
	 * Builds the expected local image path and passes it as two arguments. For example, data path
	 * "/base/cat/data/mag12", page id 7 and kind "VideoButton" give
	 * "/base/cat/data/mag12/gallery/7/VideoButton.png". Each call to getDataPath also runs mkdirs
	 * on the data directory.
	 */
	private Resource parseResource(String kind, Magazine magazine, long id) {
		return new Resource(0, kind, null, magazine.getDataPath()+"/gallery/"+id+"/"+kind+".png", magazine.getDataPath()+"/gallery/"+id+"/"+kind+".png", kind, ObjectsDBAdapter.IMAGE, 0);
	}
	
	/**
	 * Returns the live list, so callers may add layers to it directly.
	 */
	public ArrayList<Layer> getLayers() {
		if (layers == null) {
			layers = new ArrayList<Layer>();
		}
		return layers; 
	}
	
	public void setLayers(ArrayList<Layer> layers ) {
		this.layers = layers;
	}
	
	/**
	 * Uses strict comparisons, so a point exactly on an edge hits nothing. When layers overlap,
	 * the first one in list order wins.
	 */
	public Layer getTouched(float x, float y) {
		if(layers==null||layers.size()==0) {
			return null;
		}
		for (Layer layer:layers) {
			if (x>layer.getDimensions().left && x<layer.getDimensions().right 
				&& y>layer.getDimensions().top && y<layer.getDimensions().bottom) {
				return layer;
			}
		}
		return null;
	}

	public int getPageNum() { return pageNum; }
	public void setPageNum(int page) { this.pageNum=page; }

	public long getPdf() { return this.pdf;	}
	public void setPdf(long pdf) { this.pdf=pdf; }
	public int getPair() { return pair; }
	public void setPair(int pair) { this.pair = pair; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public Resource getInternal_button() { return internal_button; }
	public Resource getExternal_button() { return external_button; }
	public Resource getGallery_button() { return gallery_button; }

	/**
	 * Both bounds are inclusive and in seconds. A page built from JSON is visible from ten seconds
	 * before creation until the fixed offset expires.
	 */
	public boolean isVisible() {
		long currentDate=System.currentTimeMillis()/1000;
		return showDate <= (currentDate) && hideDate >= (currentDate);
	}
	
	/**
	 * True when GlobalConfig rejects this page's permission name. Whether a null status passes
	 * depends on checkPermissions.
	 */
	public boolean requiresLogin() {
		return !GlobalConfig.checkPermissions(status);
	}
	
	/**
	 * Performs the same check as requiresLogin.
	 */
	public boolean requiresLoginToView() {
		return !GlobalConfig.checkPermissions(status);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here defines the Parcel format read by the Parcel constructor.
	 * writeParcelable records a null button so that readParcelable returns null for it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(pageNum);
		dest.writeString(name);
		dest.writeLong(pdf);
		dest.writeInt(pair);
		dest.writeLong(hideDate);
		dest.writeLong(showDate);
		dest.writeParcelable(internal_button, flags);
		dest.writeParcelable(external_button, flags);
		dest.writeParcelable(gallery_button, flags);
		dest.writeParcelable(video_button, flags);
		dest.writeString(status);
		dest.writeLong(timestamp);
		dest.writeString(thumbnail);
		dest.writeInt(emailEnabled ? 1:0);
		dest.writeString(plainText);
	}

	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public boolean isEmailEnabled() { return emailEnabled; }
	public void setEmailEnabled(boolean emailEnabled) { this.emailEnabled = emailEnabled; }
	public Resource getVideo_button() {	return video_button; }
	public void setVideo_button(Resource video_button) { this.video_button = video_button; }

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public void setInternal_button(Resource internal_button) { this.internal_button = internal_button; }
	public void setExternal_button(Resource external_button) { this.external_button = external_button; }
	public void setGallery_button(Resource gallery_button) { this.gallery_button = gallery_button; }

	public long getHideDate() { return hideDate; }
	public void setHideDate(long hideDate) { this.hideDate = hideDate; }
	public long getShowDate() { return showDate; }
	public void setShowDate(long showDate) { this.showDate = showDate; }
		
	/**
	 * Used as debug text; it leaves out thumbnail, plainText, buttons and layers.
	 */
	public String toString() {
		return "id: "+id+"\npageNum: "+this.pageNum+"\nname"+name+"\npdf: "+this.pdf+"\npair: "+pair+"\nhideDate: "+this.hideDate+"\nshowDate: "+this.showDate+"\nstatus: "+this.status+"\ntimestamp: "+this.timestamp+"\nemailEnabled: "+emailEnabled; 
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}
	

}
