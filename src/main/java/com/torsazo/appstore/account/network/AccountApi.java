/*
 * Builds one Volley request from a RequestBean: the method, URL, body and content type come from
 * the bean. The response bytes are decoded and parsed with fastjson into the bean's generic
 * response type. A success and a failure each reach the given callback once, flagged as the main
 * thread. Caching is off, and the request joins the application's shared queue, which is created
 * on first use.
 */
package com.torsazo.appstore.account.network;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.account.network.api.RequestBean;

/**
 * Sends a RequestBean to the account server on the app's request queue and parses the JSON
 * answer into the bean's response type.
 */
public class AccountApi {

    public static <T> Request<T> request(Context context, final RequestBean<T> bean,
            final NetworkCallbacks.ResponseCallback<T> callback) {
        // Volley delivers error listeners on the main thread, hence the true flag.
        Request<T> request = new Request<T>(bean.method(), bean.url(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error, true);
            }
        }) {
            @Override
            @SuppressWarnings("unchecked")
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the Content-Type header, with UTF-8 when the header
                    // names none.
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    // Any exception here, such as malformed JSON or a mismatched field type,
                    // becomes a ParseError and reaches callback.onError instead of onResponse.
                    return Response.success((T) JSON.parseObject(text, bean.genericType()), null);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                callback.onResponse(response, true);
            }

            @Override
            public byte[] getBody() {
                return bean.body();
            }

            @Override
            public String getBodyContentType() {
                // A bean that names no content type is sent as UTF-8 JSON.
                return bean.contentType() != null ? bean.contentType() : "application/json; charset=utf-8";
            }
        };
        request.setShouldCache(false);
        // The application object must be a TorsazoStoreApp, or this cast throws.
        TorsazoStoreApp app = (TorsazoStoreApp) context.getApplicationContext();
        // The queue is created lazily and kept on the application, so all account requests share
        // one queue.
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        app.requestQueue.add(request);
        // The request is returned so a caller can cancel it.
        return request;
    }
}
