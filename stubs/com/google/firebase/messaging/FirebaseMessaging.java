// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging), not served here as a jar, and the
// real one needs Google's servers. It keeps this install's registration token and topics in the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    // The topic names that FCM takes
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]+");

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    // This install's registration token, made once at random
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!TOPIC_NAME.matcher(topic).matches()) {
            return invalidTopic(topic);
        }
        topics.add(topic);
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!TOPIC_NAME.matcher(topic).matches()) {
            return invalidTopic(topic);
        }
        topics.remove(topic);
        return new Task<>(null, null);
    }

    private static Task<Void> invalidTopic(String topic) {
        return new Task<>(null, new IllegalArgumentException("Invalid topic name: " + topic));
    }
}
