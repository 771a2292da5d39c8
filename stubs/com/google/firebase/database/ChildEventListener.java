// Stand-in for the Firebase Realtime Database SDK's child listener.
package com.google.firebase.database;

/**
 * Has no onChildMoved or onCancelled, unlike the SDK's interface.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot);

    void onChildChanged(DataSnapshot snapshot);

    void onChildRemoved(DataSnapshot snapshot);
}
