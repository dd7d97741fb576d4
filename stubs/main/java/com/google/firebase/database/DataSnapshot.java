/*
 * Stand-in for com.google.firebase.database.DataSnapshot (see FirebaseDatabase): a copy of a node
 * as it was read.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(value != null && value.isJsonObject() ? value.getAsJsonObject().get(path) : null);
    }

    public <T> T getValue(Class<T> valueType) {
        return exists() ? new Gson().fromJson(value, valueType) : null;
    }
}
