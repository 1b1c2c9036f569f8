/*
 * Upload strategy whose writers post gzipped event batches to the collector URL that
 * ApiConfig.serverUrl resolves; the headers argument is not used.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import com.torsazo.appstore.util.ApiConfig;

import java.io.IOException;
import java.util.Map;

public class TransferUploadStrategy extends UploadStrategy {

  public TransferUploadStrategy(Context context) {
    super(context);
  }

  @Override
  public BatchWriter createWriter(Map<String, String> headers) throws IOException {
    return new HttpBatchWriter() {

      @Override
      protected String getUrl() {
        return ApiConfig.serverUrl("https://collector.example/events");
      }
    };
  }
}
