/*
 * Builds a feedback protobuf from the device id, type, text, extras and non-empty attachments,
 * then posts it synchronously through a Retrofit service. The service's OkHttp client gzips the
 * request body. The service is created on first use and kept in a static field. submitFeedback
 * returns the server's feedback id, or -1 when the call throws IOException or returns no body.
 */
package com.torsazo.tichome.feedback;

import com.google.protobuf.ByteString;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.be.feedbackhub.FeedbackProto;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.protobuf.ProtoConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class FeedbackApi {
  /**
   * Set on the first getService call and reused by every later submission.
   */
  private static FeedbackService service;

  /**
   * Uses 60-second connect, write and read timeouts. GzipRequestInterceptor compresses only
   * requests marked "Content-Encoding: gzip", which FeedbackService's headers do.
   */
  private static OkHttpClient buildClient() {
    return new OkHttpClient.Builder()
        .addInterceptor(new GzipRequestInterceptor())
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build();
  }

  private static FeedbackService getService() {
    if (service == null) {
      Retrofit retrofit = new Retrofit.Builder()
          .client(buildClient())
          .baseUrl(ApiConfig.serverUrl("https://support.example"))
          .addConverterFactory(ProtoConverterFactory.create())
          .build();

      service = retrofit.create(FeedbackService.class);
    }
    return service;
  }

  /**
   * Submit a feedback wrapped in protobuf.
   *
   * @param deviceId       device that the feedback comes from
   * @param endpoint       server name
   * @param feedbackType   the type of feedback
   * @param feedbackBody   any description in the feedback
   * @param extras         extra key-value information
   * @param attachmentsMap map from attachment name to its content
   * @return feedback id returned by server, will be -1 if sending is failed
   */
  public static int submitFeedback(String deviceId, String endpoint, String feedbackType,
                                   String feedbackBody, Map<String, String> extras,
                                   Map<String, byte[]> attachmentsMap) {
    // A null device id or body becomes an empty string; feedbackType is passed as given.
    FeedbackProto.FeedbackRequest.Builder builder = FeedbackProto.FeedbackRequest.newBuilder()
        .setWwid(null == deviceId ? "" : deviceId)
        .setFeedbackClassification(feedbackType)
        .setFeedbackContent(null == feedbackBody ? "" : feedbackBody);
    if (null != extras) {
      for (Map.Entry<String, String> item : extras.entrySet()) {
        builder.putExtras(item.getKey(), item.getValue());
      }
    }
    if (null != attachmentsMap) {
      for (Map.Entry<String, byte[]> item : attachmentsMap.entrySet()) {
        byte[] bytes = item.getValue();
        // Null or zero-length attachments are skipped. For example, {"log": 0 bytes, "shot": 10
        // bytes} sends only "shot".
        if (null == bytes || bytes.length == 0) {
          continue;
        }
        // copyFrom copies the bytes, so later changes to the caller's array do not reach the
        // request.
        ByteString byteString = ByteString.copyFrom(bytes);
        builder.putAttachments(item.getKey(), byteString);
      }
    }
    FeedbackProto.Request request = FeedbackProto.Request.newBuilder()
        .setFeedback(builder)
        .build();
    Call<FeedbackProto.Response> call = getService().postFeedback(endpoint, request);
    int feedbackId = -1;
    try {
      // Retrofit returns a null body for non-2xx responses, so a server error also leaves the
      // result at -1.
      FeedbackProto.Response r = call.execute().body();
      if (null != r) {
        feedbackId = r.getFeedback().getId();
      }
    } catch (IOException e) {
      // Ignore.
    }
    return feedbackId;
  }

  private interface FeedbackService {
    /**
     * The endpoint argument fills {name} in the path. The Content-Encoding header is what makes
     * GzipRequestInterceptor compress the body.
     */
    @Headers({
        "Content-Type: application/x-protobuf",
        "Accept: application/x-protobuf",
        "Content-Encoding: gzip"
    })
    @POST("/rest/feedbacks2/{name}")
    Call<FeedbackProto.Response> postFeedback(@Path("name") String name,
                                              @Body FeedbackProto.Request body);
  }
}
