/*
 * Holds one navigation entry: a type code, a tag name, a group, the fragment, and UI flags that
 * NavigationManager's setters write. Parcel writing covers every field except fragment and
 * scrollPosition, so a restored entry has a null fragment and scrollPosition 0. CREATOR must read
 * the fields in exactly the order writeToParcel writes them.
 */
package com.torsazo.appstore.navigationmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.appstore.ui.fragment.BaseFragment;

public class NavigationState implements Parcelable {
	public final int type;
	public final String name;
	public final String group;
	public BaseFragment fragment;
	public boolean hidden;
	public boolean keepFragment;
	public boolean transparentStatusBar;
	public int tabIndex;
	public int scrollPosition = 0;
	public boolean refreshed = false;
	/**
	 * Defaults to 1 for new entries; a restored entry takes the value from the parcel instead.
	 */
	public int selectedTab = 1;
	public String title;
	public boolean transparentBar;

	/**
	 * A generated name is a whole number from 0 to Integer.MAX_VALUE - 2, because Math.random() is
	 * below 1 and the product is cut to an int.
	 */
	NavigationState(final int type, final String name, final String group,
			final BaseFragment fragment) {
		this.type = type;
		// Without a name, a random one serves as the back stack tag
		this.name = name == null ? Integer.toString((int) (Math.random() * (Integer.MAX_VALUE - 1)))
				: name;
		this.group = group;
		this.fragment = fragment;
	}

	@Override
	public String toString() {
		return "[type: " + type + ", name: " + name + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(group);
		dest.writeByte((byte) (hidden ? 1 : 0));
		dest.writeByte((byte) (keepFragment ? 1 : 0));
		dest.writeByte((byte) (transparentStatusBar ? 1 : 0));
		dest.writeInt(tabIndex);
		dest.writeInt(selectedTab);
		dest.writeByte((byte) (refreshed ? 1 : 0));
		dest.writeString(title);
		dest.writeByte((byte) (transparentBar ? 1 : 0));
	}

	public static final Parcelable.Creator<NavigationState> CREATOR = new Parcelable.Creator<NavigationState>() {

		@Override
		public NavigationState createFromParcel(final Parcel source) {
			// The stored name is passed back in, so no new random name is made. The null fragment
			// is what hasRestoredState detects.
			final NavigationState navigationState = new NavigationState(
					source.readInt(), source.readString(),
					source.readString(), null);
			navigationState.hidden = source.readByte() > 0;
			navigationState.keepFragment = source.readByte() > 0;
			navigationState.transparentStatusBar = source.readByte() > 0;
			navigationState.tabIndex = source.readInt();
			navigationState.selectedTab = source.readInt();
			navigationState.refreshed = (source.readByte() > 0);
			navigationState.title = source.readString();
			navigationState.transparentBar = source.readByte() > 0;
			return navigationState;
		}

		@Override
		public NavigationState[] newArray(final int size) {
			return new NavigationState[size];
		}

	};
}
