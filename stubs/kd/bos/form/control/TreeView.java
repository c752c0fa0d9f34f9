// Stand-in for the platform's tree control: records the node focused or checked.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    public void focusNode(TreeNode node) {
        this.record("focusNode", node == null ? null : node.getId());
    }

    public void checkNode(TreeNode node) {
        this.record("checkNode", node == null ? null : node.getId());
    }
}
