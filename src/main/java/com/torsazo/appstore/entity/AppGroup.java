/*
 * Titled NodeGroup whose children can be filtered down to the WatchApp entries among them.
 */
package com.torsazo.appstore.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：描述应用集合
 */
public class AppGroup extends NodeGroup {
    String groupTitle;

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String title) {
        this.groupTitle = title;
    }

    public List<WatchApp> getWatchApps() {
        // A group with no children gives null, not an empty list. The match is by type tag, so a
        // WatchApp built from PackageInfo, which sets no tag, is skipped.
        if (getChildCount() < 1) {
            return null;
        }
        List<WatchApp> outs = new ArrayList<WatchApp>();
        for (Node t : getChildren()) {
            if (TextUtils.equals("type_watch_app", t.getType())) {
                outs.add((WatchApp) t);
            }
        }
        return outs;
    }

}
