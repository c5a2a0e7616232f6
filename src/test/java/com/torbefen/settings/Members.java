package com.torbefen.settings;

import com.torbefen.FinishedProfile;
import com.torbefen.TestSupport;

/** Signed-in users whose profile is finished on the stand-in server, as onboarding leaves them. */
public final class Members {
    private Members() {}

    /** A student who went through onboarding: destination, origin, languages, service, arrival, visa, university. */
    public static String student(String email) {
        String token = TestSupport.signIn(email, "student");
        TestSupport.call("POST", "khuser_account", token, FinishedProfile.body("{country_code:'1',sex:'Female',origin:'India',"
                + "international_user:true,age:24,languages:['English']}"));
        TestSupport.call("POST", "khstudent", token, FinishedProfile.body("{arrival_country:'Canada',arrival_province:'Ontario',"
                + "arrival_city:'Toronto',travelling_year:'2026',travelling_month:'September',visa_status:'Applied',"
                + "university:'Lakeshore University',services:[5]}"));
        return FinishedProfile.refresh(token);
    }

    /** A service expert who went through onboarding: service, countries, origin, languages. */
    public static String mentor(String email) {
        String token = TestSupport.signIn(email, "mentor");
        TestSupport.call("POST", "khmentor", token, FinishedProfile.body("{service_offered:'1',service_at_country:'Canada',"
                + "service_at_countries:['Canada']}"));
        TestSupport.call("POST", "khuser_account", token, FinishedProfile.body("{sex:'Male',origin:'India',languages:['English']}"));
        return FinishedProfile.refresh(token);
    }
}
