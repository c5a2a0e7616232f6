package com.torbefen.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.SplashScreenActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFusedLocationProviderClient.class)
public class OnboardingActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void startShowsWelcomeAndFillsOriginFromTheDevicesLocation() {
        OnboardingActivity a = start("ob.start@mail.example", "student");
        shown(a, WhereDetailsFragment.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The user allows location; the device has a fix near Pune.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.53);
        fix.setLongitude(73.85);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestSupport.idleUntil("address prefs", () -> "Pune".equals(pref("Nationality_City")));
        assertEquals("India", pref("Nationality"));
        assertEquals("Maharashtra", pref("Nationality_State"));
        assertEquals("Pune", TestSupport.server().user("ob.start@mail.example").get("location_city").getAsString());
    }

    @Test
    public void destinationAndMovingTypeAreSaved() {
        OnboardingActivity a = start("ob.where@mail.example", "student");
        WhereDetailsFragment where = shown(a, WhereDetailsFragment.class);
        click(where, R.id.tv_country);
        pick(a, "Canada");
        click(where, R.id.tv_domastically);
        pick(a, "Internationally");
        click(where, R.id.btn_next);
        shown(a, OriginSelectionFragment.class);
        JsonObject user = TestSupport.server().user("ob.where@mail.example");
        TestSupport.idleUntil("account info", () -> user.has("international_user") && user.get("international_user").getAsBoolean());
        assertEquals("1,", user.get("country_code").getAsString());
    }

    @Test
    public void destinationNeedsCountryThenMovingType() {
        OnboardingActivity a = start("ob.where.no@mail.example", "student");
        WhereDetailsFragment where = shown(a, WhereDetailsFragment.class);
        click(where, R.id.btn_next);
        assertEquals("Please select Country", ShadowToast.getTextOfLatestToast());
        click(where, R.id.tv_country);
        pick(a, "Canada");
        click(where, R.id.btn_next);
        assertEquals("Please select your moving type", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers: the user's taps on the app's own screens ----

    static OnboardingActivity start(String email, String role) {
        TestSupport.signIn(email, role);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        OnboardingActivity a = TestSupport.launch(TestSupport.nextStarted(splash));
        Dialog welcome = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.bt_got_it) != null).findFirst().get();
        assertTrue(((TextView) welcome.findViewById(R.id.tv_description)).getText().toString().startsWith("Hi Test,"));
        welcome.findViewById(R.id.bt_got_it).performClick();
        return a;
    }

    static <T extends Fragment> T shown(FragmentActivity a, Class<T> type) {
        Object[] found = new Object[1];
        TestSupport.idleUntil(type.getSimpleName(), () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        TestSupport.idleUntil("click", () -> true);
    }

    /** Ticks the rows with these labels in the open picker and submits it. */
    static void pick(FragmentActivity a, String... labels) {
        DialogFragment d = shown(a, DialogFragment.class);
        RecyclerView rv = d.requireView().findViewById(R.id.rv_items);
        for (String label : labels) {
            TestSupport.idleUntil("row " + label, () -> {
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View row = rv.getChildAt(i);
                    if (label.equals(((TextView) row.findViewById(R.id.tv_itemname)).getText().toString())) {
                        row.findViewById(R.id.ll_item).performClick();
                        return true;
                    }
                }
                if (rv.getChildCount() > 0) rv.scrollBy(0, rv.getHeight() / 2);
                return false;
            });
        }
        d.requireView().findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil("picker closed", () -> !d.isAdded());
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }
}
