/*
 * Plain holder for a score, a count, a list of Slot entries and a list of integer ids. The lists
 * are null until set, and the getters hand back the stored list itself, so a caller that edits it
 * changes this object.
 */
package com.torsazo.appstore.entity;

import java.util.List;

public class Ranking {
    float score;
    int count;
    List<Slot> slots;
    List<Integer> ids;

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Slot> getSlots() {
        return slots;
    }

    public void setSlots(List<Slot> slots) {
        this.slots = slots;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }
}
