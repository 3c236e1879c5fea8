/*
 * Stand-in for the tree-view list library's TreeViewList: a ListView for an
 * AbstractTreeViewAdapter whose row clicks go to the adapter's handleItemClick.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {
	private AbstractTreeViewAdapter<?> treeAdapter;
	private boolean collapsible = true;

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position));
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// An adapter that is not a tree adapter fails here with ClassCastException, while the
		// library throws TreeConfigurationException.
		treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
		super.setAdapter(adapter);
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
	}
}
