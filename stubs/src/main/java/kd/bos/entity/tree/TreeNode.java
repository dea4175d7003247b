// Stand-in for the host platform's kd.bos.entity.tree.TreeNode: one node of a tree view.
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
