/*
 * Stand-in for com.google.firebase.database.Query (see FirebaseDatabase): a read of one node,
 * optionally keeping only the children whose child orderBy equals a number.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Double equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, Double equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, equalTo);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderBy, value);
    }

    /** Reads the node and hands it to the listener on the main thread, as the real client does. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(read()));
            }
        });
    }

    private JsonElement read() {
        JsonElement node = database.read(path);
        if (orderBy == null || equalTo == null || node == null || !node.isJsonObject()) {
            return node;
        }
        JsonObject matches = new JsonObject();
        for (Map.Entry<String, JsonElement> child : node.getAsJsonObject().entrySet()) {
            JsonElement value = child.getValue().isJsonObject() ? child.getValue().getAsJsonObject().get(orderBy) : null;
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    && value.getAsDouble() == equalTo) {
                matches.add(child.getKey(), child.getValue());
            }
        }
        return matches.size() == 0 ? null : matches;
    }
}
