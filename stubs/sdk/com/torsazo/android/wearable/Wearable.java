// Stand-in for the maker's wearable API (no watch is reachable here): the configuration put
// through ConfigApi is kept in memory.
package com.torsazo.android.wearable;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

public class Wearable {
    public static final Object API = new Object();
    public static final ConfigApi ConfigApi = new ConfigApi();

    public static class ConfigApi {
        public ConnectionConfiguration config;

        public void putConfig(TorsazoApiClient client, ConnectionConfiguration config) {
            this.config = config;
        }
    }
}
