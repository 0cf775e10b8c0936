/* Working replacement of Firebase Realtime Database's DatabaseError. The in-memory database never cancels a listener, so it makes none. */
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public Exception toException() {
        return new RuntimeException(mMessage);
    }
}
