/*
 * Plain holder for one entry with a key, title, icon URL, rank, timestamp, weight and column
 * count, each readable and writable. Nothing has a default, so strings start null and numbers
 * start at 0. It is not a Node, so it cannot be a NodeGroup child; Ranking lists Slots, and
 * WatchApp keeps one as userComment.
 */
package com.torsazo.appstore.entity;

public class Slot {
    String key;
    String title;
    String iconUrl;
    int rank;
    long timestamp;
    int weight;
    int columns;

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
