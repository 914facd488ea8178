/*
 * Tracks which FCM topics this install has subscribed to, keeping a local set in the same
 * preferences file TokenManager uses but under its own key. Subscribe and unsubscribe check that
 * set first and call Firebase only when the state would change. The set is updated in the
 * completion callback only after the Firebase call succeeds, so a failed call leaves it untouched
 * and a later call tries again.
 */
package org.zenlazo.imss.mcdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

public class TopicManager {

    final private static String PREFS_NAME = "MyAppPrefs";

    final private static String TOPICS_KEY = "subscribed_topics";

    private static TopicManager instance;

    private final SharedPreferences sharedPreferences;

    public TopicManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TopicManager getInstance(Context context) {
        if (instance == null) {
            instance = new TopicManager(context.getApplicationContext());
        }
        return instance;
    }

    // Check if a topic is already subscribed
    public boolean isTopicSubscribed(String topic) {
        // Reads only the local record, so a subscription made or dropped outside this class is not
        // reflected here.
        Set<String> subscribedTopics = sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>());
        return subscribedTopics.contains(topic);
    }

    // Save the subscribed topic to SharedPreferences
    public void saveSubscribedTopic(String topic) {
        // Copies the stored set before adding, since the instance returned by getStringSet is not
        // meant to be changed in place. Writing a new instance back also lets the editor see the
        // change.
        Set<String> subscribedTopics = new HashSet<>(sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>()));
        subscribedTopics.add(topic);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(TOPICS_KEY, subscribedTopics);

        editor.apply();
    }

    // Subscribe to a topic if not already subscribed
    public void subscribeToTopic(String topic) {
        // Two calls made before the first completes both see "not subscribed" and both reach
        // Firebase. The second save adds nothing, because the set already holds the topic.
        if (!isTopicSubscribed(topic)) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d("FCM", "Subscribed to topic: " + topic);
                            saveSubscribedTopic(topic); // Save topic after successful subscription
                        } else {
                            Log.e("FCM", "Failed to subscribe to topic", task.getException());
                        }
                    });
        } else {
            Log.d("FCM", "Already subscribed to topic: " + topic);
        }
    }

    // Unsubscribe from a topic if already subscribed
    public void unsubscribeFromTopic(String topic) {
        if (isTopicSubscribed(topic)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d("FCM", "Unsubscribed from topic: " + topic);
                            removeSubscribedTopic(topic); // Remove topic after unsubscription
                        } else {
                            Log.e("FCM", "Failed to unsubscribe from topic", task.getException());
                        }
                    });
        } else {
            Log.d("FCM", "Topic not subscribed: " + topic);
        }
    }

    // Remove a topic from the saved subscribed topics
    private void removeSubscribedTopic(String topic) {
        // Same copy-then-write as saveSubscribedTopic; removing an absent topic leaves the set
        // unchanged.
        Set<String> subscribedTopics = new HashSet<>(sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>()));
        subscribedTopics.remove(topic);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(TOPICS_KEY, subscribedTopics);
        editor.apply();
    }

    // Retrieve all subscribed topics from SharedPreferences
    public Set<String> getSubscribedTopics() {
        // Returns an empty set when nothing has been saved yet.
        return sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>());
    }
}
