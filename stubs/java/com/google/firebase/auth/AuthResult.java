// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, which is not served to this
// build): the result of FirebaseAuth.signInAnonymously.
package com.google.firebase.auth;

/**
 * Lacks the library's getUser.
 */
public interface AuthResult {
}
