// Stand-in for the maker's location API key (only handed to the client builder).
package com.torsazo.android.location;

public class LocationServices {
    public static final Object API = new Object();
}
