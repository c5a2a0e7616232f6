package com.torbefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import stubs.server.StubServer;

/** Test helpers: one stand-in server for the JVM, and waiting for the app's background work. */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {}

    /**
     * The server of this Robolectric sandbox (each sandbox has its own classes, so its own server); the
     * app is pointed at it again on each call, as test classes of different sandboxes run in turn.
     */
    public static synchronized StubServer server() {
        if (server == null) server = StubServer.start(0);
        System.setProperty("torbefen.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        idleUntil("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the activity that an intent names, as the system would. */
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Calls the stand-in server directly (for a test's preconditions and checks). */
    public static JsonObject call(String method, String path, String token, JsonObject body) {
        Request.Builder b = new Request.Builder().url(server().baseUrl() + path);
        if (token != null) b.header("Authorization", token);
        RequestBody rb = body == null ? null : RequestBody.create(MediaType.get("application/json"), body.toString());
        b.method(method, rb == null && (method.equals("POST") || method.equals("PUT")) ? RequestBody.create(null, new byte[0]) : rb);
        try (Response r = HTTP.newCall(b.build()).execute()) {
            JsonElement e = JsonParser.parseString(r.body().string());
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static JsonObject json(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** Registers an e-mail user of the given role on the server and opens its verification link. */
    public static void register(String email, String password, String role) {
        call("POST", "register", null, json("first_name", "Test", "last_name", "User", "email", email, "username", email,
                "password", password, "login_type", "knowhassles", "role_type", role, "token", "", "access_key", "", "group_code", ""));
        for (JsonElement v : server().table("verifications")) {
            JsonObject o = v.getAsJsonObject();
            if (email.equals(o.get("email").getAsString())) {
                HTTP_GET("verify?email=" + email + "&token=" + o.get("token").getAsString());
            }
        }
    }

    private static void HTTP_GET(String path) {
        try (Response r = HTTP.newCall(new Request.Builder().url(server().baseUrl() + path).build()).execute()) {
            r.body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers and logs a user in on the server, then keeps the session in the preferences as the
     * app's own login does (LoginFragment.saveToUserPreference and its account-info step). Returns the token.
     */
    public static String signIn(String email, String role) {
        register(email, "Secret#123", role);
        JsonObject data = call("POST", "login", null, json("username", email, "password", "Secret#123")).getAsJsonObject("data");
        String token = data.get("access_token").getAsString();
        JsonObject user = data.getAsJsonObject("user");
        JsonObject account = call("GET", "khuser_detail", token, null);
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        p.putString("FirstName", user.get("first_name").getAsString()).putString("LastName", user.get("last_name").getAsString())
                .putString("Email", user.get("email").getAsString()).putString("Token", token)
                .putString("user_id", user.get("user_id").getAsString()).putString("UserType", user.get("login_as").getAsString())
                .putString("login_response", data.toString()).putString("account_info", account.toString())
                .putBoolean("IsLoggedIn", true).putBoolean("guest", false).putBoolean("intro_screens_viewed", true).commit();
        return token;
    }
}
