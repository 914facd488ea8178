/*
 * Exposes methods to JavaScript running in a WebView: toasts, an exit confirmation dialog, and two
 * entry points that push the user id and FCM token to the server through TokenManager. The token
 * methods compare the incoming user id with the one the server last accepted. They enqueue work
 * only when it differs, or when a send is forced.
 */
package org.zenlazo.imss.mcdm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Objects;

public class WebAppInterface {
    Context mContext;
    WebAppInterface(Context c) {
        // exitApp casts this to an Activity, so the bridge must be created with an Activity
        // context.
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String message) {
        // Display the toast within the Android app
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void exitApp(String message) {
        // Create a confirmation dialog to get user's choice
        // Bridge calls arrive on a background thread: build and show the dialog on the UI thread
        ((android.app.Activity) mContext).runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle("Exit App");
            alertDialogBuilder.setMessage(message);
            // Not cancelable, so back presses and outside touches cannot dismiss it; the user must
            // choose Yes or No.
            alertDialogBuilder.setCancelable(false);

            // If user selects "Yes", exit the app
            alertDialogBuilder.setPositiveButton("Yes",
                    (dialog, which) -> {
                        ((android.app.Activity) mContext).finish();
                    });

            // If user selects "No", dismiss the dialog
            alertDialogBuilder.setNegativeButton("No",
                    (dialog, which) -> {
                        dialog.cancel();
                    });

            // Show the dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            // Color the dialog buttons
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(Color.RED);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(Color.GRAY);
        });
    }

    public void printFromJsToJava() {
    }

    @JavascriptInterface
    public void updateUserIdToFcmToken(String userId) {

        TokenManager tokenManager = TokenManager.getInstance(mContext);

        final String savedUserId = tokenManager.getServerUserId();
        //if the saved userId is not the same as the current userId then we need to update the token with the new userId

        if (! savedUserId.equals(userId)) {
            showToast("Updating User Id To FCM Token");
            tokenManager.updateUserId(mContext, userId);

        }
    }

    @JavascriptInterface
    public void saveFcmTokenToServer(String userId, String clearTokenSaveId) {

        TokenManager tokenManager = TokenManager.getInstance(mContext);

        final String savedUserId = tokenManager.getServerUserId();
        //send the token when forced with "yes" or when the saved userId differs from the current one

        if (Objects.equals(clearTokenSaveId, "yes") || ! savedUserId.equals(userId)) {
            showToast("Saving FCM Token");
            // TopicManager skips the subscription once the topic is recorded, so repeated sends do
            // not resubscribe.
            TopicManager.getInstance(mContext).subscribeToTopic("mcdm");
            tokenManager.sendTokenToServer(mContext, userId);
        }
    }
}
