/*
 * JSON request that follows a 308 permanent redirect by enqueueing a copy of itself, with the same
 * method, body and listeners, at the URL from the Location header. All other errors, and errors
 * without a network response, go through normal Volley error delivery. Because the copy is again a
 * RedirectingJsonRequest, a chain of 308 responses is followed one hop at a time.
 */
package com.sylerel.gamma.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sylerel.gamma.GammaApplication;

import org.json.JSONObject;

import java.util.Map;

public final class RedirectingJsonRequest extends JsonObjectRequest {

    private GammaApplication application;

    private int method;

    private JSONObject body;

    private Response.Listener<JSONObject> listener;

    private Response.ErrorListener errorListener;

    public RedirectingJsonRequest(GammaApplication application, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.application = application;
        this.method = method;
        this.body = jsonRequest;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public final void deliverError(VolleyError error) {
        error.printStackTrace();
        // Timeouts and connection failures carry no networkResponse, so they are delivered as
        // plain errors.
        if (error.networkResponse == null) {
            super.deliverError(error);
        } else {
            int statusCode = error.networkResponse.statusCode;
            switch (statusCode) {
                case 308:
                    // Permanent redirect: repeat the request at the new location
                    Map<String, String> headers = error.networkResponse.headers;
                    String newUrl = headers.get("Location");
                    RedirectingJsonRequest redirectingJsonRequest = new RedirectingJsonRequest(application, method, newUrl, body, listener, errorListener);
                    application.volleyManager.add(redirectingJsonRequest);
                    // This request then delivers nothing. The caller's listener or errorListener
                    // is called later by the redirected request.
                    break;
                default:
                    super.deliverError(error);
            }
        }
    }
}
