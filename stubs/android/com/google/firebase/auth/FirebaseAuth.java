// Stand-in for Firebase Auth (com.google.firebase.auth, not served here): signs in on this device only.
// A phone credential is accepted only with the code PhoneAuthProvider sent for its verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInAnonymously() {
        return signedIn(new FirebaseUser(UUID.randomUUID().toString(), null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String number = PhoneAuthProvider.numberFor(phone);
        if (number == null) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
        return signedIn(new FirebaseUser("phone:" + number, number));
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        return Tasks.forResult(() -> user);
    }
}
