/*
 * Relays each token FCM refreshes to the TokenManager singleton, built from this service's
 * context; the server user id passed along comes from what TokenManager last stored, and false is
 * handed through unchanged.
 */
package org.zenlazo.imss.mcdm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // FCM hands the app a new token: send it for the saved server user, keeping the token_saved_id
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d("FCM", "Refreshed token: " + token);

        TokenManager tokenManager = TokenManager.getInstance(this);
        tokenManager.handleTokenRefresh(this, tokenManager.getServerUserId(), token, false);
    }
}
