package de.ixvolio.pdf2app.models;

/**
 * A row of the deletedItems table: an item the user deleted, which the next sync leaves out.
 */
public class DeletedItem {

	/** id of the deleted item */
	private long itemId;

	/** name of the deleted item */
	private String itemName;

	/** 1 category, 2 magazine */
	private int itemType;

	public DeletedItem(long itemId, String itemName, int itemType) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemType = itemType;
	}

	public long getItemId() { return itemId; }

	public String getItemName() { return itemName; }
}
