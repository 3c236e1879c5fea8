package de.ixvolio.pdf2app.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.ixvolio.pdf2app.database.ObjectsDBAdapter;

/**
 * A row of the Objects table: a file, link or picture that belongs to a page element or button.
 */
public class Resource implements Parcelable {

	/** local identifier */
	private long id;

	/** shown name */
	private String name;

	/** identifier on the server WS */
	private String serverId;

	/** where the file is downloaded from WS */
	private String url;

	/** local file path, linked page or other value */
	private String value;

	/** owner id or file kind */
	private String extras;

	/** one of the ObjectsDBAdapter types */
	private int type;

	/** position in a gallery */
	private int position;

	public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	public Resource() {

	}

	public Resource(long id, String name, String serverId, String url, String value, String extras, int type, int position) {
		this.id = id;
		this.name = name;
		this.serverId = serverId;
		this.url = url;
		this.value = value;
		this.extras = extras;
		this.type = type;
		this.position = position;
	}

	public Resource(Cursor cursor) {
		this(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.NAME)),
				cursor.getString(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.SERVER_ID)),
				cursor.getString(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.URL)),
				cursor.getString(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.VALUE)),
				cursor.getString(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.EXTRAS)),
				cursor.getInt(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.TYPE)),
				cursor.getInt(cursor.getColumnIndexOrThrow(ObjectsDBAdapter.POSITION)));
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Resource(Parcel in) {
		this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(serverId);
		dest.writeString(url);
		dest.writeString(value);
		dest.writeString(extras);
		dest.writeInt(type);
		dest.writeInt(position);
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getServerId() { return serverId; }
	public void setServerId(String serverId) { this.serverId = serverId; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public String getExtras() { return extras; }
	public void setExtras(String extras) { this.extras = extras; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
}
