package de.ixvolio.pdf2app.models;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Handler;

import de.ixvolio.pdf2app.database.ObjectsDBAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the 'spatial' data class that corresponds to the class {@link Resource}
 */
public class Layer {

	/** Identifier */
	private long id;
	
	/** Dimensions as rectangle */
	private Rect dimensions;
	
	/** Corresponding page */
	private long page;
	
	/** Name of the layer */
	private String name;
	
	/** References {@link Resource} object's id WS */
	private long objectId;
	
	/** Special links to handle dynamic content WS */
	private int type;
	
	/** {@link Resource} that is located in this layer */
	private Resource res;
	
	/** Date of layer update */
	private long updatedAt;
	
	/** Animation flags */
	private boolean isAnimated, isAnimatedRightNow;
	
	/** Handler that clears the animation flag after a delay */
	private Handler handler;

	/** Constructor */
	public Layer() {
		
	}

	/** Constructor */
	public Layer(Rect dimensions, long page,
			String name, long objectId, int type) {
		this.dimensions = dimensions;
		this.page = page;
		this.name = name;
		this.objectId = objectId;
		this.type = type;
	}

	/** Constructor */
	public Layer(JSONObject layer) {
		try {
			// All numeric values arrive as strings. A NumberFormatException stops parsing, so the
			// remaining fields keep their defaults.
			this.id = Integer.parseInt(layer.getString("id"));
			this.page = Integer.parseInt(layer.getString("page_id"));
			setName(layer.getString("name"));
			
			int x = Integer.parseInt(layer.getString("x"));
			int y = Integer.parseInt(layer.getString("y"));
			int w = Integer.parseInt(layer.getString("width"));
			int h = Integer.parseInt(layer.getString("height"));
			// The JSON gives width and height, while Rect takes right and bottom: x 10 and width
			// 30 give left 10 and right 40.
			dimensions = new Rect(x, y, x + w, y + h);
			
			// map the type name to the numeric layer type
			String type = layer.getString("type");
			// Any other type name leaves type at 0.
			if ("gallery".equals(type)) {
				this.type = ObjectsDBAdapter.GALLERY;
			}
			if ("video".equals(type)) {
				this.type = ObjectsDBAdapter.FILM;
			}
			if ("internalLink".equals(type)) {
				this.type = ObjectsDBAdapter.INTERNAL_LINK;
			}
			if ("externalLink".equals(type)) {
				this.type = ObjectsDBAdapter.EXTERNAL_LINK;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Constructor */
	public Layer(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		int x = cursor.getInt(cursor.getColumnIndexOrThrow("x"));
		int y = cursor.getInt(cursor.getColumnIndexOrThrow("y"));
		int w = cursor.getInt(cursor.getColumnIndexOrThrow("length"));	// This means width
		int h = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
		// The stored width and height are turned into right and bottom the same way as in the JSON
		// constructor.
		this.dimensions = new Rect(x, y, x + w, y + h);
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		objectId = cursor.getLong(cursor.getColumnIndexOrThrow("object"));
		type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		// updatedAt is filled only from the cursor, never from JSON.
		updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
	}

	/**
	 * Returns the dimension of this layer
	 * 
	 * @return bounding rects around the object
	 */
	public Rect getDimensions() {
		return this.dimensions;
	}
	
	/**
	 * Returns the dimension of this layer including pdf-sided sanity checks
	 * 
	 * @param maxWidth Width of the page of the PDF
	 * @param maxHeight Height of the page of the PDF
	 * @return bounding rects around the object
	 */
	public Rect getDimensions(int maxWidth, int maxHeight) {
		// Check if real view is safe to display
		Rect bounds;
		// Both branches return a new Rect, so callers may change the result without touching the
		// stored dimensions.
		if (this.dimensions.left > maxWidth || this.dimensions.top > maxHeight || this.dimensions.right < 0
			|| this.dimensions.bottom < 0) {
			bounds = new Rect();
		}
		else {
			bounds = new Rect(this.dimensions);
			// Each edge is clamped separately: with maxWidth 500, right 620 becomes 500 and left
			// -20 becomes 0.
			if (bounds.right > maxWidth) {
				bounds.right = maxWidth;
			}
			if (bounds.left < 0) {
				bounds.left = 0;
			}
			if (bounds.bottom > maxHeight) {
				bounds.bottom = maxHeight;
			}
			if (bounds.top < 0) {
				bounds.top = 0;
			}
		}

		return bounds;
	}

	/**
	 * Sets the dimension
	 * 
	 * @param dimensions
	 *            bounding rects around the object
	 */
	public void setDimensions(Rect dimensions) {
		this.dimensions = dimensions;
	}
	
	/**
	 * Returns the page number
	 * 
	 * @return the page
	 */
	public long getPage() {
		return this.page;
	}

	/**
	 * Sets the page for this layer
	 */
	public void setPage(long page) {
		this.page = page;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the identifier of the object on the server
	 * 
	 * @return the objectId
	 */
	public long getObjectId() {
		return this.objectId;
	}

	/**
	 * Sets the identifier of the object on the server
	 * 
	 * @param objectId
	 *            the objectId to set
	 */
	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	/**
	 * Returns the resource that is located in this layer
	 * 
	 * @return the resource
	 */
	public Resource getRes() {
		return this.res;
	}

	/**
	 * Sets the resource that is located in this layer
	 * 
	 * @param res
	 *            the resource to set
	 */
	public void setRes(Resource res) {
		this.res = res;
	}

	/**
	 * Gets the {@link Layer}'s type
	 * 
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/** Returns the Layer's local database entry identifier */
	public long getId() {
		return id;
	}

	/**
	 * @return the updatedAt
	 */
	public long getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * @param updatedAt the updatedAt to set
	 */
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	/**
	 * Getter for isAnimatedRightNow
	 * 
	 * @return true or false
	 */
	public boolean isAnimatedRightNow() {
		return this.isAnimatedRightNow;
	}
	
	/**
	 * Sets the animation flag; when set, a runnable clears it again after a delay
	 * 
	 * @param set Your wish here
	 */
	public void setAnimatedRightNow(boolean set) {
		if (set) {
			this.isAnimatedRightNow = true;
			// Giving the manager a certain amount of time then removing the label
			this.handler = new Handler();
			Runnable r = new Runnable() {
			    public void run() {
			    	// Passing false only clears the flag and posts nothing, so this cannot loop.
			    	setAnimatedRightNow(false);
			    }
			  };
			// Each true call posts its own runnable. An earlier one may still clear the flag less
			// than 1000 ms after the latest call.
			this.handler.postDelayed(r, 1000L);
		}
		else {
			this.isAnimatedRightNow = false;
		}
	}

}
