/*
 * Keeps the server-side id of this install's FCM registration, and the last user id the server
 * accepted, in a private preferences file. It turns token sends and user-id updates into
 * network-constrained WorkManager jobs that TokenSenderWorker runs. The public send methods first
 * fetch the current FCM token asynchronously, then enqueue the work. The worker reads and writes
 * the same keys through its own TokenManager, so whatever it saves is what the next job posts.
 */
package org.zenlazo.imss.mcdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

public class TokenManager {

    final private static String PREFS_NAME = "MyAppPrefs";
    /**
     * Shared by every request, so queued work waits until a network connection exists instead of
     * running offline.
     */
    private static final Constraints NETWORK_CONSTRAINTS = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

    final private static String SAVED_ID_KEY = "token_saved_id";
    final private static String SERVER_USER_ID = "sever_user_id";

    private static TokenManager instance;

    private final SharedPreferences sharedPreferences;

    public TokenManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The singleton holds the
     * application context rather than a possibly short-lived Activity.
     */
    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context.getApplicationContext());
        }
        return instance;
    }

    // Save the token_saved_id to SharedPreferences
    public void saveTokenSavedId(String tokenSavedId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SAVED_ID_KEY, tokenSavedId);
        editor.apply();
    }
    public void saveServerUserId(String userId){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SERVER_USER_ID, userId);
        editor.apply();
    }

    // Retrieve the token_saved_id from SharedPreferences
    public String getTokenSavedId() {
        // Returns an empty string when nothing is saved. The worker skips updates on empty but
        // sends it as-is for new registrations.
        return sharedPreferences.getString(SAVED_ID_KEY, "");
    }
    public String getServerUserId() {
        // Empty until a send succeeds, so WebAppInterface treats any non-empty user id as
        // different.
        return sharedPreferences.getString(SERVER_USER_ID, "");
    }

    // Clear the token_saved_id from SharedPreferences
    private void clearTokenSavedId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SAVED_ID_KEY);
        editor.apply();
    }
    private void clearServerUserId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SERVER_USER_ID);
        editor.apply();
    }

    // Method to send the FCM token to the server
    public void sendTokenToServer(Context context, String userId) {
        // The token arrives in a callback. If Firebase cannot produce one, nothing is enqueued and
        // only a log entry remains.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Get the FCM token
                        String token = task.getResult();

                        makeWork(context, "sendTokenToServer", token, userId);

                    } else {
                        Log.e("FCM", "Failed to get FCM token", task.getException());
                    }
                });
    }
    /**
     * Same flow as sendTokenToServer but with the updateUserId work type. For that type the worker
     * ignores the token and needs only a saved id.
     */
    public void updateUserId(Context context, String userId) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Get the FCM token
                        String token = task.getResult();

                        makeWork(context, "updateUserId", token, userId);

                    } else {
                        Log.e("FCM", "Failed to get FCM token", task.getException());
                    }
                });
    }

    public void handleTokenRefresh(Context context, String userId, String token, Boolean clearTokenSavedId) {

        // Removing the saved id makes the next post carry an empty token_saved_id instead of the
        // previously stored one.
        if(clearTokenSavedId) clearTokenSavedId();

        makeWork(context, "sendTokenToServer", token, userId);
    }

    private void makeWork(Context context, String workType, String token, String userId) {
        // These keys must match what TokenSenderWorker.doWork reads. A missing value there ends
        // the job with failure and no retry.
        Data inputData = new Data.Builder()
                .putString("work_type", workType)
                .putString("fcm_token", token)
                .putString("user_id", userId)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TokenSenderWorker.class)
                .setInputData(inputData)
                .setConstraints(NETWORK_CONSTRAINTS)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }
}
