package de.ixvolio.pdf2app.models;

import de.ixvolio.pdf2app.database.ObjectsDBAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A gallery resource holding a list of picture resources
 */
public class GalleryInfo extends Resource {

	/** Container for the picture {@link Resource} objects */
	private ArrayList<Resource> pics;
	
	/** Comparator sorting resources by ascending position */
	public Comparator<Resource> myComparator = new Comparator<Resource>() {
		// Returning 1, 0 or -1 instead of subtracting positions avoids int overflow for far-apart
		// values.
		public int compare(Resource obj1, Resource obj2) {
			return obj1.getPosition() > obj2.getPosition() ? 1 : obj1.getPosition() == obj2.getPosition() ? 0 : -1;
		}
	};

	public GalleryInfo() {

	}

	/**
	 * Constructor, creates a resource of type GALLERY
	 * 
	 * @param pics
	 *            the containered pictures
	 */
	public GalleryInfo(long id, String name, String serverId,
			String url, String value, String extras, ArrayList<Resource> pics) {
		// GALLERY is the same type that Layer assigns to a "gallery" layer.
		super(id, name, serverId, url, value, extras, ObjectsDBAdapter.GALLERY, 0);
		this.pics = pics;
	}

	public ArrayList<Resource> getPic() {
		// This sorts the stored list in place on every call, so any caller holding the list sees
		// the new order. pics is null after the no-argument constructor until setPics.
		Collections.sort(this.pics, this.myComparator);
		return pics;
	}

	public void setPics(ArrayList<Resource> pics) {
		this.pics = pics;
	}

}
