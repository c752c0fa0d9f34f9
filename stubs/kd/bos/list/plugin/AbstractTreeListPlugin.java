// Stand-in for the platform's tree list plug-in base: a tree beside the list whose current node filters the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.list.TreeListModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void initializeTree(EventObject e) {
    }

    /** The list's filter for the clicked node; null for none. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return null;
    }

    /** The host asks for the current node's filter. */
    public QFilter nodeFilter() {
        Object node = treeModel.getCurrentNodeId();
        return node == null ? null : buildNodeClickFilter(new BuildTreeListFilterEvent(this, node));
    }
}
