/*
 * Node that owns an ordered list of child Nodes and points each added child back at itself through
 * its parent field.
 */
package com.torsazo.appstore.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NodeGroup extends Node {
    String groupName;
    List<Node> children = new ArrayList<Node>();

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the live list, so adding through it skips setParent.
     */
    public List<Node> getChildren() {
        return children;
    }

    public void addChildren(Collection<? extends Node> ins) {
        if (ins != null && ins.size() >= 1) {
            for (Node d : ins) {
                addChild(d);
            }
        }
    }

    /**
     * Null is ignored and duplicates are not checked. A node added to a second group stays in the
     * first group's list.
     */
    public void addChild(Node in) {
        if (in != null) {
            in.setParent(this);
            children.add(in);
        }
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public void clearChildren() {
        if(children != null){
            children.clear();
        }
    }
}
