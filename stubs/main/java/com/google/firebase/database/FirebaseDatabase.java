/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is not
 * served here). A small working in-memory database: one JSON tree per process, starting from
 * firebase-database-seed.json in stubs/main/resources, with only the members this app calls.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private final JsonObject root;

    private FirebaseDatabase() {
        root = JsonParser.parseReader(new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("/firebase-database-seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** A deep copy of the node at path, or null where there is none. */
    synchronized JsonElement read(String path) {
        JsonElement node = root;
        for (String key : path.split("/")) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return node == null ? null : node.deepCopy();
    }

    synchronized void write(String path, JsonElement value) {
        String[] keys = path.split("/");
        JsonObject node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof JsonObject)) {
                node.add(keys[i], new JsonObject());
            }
            node = node.getAsJsonObject(keys[i]);
        }
        node.add(keys[keys.length - 1], value);
    }
}
