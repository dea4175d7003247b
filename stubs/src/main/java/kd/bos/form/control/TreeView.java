// Stand-in for the host platform's kd.bos.form.control.TreeView: a tree of nodes with click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focusNodeId;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void expand(String nodeId) {
        // Pure UI: the runner shows every node.
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** The user clicks a node. */
    public void clickNode(String nodeId) {
        focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }
}
