// Stand-in for Firebase Realtime Database (com.google.firebase.database, not served here):
// a location in the in-memory tree; writes complete at once and their listeners run on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, 0);
    }

    public DatabaseReference child(String pathString) {
        String sub = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new DatabaseReference(db, path.isEmpty() ? sub : sub.isEmpty() ? path : path + "/" + sub);
    }

    public DatabaseReference push() {
        return child(db.nextPushId());
    }

    public String getKey() {
        String[] parts = FirebaseDatabase.parts(path);
        return parts.length == 0 ? null : parts[parts.length - 1];
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, Mapper.toStore(value)));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
