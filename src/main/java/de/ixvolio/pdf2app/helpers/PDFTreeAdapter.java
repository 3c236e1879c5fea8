/*
 * Shows a tree of TreeFile nodes as list rows, each with a name, an optional checkbox and an
 * optional thumbnail, and keeps a caller-supplied set of selected nodes in step with checkbox
 * clicks. A checkbox change updates the node itself, then its ancestors, then all its descendants,
 * and then refreshes the list. Checking a node marks every ancestor. Unchecking clears ancestors
 * only up to the first one that still has another selected leaf below it. Thumbnails are decoded
 * from file paths and kept in an LRU cache whose budget is counted in bitmap bytes.
 */
package de.ixvolio.pdf2app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixvolio.wintech.R;

import java.util.Set;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class PDFTreeAdapter extends AbstractTreeViewAdapter<PDFTreeAdapter.TreeFile> {
	/**
	 * The cache is keyed by thumbnail path, and because sizeOf is overridden the constructor's
	 * maxSize is a byte budget rather than an entry count.
	 */
	private class ImageCache extends LruCache<String, Bitmap> {

		public ImageCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// A 100x90 ARGB_8888 bitmap counts as 100*90*4 = 36,000 bytes against the budget.
			return value.getByteCount();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		}
	}

	/**
	 * TreeFile does not override equals or hashCode, so the selected set matches nodes by
	 * reference, and a node rebuilt from a Parcel is a different key.
	 */
	public static class TreeFile implements Parcelable {
		public TreeFile() {
		}

		/**
		 * Fields are read in the exact order writeToParcel writes them (id, name, thumbnail, path,
		 * parent, type); reordering either side corrupts every field after the change.
		 */
		public TreeFile(Parcel in) {
			this.id = in.readLong();
			this.name = in.readString();
			this.thumbnail = in.readString();
			this.path = in.readString();
			this.parent = in.readLong();
			this.type = in.readInt();
		}

		public long id;
		public int type;
		public String thumbnail;
		public String name;
		public String path;
		public long parent;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(name);
			dest.writeString(thumbnail);
			dest.writeString(path);
			dest.writeLong(parent);
			dest.writeInt(type);
		}

		public static final Parcelable.Creator<TreeFile> CREATOR = new Parcelable.Creator<TreeFile>() {
			@Override
			public TreeFile createFromParcel(Parcel in) {
				return new TreeFile(in);
			}

			@Override
			public TreeFile[] newArray(int size) {
				return new TreeFile[size];
			}
		};
	}

	/**
	 * This is the thumbnail height in dp, and updateView multiplies it by the display density to
	 * get pixels.
	 */
	private static final float PIC_HEIGHT = 90;

	/**
	 * densityDpi/160 is the number of pixels per dp, so 300 px at 480 dpi gives 300/3 = 100.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	private ImageCache cache;
	/**
	 * One listener serves every row; it finds its node through the tag that updateView sets on the
	 * checkbox.
	 */
	private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
		private boolean refreshing;

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			TreeFile id = (TreeFile) buttonView.getTag();
			this.refreshing = !this.refreshing;
			// The node's own state is set first so the ancestor pass and the descendant pass work
			// on the updated set; refresh then redraws the rows from it.
			changeSelected(isChecked, id);
			checkParents(id, isChecked);
			selectChildren(isChecked, id);
			refresh();
		}

	};

	/**
	 * The set is owned by the caller and changed in place, so the caller sees the current
	 * selection without a getter.
	 */
	private final Set<TreeFile> selected;

	public PDFTreeAdapter(final Activity treeViewListDemo, final Set<TreeFile> selected,
			final TreeStateManager<TreeFile> treeStateManager, final int numberOfLevels) {
		super(treeViewListDemo, treeStateManager, numberOfLevels);
		this.selected = selected;
		// 4 * 1024 * 1024 = 4,194,304 bytes of bitmap pixels.
		final int cacheSize = 4 * 1024 * 1024; // 4MiB
		cache = new ImageCache(cacheSize);
	}

	/**
	 * Sets every descendant depth-first, but not the node itself, and returns true only when the
	 * node has children.
	 */
	public boolean selectChildren(boolean checked, TreeFile id) {
		TreeNodeInfo<TreeFile> info = getManager().getNodeInfo(id);
		if (info.isWithChildren()) {
			for (TreeFile id2 : getManager().getChildren(id)) {
				changeSelected(checked, id2);
				selectChildren(checked, id2);
			}
			return true;
		}
		return false;
	}

	/**
	 * If child is checked/unchecked, this function will check its parent.
	 * If all parent completely selected, its parent will be selected. Otherwise
	 * its parent won't. I assume that this function will be only called when an
	 * objects partially selected.
	 * 
	 * @param node
	 * @param isChecked
	 */
	protected void checkParents(TreeFile node, boolean isChecked) {
		// A null parent at the root ends the recursion.
		TreeFile parent = getManager().getParent(node);
		if (parent != null) {
			// If check true.
			if (isChecked) {
				// Checking marks each ancestor up to the root, whatever state its other children
				// are in.
				changeSelected(isChecked, parent);
			} else {
				// If there are selected objects under current parents then
				// we can't uncheck the current parent and its parent/grandparent...
				// and it's recursion.
				if (checkChildrenSelected(parent, node)) {
					return;
				}
				changeSelected(isChecked, parent);

				if (selected.contains(parent)) {
					selected.remove(parent);
				}
			}

			// At the next level up, the parent just handled becomes the excluded child for the
			// sibling check.
			checkParents(parent, isChecked);
		}
	}

	/**
	 * Reports whether any leaf under id is selected, excluding the subtree of checked. checked is
	 * compared by reference and excluded only at the top level, since null is passed deeper. A
	 * non-leaf node's own membership is never consulted. For example, if parent P has leaves A
	 * (being unchecked) and B (selected), A is skipped, B is found in the set, and P stays
	 * checked.
	 */
	private boolean checkChildrenSelected(TreeFile id, TreeFile checked) {
		TreeNodeInfo<TreeFile> info = getManager().getNodeInfo(id);
		if (info.isWithChildren()) {
			for (TreeFile id2 : getManager().getChildren(id)) {
				if (checked != null && checked == id2) {
					continue;
				}
				if (checkChildrenSelected(id2, null)) {
					return true;
				}
			}
			return false;
		}

		return selected.contains(id);
	}

	private void changeSelected(boolean isChecked, TreeFile id) {
		if (isChecked) {
			selected.add(id);
		} else {
			selected.remove(id);
		}
	}

	private String getDescription(TreeFile id) {
		getManager().getHierarchyDescription(id);
		return id.name;
	}

	@Override
	public View getNewChildView(final TreeNodeInfo<TreeFile> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.demo_list_item, null);
		return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public LinearLayout updateView(final View view, final TreeNodeInfo<TreeFile> treeNodeInfo) {
		final TreeFile info = treeNodeInfo.getId();
		final LinearLayout viewLayout = (LinearLayout) view;
		final TextView descriptionView = (TextView) viewLayout.findViewById(R.id.demo_list_item_description);
		descriptionView.setText(getDescription(info));
		final CheckBox box = (CheckBox) viewLayout.findViewById(R.id.demo_list_checkbox);
		// Detaching the listener before setChecked keeps a rebound, recycled row from firing
		// onCheckedChanged and rewriting the selection for a node the user did not touch.
		box.setOnCheckedChangeListener(null);
		box.setTag(info);
		// A checkbox is shown for nodes with children, for nodes whose parent field is non-zero,
		// or at level 1; a childless node with parent 0 at any other level gets none.
		if (treeNodeInfo.isWithChildren() || treeNodeInfo.getId().parent != 0 || treeNodeInfo.getLevel() == 1) {
			box.setVisibility(View.VISIBLE);
			box.setChecked(selected.contains(info));
		} else {
			box.setVisibility(View.GONE);
		}
		box.setOnCheckedChangeListener(onCheckedChange);
		Bitmap bm = null;
		final ImageView pic = (ImageView) viewLayout.findViewById(R.id.pic);
		if (info.thumbnail != null) {
			bm = cache.get(info.thumbnail);
		}
		// On a cache miss, or if the cached bitmap was recycled, the file is decoded again and
		// cached only if decoding succeeded.
		if (bm == null || bm.isRecycled()) {
			bm = BitmapFactory.decodeFile(info.thumbnail);
			if (bm != null) {
				cache.put(info.thumbnail, bm);
			}
		}

		if (bm != null && !bm.isRecycled()) {
			pic.setImageBitmap(bm);
			float pixelscale = getActivity().getResources().getDisplayMetrics().density;
			// The width keeps the aspect ratio at a fixed height: a 200x100 bitmap at density 2
			// gives 200*2*90/100 = 360 px wide and 180 px high.
			final int iWidth = (int) (bm.getWidth() * pixelscale * PIC_HEIGHT / bm.getHeight());
			final int iHeight = (int) (PIC_HEIGHT * pixelscale);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iWidth, iHeight);
			params.rightMargin = (int) (10 * pixelscale);
			params.topMargin = (int) (10 * pixelscale);
			params.bottomMargin = (int) (10 * pixelscale);
			pic.setLayoutParams(params);
		} else {
			pic.setImageBitmap(null);
			// With no image, and only if the row already has FrameLayout params, the row height
			// becomes convertPixelsToDp(300): 100 at 480 dpi, 300 at 160 dpi.
			FrameLayout.LayoutParams lay = ((FrameLayout.LayoutParams) viewLayout.getLayoutParams());
			if (lay != null) {
				lay.height = (int) convertPixelsToDp(300, getActivity());
				viewLayout.setLayoutParams(lay);
			}
		}

		return viewLayout;
	}

	@Override
	public void handleItemClick(final View view, final Object id) {
		final TreeFile longId = (TreeFile) id;
		final TreeNodeInfo<TreeFile> info = getManager().getNodeInfo(longId);
		if (info.isWithChildren()) {
			super.handleItemClick(view, id);
			final LinearLayout layout = (LinearLayout) view;
		} else {
			final ViewGroup vg = (ViewGroup) view;
			final CheckBox cb = (CheckBox) vg.findViewById(R.id.demo_list_checkbox);
		}
	}

	@Override
	public long getItemId(final int position) {
		// Row ids come from the node's id field, not from its list position.
		return getTreeId(position).id;
	}
}
