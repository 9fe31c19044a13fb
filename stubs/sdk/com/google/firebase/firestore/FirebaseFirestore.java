/*
 * Stand-in for Cloud Firestore, which cannot be reached here: an in-memory store for the process.
 * A snapshot listener hears at once every matching document as ADDED, then each matching
 * document added later, on the main thread, until its registration is removed.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, List<QueryDocumentSnapshot>> collections = new HashMap<>();
    private final List<Listening> listenings = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        // Any path is accepted here. Real Firestore rejects a null path, and a path with an even
        // number of segments, which names a document rather than a collection.
        return new CollectionReference(this, collectionPath);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        final Listening listening = new Listening(query, listener);
        listenings.add(listening);
        List<DocumentChange> changes = new ArrayList<>();
        List<QueryDocumentSnapshot> documents = collections.get(query.collectionPath);
        if (documents != null) {
            for (QueryDocumentSnapshot document : documents) {
                if (query.matches(document.getData())) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                }
            }
        }
        deliver(listener, changes);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (FirebaseFirestore.this) {
                    listenings.remove(listening);
                }
            }
        };
    }

    synchronized DocumentReference add(String collectionPath, Map<String, Object> data) {
        // The data is kept as given, so an Integer comes back as an Integer, where real Firestore
        // returns whole numbers as Long. Ids here are random UUIDs, not Firestore's 20-character
        // auto-ids.
        QueryDocumentSnapshot document = new QueryDocumentSnapshot(UUID.randomUUID().toString(), new HashMap<>(data));
        List<QueryDocumentSnapshot> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new ArrayList<>();
            collections.put(collectionPath, documents);
        }
        documents.add(document);
        for (Listening listening : listenings) {
            if (listening.query.collectionPath.equals(collectionPath) && listening.query.matches(document.getData())) {
                List<DocumentChange> changes = new ArrayList<>();
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                deliver(listening.listener, changes);
            }
        }
        return new DocumentReference(document.getId());
    }

    private static void deliver(final EventListener<QuerySnapshot> listener, final List<DocumentChange> changes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(new QuerySnapshot(changes), null);
            }
        });
    }

    private static final class Listening {
        final Query query;
        final EventListener<QuerySnapshot> listener;

        Listening(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
