// Stand-in for the Facebook Android SDK: a Graph API request, sent over HTTP to the address in the
// system property facebook.graph.url with the token as access_token.
// executeAsync works off the main thread and calls back on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                if (mCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCompleted(response);
                        }
                    });
                }
            }
        }, "GraphRequest").start();
    }

    private GraphResponse execute() {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            if (mAccessToken != null) {
                query.append("access_token=").append(URLEncoder.encode(mAccessToken.getToken(), "UTF-8"));
            }
            for (String key : mParameters.keySet()) {
                Object value = mParameters.get(key);
                if (value == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            // The base address comes from facebook.graph.url rather than the Graph API host. If
            // the property is unset, the address starts with null, new URL throws
            // MalformedURLException (an IOException) and the response is an error.
            URL url = new URL(System.getProperty("facebook.graph.url") + mGraphPath + (query.length() > 0 ? "?" + query : ""));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(mHttpMethod.name());
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in != null ? readAll(in) : "";
            JSONObject json = body.isEmpty() ? null : new JSONObject(body);
            if (status >= 400 || (json != null && json.has("error"))) {
                // Every failure gives an error without details, unlike the SDK, which reports the
                // Graph error's code and message.
                return new GraphResponse(null, new FacebookRequestError());
            }
            return new GraphResponse(json, null);
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookRequestError());
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
