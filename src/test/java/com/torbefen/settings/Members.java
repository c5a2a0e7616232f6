package com.torbefen.settings;

import android.preference.PreferenceManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbefen.TestSupport;
import org.robolectric.RuntimeEnvironment;

/** Signed-in users whose profile is finished on the stand-in server, as onboarding leaves them. */
public final class Members {
    private Members() {}

    /** A student who went through onboarding: destination, origin, languages, service, arrival, visa, university. */
    public static String student(String email) {
        String token = TestSupport.signIn(email, "student");
        JsonObject account = TestSupport.json("country_code", "1", "sex", "Female", "origin", "India");
        account.addProperty("international_user", true);
        account.addProperty("age", 24);
        account.add("languages", list("English"));
        TestSupport.call("POST", "khuser_account", token, account);
        JsonObject info = TestSupport.json("arrival_country", "Canada", "arrival_province", "Ontario", "arrival_city", "Toronto",
                "travelling_year", "2026", "travelling_month", "September", "visa_status", "Applied", "university", "Lakeshore University");
        JsonArray services = new JsonArray();
        services.add(5);
        info.add("services", services);
        TestSupport.call("POST", "khstudent", token, info);
        return refresh(token);
    }

    /** A service expert who went through onboarding: service, countries, origin, languages. */
    public static String mentor(String email) {
        String token = TestSupport.signIn(email, "mentor");
        JsonObject info = TestSupport.json("service_offered", "1", "service_at_country", "Canada");
        info.add("service_at_countries", list("Canada"));
        TestSupport.call("POST", "khmentor", token, info);
        JsonObject account = TestSupport.json("sex", "Male", "origin", "India");
        account.add("languages", list("English"));
        TestSupport.call("POST", "khuser_account", token, account);
        return refresh(token);
    }

    /** Stores the server's account as the app's refresh (getAccountInfo) does. */
    public static String refresh(String token) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_info", TestSupport.call("GET", "khuser_detail", token, null).toString()).commit();
        return token;
    }

    private static JsonArray list(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }
}
