/*
 * Base of the entity tree. It holds an id, a name, a summary that defaults to "", a type string
 * that callers compare to tell subtypes apart, and a parent link that NodeGroup.addChild sets. The
 * fields are package-private, so entity classes such as AppInfo write them directly.
 */
package com.torsazo.appstore.entity;

public class Node {
    String id;
    String name;
    String summary = "";
    String type;
    NodeGroup parent;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setParent(NodeGroup parent) {
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

}
