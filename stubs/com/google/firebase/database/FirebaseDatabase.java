// Stand-in for the Firebase Realtime Database, the backend's server, which no registry here serves. The backend's
// data is a JSON document in the file that the system property "firebase.database.file" names.
package com.google.firebase.database;

import java.net.URI;

public final class FirebaseDatabase {
    public static final String FILE_PROPERTY = "firebase.database.file";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The reference to the value at the URL's path. */
    public DatabaseReference getReferenceFromUrl(String url) {
        return new DatabaseReference(System.getProperty(FILE_PROPERTY), URI.create(url).getPath());
    }
}
