// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore, which is not
// served to this build), with only the members the app calls. There is no database server here:
// each added document is appended as one JSON line ({"collection", "id", "fields"}) to the file
// firestore_documents.jsonl in the app's files dir, where the app's process can read it back.
package com.google.firebase.firestore;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FirebaseFirestore {

    private static final String DOCUMENTS_FILE_NAME = "firestore_documents.jsonl";

    private static FirebaseFirestore instance;

    private final FirebaseApp app;

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    /**
     * One instance per default FirebaseApp, as in the real library; throws when Firebase was not
     * initialised.
     */
    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    /**
     * Any path is accepted here. The library throws IllegalArgumentException for a path with an
     * even number of segments, which names a document.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void write(String collectionPath, String id, Map<String, Object> data) throws IOException, JSONException {
        JSONObject document = new JSONObject();
        document.put("collection", collectionPath);
        document.put("id", id);
        document.put("fields", new JSONObject(data));
        Context context = app.getApplicationContext();
        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), DOCUMENTS_FILE_NAME), true);
        try {
            out.write((document.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
