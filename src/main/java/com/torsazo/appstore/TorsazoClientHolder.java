/*
 * Keeps one process-wide API client with the wearable and location APIs, created and connected on
 * the first initClient call and reused by later calls. One shared instance receives the client's
 * connection callbacks, and on connect it pushes a fixed wearable connection configuration through
 * the config API. getClient throws NotInitException until initClient has run.
 */
package com.torsazo.appstore;

import android.content.Context;
import android.os.Bundle;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.location.LocationServices;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.appstore.exception.NotInitException;
import com.torsazo.logging.LogUtil;

public class TorsazoClientHolder implements TorsazoApiClient.ConnectionCallbacks, TorsazoApiClient.OnConnectionFailedListener {
  private static TorsazoApiClient client = null;

  /**
   * The single callback object registered with the static client.
   */
  private static TorsazoClientHolder INSTANCE = new TorsazoClientHolder();

  public static void initClient(Context appContext) {
    if(client == null){
      client = new TorsazoApiClient.Builder(appContext).addApi(Wearable.API).addApi(LocationServices.API)
          .addConnectionCallbacks(INSTANCE)
          .addOnConnectionFailedListener(INSTANCE).build();
      client.connect();
    }
  }

  public static TorsazoApiClient getClient() throws NotInitException {
    if(client == null){
      throw new NotInitException();
    }
    return client;
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  @Override
  public void onConnected(Bundle bundle) {
    LogUtil.d("TorsazoClient", "onConnected()");
    // The configuration values are fixed literals, and putConfig is sent each time onConnected
    // fires.
    ConnectionConfiguration configuration = new ConnectionConfiguration("", "", 1, 5002, true);
    Wearable.ConfigApi.putConfig(client, configuration);

  }

  @Override
  public void onConnectionSuspended(int i) {

  }
}
