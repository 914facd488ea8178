/*
 * Runs as a WorkManager job that posts either a new FCM token or a user-id change to a server
 * whose URL is looked up by key through UrlUtils. doWork checks the three input strings,
 * startWorking picks the request by work type, and each request method blocks on a CountDownLatch
 * until the URL callback finishes its synchronous OkHttp call. On success the server's reply is
 * stored in TokenManager's preferences. Any false result becomes Result.retry, so WorkManager
 * schedules the job again.
 */
package org.zenlazo.imss.mcdm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenSenderWorker extends Worker {

    public TokenSenderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        String workType = getInputData().getString("work_type");
        String token = getInputData().getString("fcm_token");
        String userId = getInputData().getString("user_id");


        // Missing input cannot improve on a later attempt, so this ends the job for good instead
        // of retrying.
        if (workType == null || token == null || userId == null) {
            return Result.failure(); // Input is missing, return failure
        }

        // Blocks this worker thread until the network exchange ends, because doWork must return
        // its Result synchronously.
        boolean success = startWorking(workType, token, userId);

        if (success) {
            return Result.success(); // Return success if token is sent
        } else {
            return Result.retry(); // Retry if sending failed
        }

    }

    //workTypes: sendTokenToServer, updateUserId

    public boolean startWorking(String workType, String token, String userId) {
            // Any other work type string yields false, which doWork turns into a retry.
            if (Objects.equals(workType, "sendTokenToServer")) {
                return sendTokenToServer(token, userId);
            }
            else if (Objects.equals(workType, "updateUserId")) {
                return updateUserIdToToken(userId);
            }
            else return false;
    }

    private boolean sendTokenToServer(String token, String userId) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals yet must report its outcome back here.
        final boolean[] success = {false}; // Variable to capture success status
        CountDownLatch latch = new CountDownLatch(1); // For blocking until the async operation completes

        // Fetch the server URL asynchronously
        UrlUtils.fetchUrlByKey("saveFcmUrl", new UrlUtils.UrlCallback() {
            @Override
            public void onSuccess(String url) {
                // URL fetched successfully, proceed with the request
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                String deviceName = getDeviceName();
                String deviceId = getDeviceId(getApplicationContext());

                // A fresh instance reads the same preferences file as the singleton, so the id
                // saved by the previous successful send is posted back to the server.
                TokenManager tokenManager = new TokenManager(getApplicationContext());
                final String tokenSavedId = tokenManager.getTokenSavedId();


                // Create JSON payload
                JSONObject jsonPayload = new JSONObject();
                try {
                    jsonPayload.put("token_saved_id", tokenSavedId);
                    jsonPayload.put("user_id", userId);
                    jsonPayload.put("client_id", "mcdm");
                    jsonPayload.put("device_id", deviceId);
                    jsonPayload.put("device_name", deviceName);
                    jsonPayload.put("token", token);
                } catch (JSONException e) {
                    Log.e("FCM", "Error creating JSON payload", e);
                    // Every exit path must count the latch down exactly once, otherwise
                    // latch.await below would block this worker indefinitely.
                    latch.countDown(); // Release the latch
                    return;
                }

                // Create the request body
                RequestBody body = RequestBody.create(jsonPayload.toString(), mediaType);

                // Create the POST request
                Request request = new Request.Builder()
                        .url(url) // Use the dynamically fetched URL
                        .post(body)
                        .build();

                // Send the request synchronously on the worker thread
                try (Response response = client.newCall(request).execute()) {
                    // Only a successful status whose body holds token_saved_id counts as success.
                    // A 2xx reply without that field still leaves success false, and the job
                    // retries.
                    if (response.isSuccessful() && response.body() != null) {
                        // Parse the response JSON to get token_saved_id
                        String responseBody = response.body().string();
                        String newTokenSavedId = parseTokenSavedId(responseBody);

                        if (newTokenSavedId != null) {
                            // Save token_saved_id to SharedPreferences
                            tokenManager.saveTokenSavedId(newTokenSavedId);
                            // The user id is stored only after the server confirms, so
                            // WebAppInterface keeps treating it as unsent until then.
                            tokenManager.saveServerUserId(userId);
                            success[0] = true; // Indicate success
                        } else {
                            Log.e("FCM", "Failed to parse token_saved_id from server response");
                        }
                    } else {
                        // Reading the body here can itself throw IOException, which falls into the
                        // catch below, while finally still releases the latch.
                        Log.e("FCM", "Failed to send token to server. Response: " +
                                (response.body() != null ? response.body().string() : "No error body"));
                    }
                } catch (IOException e) {
                    Log.e("FCM", "Error sending token to server", e);
                } finally {
                    latch.countDown(); // Release the latch
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("FCM", "Error fetching URL", e);
                latch.countDown(); // Release the latch
            }
        });

        try {
            // Waits with no timeout, so the job lasts as long as the URL lookup and the HTTP call
            // take.
            latch.await(); // Wait for the async operation to complete
        } catch (InterruptedException e) {
            // An interruption returns whatever success holds at that moment, which is false unless
            // the request already finished, so the job retries.
            Log.e("FCM", "Thread interrupted", e);
        }

        return success[0]; // Return the success status
    }


    /**
     * Same latch pattern as sendTokenToServer. Here the payload only pairs the saved token id with
     * the new user id, and the response body is never read.
     */
    private boolean updateUserIdToToken(String userId) {
        final boolean[] success = {false}; // Variable to capture success status
        CountDownLatch latch = new CountDownLatch(1); // For blocking until the async operation completes

        // Fetch the server URL asynchronously
        UrlUtils.fetchUrlByKey("updateUserIdToFcmUrl", new UrlUtils.UrlCallback() {
            @Override
            public void onSuccess(String url) {
                // URL fetched successfully, proceed with the request
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");


                TokenManager tokenManager = new TokenManager(getApplicationContext());
                final String tokenSavedId = tokenManager.getTokenSavedId();

                // Without a saved id there is nothing to attach the user id to. Success stays
                // false, so doWork returns retry and the job is scheduled again.
                if (tokenSavedId.isEmpty()) {
                    latch.countDown(); // Release the latch
                    return;
                }
                // Create JSON payload
                JSONObject jsonPayload = new JSONObject();
                try {
                    jsonPayload.put("token_saved_id", tokenSavedId);
                    jsonPayload.put("user_id", userId);
                } catch (JSONException e) {
                    Log.e("FCM", "Error creating JSON payload", e);
                    latch.countDown(); // Release the latch
                    return;
                }

                // Create the request body
                RequestBody body = RequestBody.create(jsonPayload.toString(), mediaType);

                // Create the POST request
                Request request = new Request.Builder()
                        .url(url) // Use the dynamically fetched URL
                        .post(body)
                        .build();

                // Send the request synchronously on the worker thread
                try (Response response = client.newCall(request).execute()) {
                    // Any successful status is enough here. After it the saved user id matches, so
                    // later bridge calls with the same id enqueue nothing.
                    if (response.isSuccessful() && response.body() != null) {
                        tokenManager.saveServerUserId(userId);
                        success[0] = true; // Indicate success
                    } else {
                        Log.e("FCM", "Failed to send token to server. Response: " +
                                (response.body() != null ? response.body().string() : "No error body"));
                    }
                } catch (IOException e) {
                    Log.e("FCM", "Error sending token to server", e);
                } finally {
                    latch.countDown(); // Release the latch
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("FCM", "Error fetching URL", e);
                latch.countDown(); // Release the latch
            }
        });

        try {
            latch.await(); // Wait for the async operation to complete
        } catch (InterruptedException e) {
            Log.e("FCM", "Thread interrupted", e);
        }

        return success[0]; // Return the success status
    }

    public static String getDeviceId(Context context) {
        // Fetch the unique device ID using Android ID
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the maker when the model already starts with it: manufacturer "Maker" with
     * model "Maker X1" returns "Maker X1", and model "X1" also gives "Maker X1". The check is
     * case-sensitive, so model "maker X1" gives "Maker maker X1".
     */
    public static String getDeviceName() {
        // Fetch the device's manufacturer and model name
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    // Parse the token_saved_id from the server response
    private String parseTokenSavedId(String responseBody) {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            // getString throws when the key is absent, so a reply without token_saved_id lands in
            // the catch and yields null.
            return jsonObject.getString("token_saved_id");
        } catch (JSONException e) {
            Log.e("FCM", "Error parsing token_saved_id from server response", e);
            return null;
        }
    }
}
