// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, which is not served to this
// build), with only the members the app calls: the local anonymous user made by FirebaseAuth.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
