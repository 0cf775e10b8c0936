/* Working replacement of Firebase Realtime Database's DataSnapshot: the value of a path at one moment. */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    /**
     * @return the value when it is of that type, otherwise (also where nothing is stored) null
     */
    public <T> T getValue(Class<T> valueType) {
        // A cast only; the real one deserializes the value into the class.
        return valueType.isInstance(mValue) ? valueType.cast(mValue) : null;
    }
}
