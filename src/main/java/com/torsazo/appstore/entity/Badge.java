/*
 * Node subtype holding an int level and a label. No constructor sets a type tag, so getType()
 * starts null.
 */
package com.torsazo.appstore.entity;

public class Badge extends Node {
    int level;
    String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
