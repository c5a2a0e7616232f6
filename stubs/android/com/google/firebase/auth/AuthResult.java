// Stand-in for Firebase Auth (com.google.firebase.auth, not served here).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
