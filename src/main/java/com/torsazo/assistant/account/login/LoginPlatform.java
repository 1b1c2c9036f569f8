/*
 * Immutable pairing of a drawable icon with the platform name string that LoginManager matches
 * against.
 */
package com.torsazo.assistant.account.login;

import android.support.annotation.DrawableRes;

public class LoginPlatform {

    private int iconRes;
    private String name;


    public LoginPlatform(@DrawableRes int iconRes, String name) {
        this.iconRes = iconRes;
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }
}
