// Stand-in for the maker's wearable connection configuration (a plain value holder).
package com.torsazo.android.wearable.internal;

public class ConnectionConfiguration {
    public final String name;
    public final String address;
    public final int type;
    public final int role;
    public final boolean enabled;

    public ConnectionConfiguration(String name, String address, int type, int role, boolean enabled) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.role = role;
        this.enabled = enabled;
    }
}
