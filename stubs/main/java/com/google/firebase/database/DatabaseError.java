/*
 * Stand-in for com.google.firebase.database.DatabaseError (see FirebaseDatabase). The in-memory
 * database never cancels a read, so nothing creates one.
 */
package com.google.firebase.database;

public class DatabaseError {
}
