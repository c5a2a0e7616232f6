/*
 * Tests changing services from the settings. chooseServices opens the service list from Home's
 * settings, taps rows by name and presses Next; the tests then read the intents the screen starts
 * and the services saved on the server. When the student has no arrival city, choosing a service
 * first leads through the when-and-where form inside the service screen, and Home is opened only
 * after that.
 */
package com.torbefen.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbefen.FinishedProfile;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.purchase.PurchaseActivityTest;
import com.torbefen.settings.Dropdowns;
import com.torbefen.settings.Members;
import com.torbefen.settings.accountsettings.whenwhere.WhenWhereFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceProviderActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    private static void tapService(RecyclerView list, String name) {
        // An exact 1000 by 100000 pixel layout makes the RecyclerView bind every row as a child,
        // not just the rows a small screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.tv_servicename);
            // Clicks every row whose service name matches.
            if (name.equals(row.getText().toString())) row.performClick();
        }
    }

    /** Opens the service screen from the settings, taps these services in turn and presses Next. */
    private static ServiceProviderActivity chooseServices(String... names) {
        HomeActivity home = PurchaseActivityTest.settings();
        home.findViewById(R.id.tv_change_service).performClick();
        ServiceProviderActivity screen = TestSupport.launch(TestSupport.nextStarted(home));
        RecyclerView list = screen.findViewById(R.id.rv_servicelist);
        // The adapter is set and filled only after the services load, hence the wait.
        TestSupport.idleUntil("services", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Names are tapped in the order given, so a repeated name taps its row again.
        for (String name : names) tapService(list, name);
        screen.findViewById(R.id.btn_next).performClick();
        return screen;
    }

    @Test
    public void postLandingServiceAsksForTheArrivalCityFirst() {
        String token = Members.student("service.student@mail.example");
        // Empty arrival province and city leave the student without an arrival place, which is why
        // the screen asks for one.
        JsonObject preLanding = TestSupport.json("arrival_province", "", "arrival_city", "");
        JsonArray services = new JsonArray();
        services.add(2);
        preLanding.add("services", services);
        TestSupport.call("POST", "khstudent", token, preLanding);
        FinishedProfile.refresh(token);

        ServiceProviderActivity screen = chooseServices("Airport Pickup");

        // The form container is shown inside the service screen instead of the screen moving on.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fm_container_service).getVisibility());
        TestSupport.idleUntil("when & where", () -> screen.getSupportFragmentManager().findFragmentById(R.id.fm_container_service) instanceof WhenWhereFragment);
        WhenWhereFragment form = (WhenWhereFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fm_container_service);
        // The province dropdown is opened only after its list has loaded.
        TestSupport.idleUntil("provinces", () -> form.getProvincesList().contains("Ontario"));
        screen.findViewById(R.id.tv_province).performClick();
        Dropdowns.pick(screen, "Ontario");
        screen.findViewById(R.id.tv_arrival_city).performClick();
        Dropdowns.pick(screen, "Ottawa");
        // The form's own Next button saves the service together with the chosen city.
        form.requireView().findViewById(R.id.btn_next).performClick();

        Intent next = TestSupport.nextStarted(screen);
        while (next.getComponent() == null) next = TestSupport.nextStarted(screen); // the location permission request
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        JsonObject user = TestSupport.server().user("service.student@mail.example");
        // The earlier saved service is replaced: the first entry is 5 after choosing Airport
        // Pickup.
        assertEquals(5, user.getAsJsonArray("services").get(0).getAsInt());
        assertEquals("Ottawa", user.get("arrival_city").getAsString());
    }

    @Test
    public void choosingAnEarlierServiceAgainSavesIt() {
        Members.student("service.again@mail.example");
        ServiceProviderActivity screen = chooseServices("Visa Guidance", "University Admissions", "Visa Guidance");

        Intent next = TestSupport.nextStarted(screen);
        while (next.getComponent() == null) next = TestSupport.nextStarted(screen); // the location permission request
        // After the last tap went back to Visa Guidance, the first saved service is 1.
        assertEquals(1, TestSupport.server().user("service.again@mail.example").getAsJsonArray("services").get(0).getAsInt());
    }
}
