// Stand-in for the Firebase Realtime Database SDK's reference: a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String subPath) {
        return new DatabaseReference(database, FirebaseDatabase.append(path, subPath));
    }

    public DatabaseReference push() {
        return child(database.pushId());
    }

    public String getKey() {
        return FirebaseDatabase.lastKey(path);
    }

    /**
     * Writes at once and returns a completed task, where the SDK applies the write locally and
     * completes the task only when the server confirms it.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, null, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }
}
