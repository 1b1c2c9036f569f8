/*
 * Collects JSON event strings into a newline-separated buffer between beginBatch and endBatch. On
 * endBatch it encodes the buffer as UTF-8, gzips it and posts it synchronously to the URL a
 * subclass returns from getUrl. beginBatch must be called first, since emit and endBatch both use
 * the buffer it creates. A response outside the 2xx range raises IOException, as a network failure
 * does.
 */
package com.torsazo.log.strategy;

import android.text.TextUtils;

import com.torsazo.android.common.utils.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * Implementation of BatchWriter that sends gzipped events to an HTTP endpoint
 * using OkHttp.
 */
public abstract class HttpBatchWriter extends BatchWriter {

  private final OkHttpClient client = new OkHttpClient();
  /**
   * Newline-joined events of the current batch; null before the first beginBatch and again after a
   * successful endBatch.
   */
  private StringBuilder batch;

  public HttpBatchWriter() {
    super();
  }

  /**
   * Falls back to the platform default charset only if UTF-8 is reported unsupported.
   */
  protected byte[] toUtf8Bytes(String in) {
    byte[] ret = null;
    try {
      ret = in.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      ret = in.getBytes();
    }
    return ret;
  }

  @Override
  public BatchWriter beginBatch() throws IOException {
    Logger.debug("LogSDK", "beginBatchArray()");
    batch = new StringBuilder();
    return this;
  }

  @Override
  public boolean emit(String jsonEvent) throws IOException {
    Logger.debug("LogSDK", "emitPayloadObject() " + jsonEvent);

    // Null or empty events are dropped so the upload has no blank lines; emit returns true in both
    // cases.
    if (!TextUtils.isEmpty(jsonEvent)) {
      batch.append(jsonEvent).append('\n');
    }

    return true;
  }

  @Override
  public BatchWriter endBatch() throws IOException {
    Logger.debug("LogSDK", "endBatchArray()");
    // Example: emitting {"a":1} then {"b":2} produces two lines, each ending in a newline,
    // including the last.
    byte[] in = toUtf8Bytes(batch.toString());
    Logger.debug("LogSDK", "size before compression %d", in.length);
    byte[] out = gzip(in);
    Logger.debug("LogSDK", "size after compression %d", out.length);
    final String url = getUrl();
    Logger.debug("LogSDK", "Send request to %s with %d bytes", url, out.length);
    Request request = new Request.Builder()
        .url(url)
        .addHeader("Content-Encoding", "gzip")
        .post(RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), out))
        .build();
    // execute blocks the calling thread until the collector answers or the call fails.
    Response response = client.newCall(request).execute();
    Logger.debug("LogSDK", "upload log response: " + response);
    // Closing the body before the status check releases the connection even when the next step
    // throws.
    response.body().close();
    // A refusal by the collector fails the upload like a network error does.
    if (!response.isSuccessful()) {
      throw new IOException("upload log failed: " + response);
    }

    // Cleared only after the call succeeds; if it throws, the batch is kept.
    batch = null;
    return this;
  }

  @Override
  public void close() throws IOException {
    Logger.debug("LogSDK", "close()");
  }

  /**
   * Compresses the whole input in memory, starting the output buffer at the input size.
   * toByteArray must follow gzipOut.close(), because close writes the gzip trailer.
   */
  public static byte[] gzip(byte[] in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
    GZIPOutputStream gzipOut = new GZIPOutputStream(out);
    gzipOut.write(in);
    gzipOut.close();
    byte[] ret = out.toByteArray();
    out.close();
    return ret;
  }

  /**
   * Subclass should implement this method.
   *
   * @return url for collector
   */
  protected abstract String getUrl();
}
