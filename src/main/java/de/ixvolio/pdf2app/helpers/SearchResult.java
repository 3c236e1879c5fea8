package de.ixvolio.pdf2app.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One hit of the reader's text search: the 0-based page, the hit's index on that page, the snippet
 * shown in the result list and the searched text. Results sort by page, then by index.
 */
public class SearchResult implements Parcelable, Comparable<SearchResult> {
	private int page;
	private int index;
	private String text;
	private String searched;

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			return new SearchResult(in);
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};

	public SearchResult() {

	}

	public SearchResult(int page, int index, String text, String searched) {
		this.page = page;
		this.index = index;
		this.text = text;
		this.searched = searched;
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public SearchResult(Parcel in) {
		page = in.readInt();
		index = in.readInt();
		text = in.readString();
		searched = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(page);
		dest.writeInt(index);
		dest.writeString(text);
		dest.writeString(searched);
	}

	@Override
	public int compareTo(SearchResult another) {
		if (page != another.page) {
			return page < another.page ? -1 : 1;
		}
		return index < another.index ? -1 : index == another.index ? 0 : 1;
	}

	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }

	public void setIndex(int index) { this.index = index; }

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public void setSearched(String searched) { this.searched = searched; }
}
