/*
 * Stand-in for the tree-view list library's AbstractTreeViewAdapter: the list adapter over the
 * visible nodes of a TreeStateManager. Each row is a LinearLayout, indented by the node's level,
 * holding a FrameLayout with the view the subclass makes for the node.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	private static final int INDENT_DP = 20;

	private final Activity activity;
	private final TreeStateManager<T> manager;
	private boolean collapsible = true;

	/**
	 * numberOfLevels is ignored in this stub, while the library's adapter keeps it and returns it
	 * from getViewTypeCount, with each row's node level as its view type.
	 */
	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> manager, int numberOfLevels) {
		this.activity = activity;
		this.manager = manager;
	}

	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	public TreeStateManager<T> getManager() {
		return manager;
	}

	public Activity getActivity() {
		return activity;
	}

	/** Whether a click on an expanded node collapses it. */
	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public void refresh() {
		manager.refresh();
	}

	public T getTreeId(int position) {
		return manager.getVisibleList().get(position);
	}

	@Override
	public int getCount() {
		return manager.getVisibleList().size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		manager.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		manager.unregisterDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> info = manager.getNodeInfo(getTreeId(position));
		LinearLayout row;
		if (convertView == null) {
			row = new LinearLayout(activity);
			row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			FrameLayout frame = new FrameLayout(activity);
			frame.addView(getNewChildView(info), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.addView(frame, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			row = (LinearLayout) convertView;
			updateView(((FrameLayout) row.getChildAt(0)).getChildAt(0), info);
		}
		float density = activity.getResources().getDisplayMetrics().density;
		row.setPadding((int) (info.getLevel() * INDENT_DP * density), 0, 0, 0);
		return row;
	}

	/** Expands a collapsed node with children; collapses an expanded one when collapsible. */
	public void handleItemClick(View view, Object id) {
		@SuppressWarnings("unchecked")
		T treeId = (T) id;
		TreeNodeInfo<T> info = manager.getNodeInfo(treeId);
		if (info.isWithChildren()) {
			if (!info.isExpanded()) {
				manager.expandDirectChildren(treeId);
			} else if (collapsible) {
				manager.collapseChildren(treeId);
			}
		}
	}
}
