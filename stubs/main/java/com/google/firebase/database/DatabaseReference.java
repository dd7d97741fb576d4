/*
 * Stand-in for com.google.firebase.database.DatabaseReference (see FirebaseDatabase).
 */
package com.google.firebase.database;

import com.google.gson.Gson;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    /** Stores the object's fields under this node, replacing what was there. */
    public void setValue(Object value) {
        database.write(path, new Gson().toJsonTree(value));
    }
}
