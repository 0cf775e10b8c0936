/* Working replacement of Firebase Realtime Database's DatabaseReference: a path in the in-memory FirebaseDatabase. */
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    /**
     * The listener is called with the current value and then with every value set on this path.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener);
        return listener;
    }

    /**
     * Values set on this path from now on no longer reach the listener.
     */
    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    /**
     * Stores the value (null removes it) and calls this path's listeners with it.
     */
    public void setValue(Object value) {
        mDatabase.setValue(mPath, value);
    }
}
