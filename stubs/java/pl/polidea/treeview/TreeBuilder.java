/*
 * Stand-in for the tree-view list library's TreeBuilder: fills a TreeStateManager from nodes given
 * depth first with their level.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;
	/** The last node added at each level, up to the last node added. */
	private final List<T> lastAtLevel = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/** Adds id under the last node added one level up (at level 0, as a top node). */
	public void sequentiallyAddNextNode(T id, int level) {
		manager.addChild(level == 0 ? null : lastAtLevel.get(level - 1), id);
		while (lastAtLevel.size() > level) {
			lastAtLevel.remove(lastAtLevel.size() - 1);
		}
		lastAtLevel.add(id);
	}
}
