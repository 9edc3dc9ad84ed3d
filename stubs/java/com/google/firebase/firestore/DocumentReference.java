// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore, which is not
// served to this build): the reference that CollectionReference.add resolves with.
package com.google.firebase.firestore;

/**
 * Lacks the library's getId and path.
 */
public class DocumentReference {
}
