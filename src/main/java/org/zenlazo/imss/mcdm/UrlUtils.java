/*
 * Resolves a server endpoint by name: fetchUrlByKey downloads the JSON URL list from urlListUrl
 * with OkHttp and reports the URL stored under the key through a UrlCallback. The request is
 * enqueued, so the callback runs on an OkHttp thread, not the caller's, and each fetch ends in
 * exactly one of onSuccess or onFailure. urlListUrl is a mutable static so tests can point it at a
 * local server.
 */
package org.zenlazo.imss.mcdm;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    // The address of the server's URL list, a JSON object from key to URL
    static String urlListUrl = "http://localhost:8080/urls";

    public interface UrlCallback {
        void onSuccess(String url);

        void onFailure(Exception e);
    }

    // Fetch the server's URL list asynchronously and hand on the URL under key
    static void fetchUrlByKey(String key, UrlCallback callback) {
        Request request = new Request.Builder()
                .url(urlListUrl)
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String url;
                // Try-with-resources closes the response and its body on every path, including the
                // early exits by exception.
                try (response) {
                    if (!response.isSuccessful()) {
                        // A non-2xx status becomes an IOException so it reaches onFailure the same
                        // way a network error does.
                        throw new IOException("URL list answered " + response.code());
                    }
                    // getString fails when the list has no URL under key
                    url = new JSONObject(response.body().string()).getString(key);
                } catch (IOException | JSONException e) {
                    callback.onFailure(e);
                    return;
                }
                // Called outside the try, so an exception thrown by onSuccess is not caught and
                // reported again through onFailure.
                callback.onSuccess(url);
            }
        });
    }
}
