/*
 * Navigation actions a screen can ask for: show login, show a message, open the profile.
 */
package com.torsazo.appstore.activity;

public interface ActivityNavigatorCallback {
	void showLogin();

	void showMessage(String message);

	void openProfile();
}
