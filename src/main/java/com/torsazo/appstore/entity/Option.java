/*
 * Pairs a position, which has only a setter, with a string value that starts as "" rather than
 * null.
 */
package com.torsazo.appstore.entity;

public class Option {
    private int position = 0;
    private String value = "";

    public void setPosition(int position) {
        this.position = position;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
