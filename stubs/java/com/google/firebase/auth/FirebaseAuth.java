// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, which is not served to this
// build), with only the members the app calls. There is no sign-in server here: anonymous sign-in
// gives a local user with a random uid, kept for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp here, while the library's getInstance throws IllegalStateException when
     * none is initialised.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Null until signInAnonymously has been called in this process.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in at once. A second call keeps the user (and uid) of the first.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
