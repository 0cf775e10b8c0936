/* Working replacement of Firebase Realtime Database's FirebaseDatabase: an in-memory database of the process, no server. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a value per path and the value listeners of each path. Listeners are called on the main
 * thread, as the real database calls them: once when added, with the path's value (null where
 * nothing is stored), and again each time a value is set on their path.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private final Map<String, Object> mValues = new HashMap<>();
    private final Map<String, List<ValueEventListener>> mListeners = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /**
     * @param path slash-separated; "/users/1/online" and "users/1/online/" name the same place
     */
    public DatabaseReference getReference(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                normalized.append('/').append(segment);
            }
        }
        return new DatabaseReference(this, normalized.toString());
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> listeners = mListeners.get(path);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(path, listeners);
        }
        listeners.add(listener);
        deliver(listener, mValues.get(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> listeners = mListeners.get(path);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    synchronized void setValue(String path, Object value) {
        if (value == null) {
            mValues.remove(path);
        } else {
            mValues.put(path, value);
        }
        // Only this exact path's value and listeners change; in the real database's tree, parent
        // and child paths change too.
        List<ValueEventListener> listeners = mListeners.get(path);
        if (listeners != null) {
            for (ValueEventListener listener : listeners) {
                deliver(listener, value);
            }
        }
    }

    private static void deliver(final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
