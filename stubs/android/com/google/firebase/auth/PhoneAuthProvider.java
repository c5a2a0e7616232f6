// Stand-in for Firebase Auth (com.google.firebase.auth, not served here): "sends" a 6-digit code by
// writing it to the log and to standard output, then calls onCodeSent on the main looper.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Map<String, String[]> SENT = new ConcurrentHashMap<>(); // id -> {phone, code}
    private static final SecureRandom RANDOM = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        String id = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        SENT.put(id, new String[]{phoneNumber, code});
        String line = "Verification code for " + phoneNumber + ": " + code;
        Log.i("PhoneAuthProvider", line);
        System.out.println(line);
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The phone number the credential's code was sent to, or null when the code is not the one sent. */
    static String numberFor(PhoneAuthCredential credential) {
        String[] sent = SENT.get(credential.verificationId);
        return sent != null && sent[1].equals(credential.getSmsCode()) ? sent[0] : null;
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
