// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not served):
// why the FirebaseDatabase stand-in could not read its tree.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
