// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not served):
// a path in the FirebaseDatabase stand-in's tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference getRef() {
        return this;
    }

    /** Each key may be a path below this reference; its value replaces what is stored there. */
    public void updateChildren(Map<String, Object> update) {
        database.update(path, update);
    }

    /** The listener gets the current value now and again after every change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }
}
