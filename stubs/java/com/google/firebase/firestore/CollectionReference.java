// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore, which is not
// served to this build), with only the members the app calls. add() stores the document through
// FirebaseFirestore (a JSON line in the app's files dir) and resolves with its generated id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    private final FirebaseFirestore firestore;

    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * Stores the fields under a new 20-character id. A failed write fails the task.
     */
    public Task<DocumentReference> add(Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        try {
            firestore.write(path, id.toString(), data);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        // This reference holds no id, unlike the library's, whose getId gives the new one.
        return Tasks.forResult(new DocumentReference());
    }
}
