/*
 * Maps the active connection's ConnectivityManager type to a logging code: Wi-Fi gives 1, mobile 0
 * and Bluetooth 7. With no active network the result is -1.
 */
package com.torsazo.log.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class NetworkType {
  private static Map<Integer, Integer> typeMap = new HashMap<Integer, Integer>();

  static {
    typeMap.put(ConnectivityManager.TYPE_BLUETOOTH, 7);
    typeMap.put(ConnectivityManager.TYPE_MOBILE, 0);
    typeMap.put(ConnectivityManager.TYPE_WIFI, 1);
  }

  public static int getNetworkType(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // Types missing from typeMap pass through unchanged; for example, an Ethernet connection
    // returns the raw TYPE_ETHERNET value.
    return networkInfo == null ? -1 :
        typeMap.get(networkInfo.getType()) == null ? networkInfo.getType() :
            typeMap.get(networkInfo.getType());
  }
}
