// Stand-in for the Firebase Authentication SDK's sign-in result.
package com.google.firebase.auth;

/**
 * Declares none of the SDK's members, such as getUser.
 */
public interface AuthResult {
}
