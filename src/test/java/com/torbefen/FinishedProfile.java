package com.torbefen;

import android.preference.PreferenceManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.robolectric.RuntimeEnvironment;

/** Signed-in users whose profile the server holds as finished (the calls onboarding and missing-info make). */
public final class FinishedProfile {
    private FinishedProfile() {}

    /** A student, resident or worker: account, student info; prefs refreshed as the app's refresh does. */
    public static String student(String email, String role) {
        String token = TestSupport.signIn(email, role);
        TestSupport.call("POST", "khuser_account", token, body("{sex:'male',age:24,origin:'India',languages:['English'],"
                + "country_code:'CA',international_user:true}"));
        TestSupport.call("POST", "khstudent", token, body("{university:'Lakeshore University',visa_status:'Approved',"
                + "arrival_country:'Canada',travelling_year:'2030',travelling_month:'September'}"));
        return refresh(token);
    }

    /** A mentor ("mentor" = service expert, "senior_buddy" = local mentor) with the given services offered. */
    public static String mentor(String email, String role, String services) {
        String token = TestSupport.signIn(email, role);
        TestSupport.call("POST", "khuser_account", token, body("{sex:'female',origin:'India',languages:['English'],country_code:'CA'}"));
        TestSupport.call("POST", "khmentor", token, body("{service_offered:'" + services + "',service_at_country:'Canada'}"));
        return refresh(token);
    }

    /** Stores the server's account reply under account_info, as BaseActivity's refresh does. */
    public static String refresh(String token) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_info", TestSupport.call("GET", "khuser_detail", token, null).toString()).commit();
        return token;
    }

    public static JsonObject body(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
