// Stand-in for the Firebase Instance ID SDK (not served here): a random push token made once per process.
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[96];
        new SecureRandom().nextBytes(bytes);
        String text = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        token = text.substring(0, 11) + ":" + text.substring(11);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The token exists as soon as the instance does and changes with each process, while
     * Firebase's getToken() can return null until its token has been made.
     */
    public String getToken() {
        return token;
    }
}
