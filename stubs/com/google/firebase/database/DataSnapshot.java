// Stand-in for the Firebase Realtime Database's snapshot of a value.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public final class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** The value converted to the given type, or null where there is none. */
    public <T> T getValue(Class<T> type) {
        return new Gson().fromJson(value, type);
    }
}
