/*
 * OkHttp interceptor that gzips the body of any request carrying a "Content-Encoding: gzip"
 * header. Requests without that header or without a body pass through untouched. The gzipped body
 * is written fully into a memory buffer first, so the outgoing request has a known content length.
 */
package com.torsazo.tichome.feedback;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class GzipRequestInterceptor implements Interceptor {
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request originalRequest = chain.request();
    // The header must equal "gzip" exactly; it stays on the compressed request.
    if (null == originalRequest.body()
        || !TextUtils.equals(originalRequest.header("Content-Encoding"), "gzip")) {
      return chain.proceed(originalRequest);
    }

    Request compressedRequest = originalRequest.newBuilder()
        .method(originalRequest.method(),
            bufferBody(gzipBody(originalRequest.body())))
        .build();
    return chain.proceed(compressedRequest);
  }

  private RequestBody bufferBody(final RequestBody body) throws IOException {
    Buffer buffer = new Buffer();
    body.writeTo(buffer);
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return body.contentType();
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        // snapshot copies the buffer, so the body can be written more than once, as on a retry,
        // without draining it.
        sink.write(buffer.snapshot());
      }

      @Override
      public long contentLength() throws IOException {
        return buffer.size();
      }
    };
  }

  private RequestBody gzipBody(final RequestBody body) {
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return body.contentType();
      }

      @Override
      public long contentLength() {
        // The length is unknown until compression runs; bufferBody later supplies the real size.
        return -1L;
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
        body.writeTo(gzipSink);
        // Closing the gzip sink writes the gzip trailer; it also closes the underlying sink, here
        // the in-memory buffer.
        gzipSink.close();
      }
    };
  }
}
