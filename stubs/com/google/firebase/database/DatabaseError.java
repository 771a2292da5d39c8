// Stand-in for the Firebase Realtime Database SDK's error (the in-memory tree never cancels a listener).
package com.google.firebase.database;

/**
 * Has no getCode, getDetails or toException, unlike the SDK's class.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
