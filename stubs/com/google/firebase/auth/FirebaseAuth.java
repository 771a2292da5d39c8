// Stand-in for the Firebase Authentication SDK (not served here): anonymous sign-in always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Anonymous sign-in succeeds at once with no user or network call, where the SDK contacts Firebase
 * and completes the task later.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private AuthResult current;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (current == null) {
            current = new AuthResult() {
            };
        }
        return Tasks.forResult(current);
    }

    public synchronized void signOut() {
        current = null;
    }
}
