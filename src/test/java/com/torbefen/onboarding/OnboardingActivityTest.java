/*
 * Walks the onboarding flow screen by screen, tapping the app's own views the way a user would,
 * and checks the validation toasts, the default shared preferences and the test server's record of
 * the user. start signs a user in, lets the splash screen open onboarding and dismisses the
 * welcome dialog, leaving the location permission prompt pending. The helpers where, service,
 * origin and when each finish one step and press next, so a test reaches a later screen by calling
 * them in the order the flow shows them. The steps differ by role: a student starts on the
 * destination screen and a mentor starts on the service list. The device's location and the
 * answers to permission prompts are simulated through Robolectric shadows.
 */
package com.torbefen.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torbefen.onboarding.Pickers.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.torbefen.activities.HomeActivity;
import com.torbefen.loginsignup.LoginSignupActivity;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.SplashScreenActivity;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    @Before
    public void setUp() {
        // Touching the server first makes the test server available before the app sends any
        // request.
        TestSupport.server();
    }

    /** The server's record of the user once the app's save of it has arrived. */
    static JsonObject saved(String email, java.util.function.Predicate<JsonObject> arrived) {
        // The app sends the save in the background, so the test idles until the predicate holds
        // for the server's current record of the user.
        TestSupport.idleUntil("account info", () -> arrived.test(TestSupport.server().user(email)));
        return TestSupport.server().user(email);
    }

    @Test
    public void startShowsWelcomeAndFillsOriginFromTheDevicesLocation() {
        OnboardingActivity a = start("ob.start@mail.example", "student");
        shown(a, WhereDetailsFragment.class);
        // The device has a fix near Pune, and the user allows the location prompt.
        deviceAt(a, 18.53, 73.85);
        // The first permission in the pending prompt left by start is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermissions(a, true)[0]);
        // The city preference is written last of the address values the test checks, so waiting
        // for it comes before reading the others.
        TestSupport.idleUntil("address prefs", () -> "Pune".equals(pref("Nationality_City")));
        assertEquals("India", pref("Nationality"));
        assertEquals("Maharashtra", pref("Nationality_State"));
        assertEquals("Pune", TestSupport.server().user("ob.start@mail.example").get("location_city").getAsString());
        where(a, "Canada");
        TextView origin = shown(a, OriginSelectionFragment.class).requireView().findViewById(R.id.tv_nationality);
        // Once the location is resolved, the origin field is filled from city, state and country
        // joined with " | " and is locked against editing.
        assertEquals("Pune | Maharashtra | India", origin.getText().toString());
        assertFalse(origin.isEnabled());
    }

    @Test
    public void aFixFarFromAnyCityLeavesTheOriginToPick() {
        OnboardingActivity a = start("ob.far@mail.example", "student");
        deviceAt(a, -35.0, -130.0); // the open South Pacific
        // The log handler runs on OkHttp's threads while the test thread reads the list, so a
        // copy-on-write list is used.
        List<String> http = new CopyOnWriteArrayList<>(); // the app's HTTP log lines
        // Only each record's message text is kept; nothing is written to a stream.
        StreamHandler log = new StreamHandler() {
            @Override public void publish(LogRecord line) { http.add(line.getMessage()); }
        };
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(log);
        answerPermissions(a, true);
        // Nothing is stored on this path, so the test waits for the lookup's successful response
        // line instead of a saved value.
        TestSupport.idleUntil("the address lookup's answer", () -> http.stream().anyMatch(l -> l.startsWith("<-- 200") && l.contains("user/location")));
        // The handler is removed so that it does not keep collecting lines after this test.
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(log);
        assertEquals("", TestSupport.server().user("ob.far@mail.example").get("location_city").getAsString()); // nothing stored
        assertNull(pref("Nationality"));
        where(a, "Canada");
        TextView origin = shown(a, OriginSelectionFragment.class).requireView().findViewById(R.id.tv_nationality);
        assertEquals("", origin.getText().toString());
        // With no resolved address, the origin is left empty and can still be picked.
        assertTrue(origin.isEnabled());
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
        // The save is seen only once international_user is true, which matches the
        // "Internationally" choice.
        JsonObject user = saved("ob.where@mail.example", u -> u.has("international_user") && u.get("international_user").getAsBoolean());
        assertEquals("1,", user.get("country_code").getAsString());
    }

    @Test
    public void destinationNeedsCountryThenMovingType() {
        OnboardingActivity a = start("ob.where.no@mail.example", "student");
        WhereDetailsFragment where = shown(a, WhereDetailsFragment.class);
        click(where, R.id.btn_next);
        // The country is checked before the moving type, so the first toast is about the country.
        assertEquals("Please select Country", ShadowToast.getTextOfLatestToast());
        click(where, R.id.tv_country);
        pick(a, "Canada");
        click(where, R.id.btn_next);
        assertEquals("Please select your moving type", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void originAndLanguagesAreSaved() {
        OnboardingActivity a = start("ob.origin@mail.example", "student");
        where(a, "Canada");
        origin(a, "Nigeria", "English", "Yoruba");
        // For a student, the services list comes right after origin and languages.
        shown(a, ServiceListFragment.class);
        JsonObject user = saved("ob.origin@mail.example", u -> u.has("origin") && "Nigeria".equals(u.get("origin").getAsString()));
        assertEquals("Canada", user.get("arrival_country").getAsString());
        // The languages are compared as JSON text, so each name is matched together with its
        // quotes.
        assertTrue(user.get("languages").toString().contains("\"English\"") && user.get("languages").toString().contains("\"Yoruba\""));
    }

    @Test
    public void originNeedsNationalityThenLanguage() {
        OnboardingActivity a = start("ob.origin.no@mail.example", "student");
        where(a, "Canada");
        OriginSelectionFragment o = shown(a, OriginSelectionFragment.class);
        click(o, R.id.btn_next);
        assertEquals("Please select your nationality/origin", ShadowToast.getTextOfLatestToast());
        click(o, R.id.tv_nationality);
        pick(a, "India");
        click(o, R.id.btn_next);
        assertEquals("Please select Language", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicesOfTheCountryAndMeetingFellowAspirantsAreSaved() {
        OnboardingActivity a = start("ob.service@mail.example", "student");
        where(a, "Canada");
        origin(a, "India", "Hindi");
        // The first service of the country is taken for the student and the next step opens; the
        // student goes back to choose another one and to meet fellow aspirants.
        shown(a, WhenToGoFragment.class);
        // Going back from the next step returns to the service list, so a different choice can be
        // made.
        a.onBackPressed();
        ServiceListFragment services = shown(a, ServiceListFragment.class);
        click(services, R.id.cb_service);
        tapRow(services.requireView().findViewById(R.id.rv_servicelist), R.id.tv_servicename, "Airport Pickup");
        click(services, R.id.btn_next);
        // Choosing a service and pressing next leads to the city and province step.
        shown(a, CityProvinceFragment.class);
        assertEquals("5", pref("Service_Id"));
        // The wait ends only once meet_fellow_aspirant is saved as true.
        saved("ob.service@mail.example", u -> u.has("meet_fellow_aspirant") && u.get("meet_fellow_aspirant").getAsBoolean());
    }

    @Test
    public void serviceMustBeChosen() {
        OnboardingActivity a = start("ob.service.no@mail.example", "mentor");
        // A mentor's onboarding starts on the service list instead of the destination screen.
        ServiceListFragment services = shown(a, ServiceListFragment.class);
        click(services, R.id.btn_next);
        assertEquals("Please select a Service", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrivalProvinceAndCityAreSaved() {
        OnboardingActivity a = start("ob.city@mail.example", "mentor");
        // A mentor picks a service first and then the destination.
        service(a, "Airport Pickup");
        where(a, "Canada");
        CityProvinceFragment c = shown(a, CityProvinceFragment.class);
        click(c, R.id.tv_province);
        pick(a, "Ontario");
        click(c, R.id.tv_city);
        pick(a, "Toronto");
        click(c, R.id.btn_next);
        origin(a, "India", "Hindi");
        // After origin, a mentor gets the step for choosing the clients' origins.
        shown(a, ProfileOriginSelectionFragment.class);
        JsonObject user = TestSupport.server().user("ob.city@mail.example");
        assertEquals("Ontario", user.get("service_at_province").getAsString());
        assertEquals("Toronto", user.get("service_at_city").getAsString());
        assertEquals("5", user.get("service_offered").getAsString());
    }

    @Test
    public void arrivalCityNeedsProvinceFirst() {
        OnboardingActivity a = start("ob.city.no@mail.example", "mentor");
        service(a, "Airport Pickup");
        where(a, "Canada");
        CityProvinceFragment c = shown(a, CityProvinceFragment.class);
        click(c, R.id.tv_city);
        // Tapping the city before a province is chosen only shows this toast.
        assertEquals("Please select Province first", ShadowToast.getTextOfLatestToast());
        click(c, R.id.btn_next);
        assertEquals("Please select Province", ShadowToast.getTextOfLatestToast());
        click(c, R.id.tv_province);
        pick(a, "Ontario");
        click(c, R.id.btn_next);
        // Once a province is chosen, next still asks for a city from that province.
        assertEquals("Please select City from the selected Province", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void travelYearAndIntakeAreSaved() {
        OnboardingActivity a = start("ob.when@mail.example", "student");
        where(a, "Canada");
        origin(a, "India", "Hindi");
        // Next year is computed from the current date.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        // A student reaches this step straight after origin in this test.
        WhenToGoFragment w = shown(a, WhenToGoFragment.class);
        click(w, R.id.tv_year);
        pick(a, year, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2), year); // the first choice again
        click(w, R.id.tv_intake);
        pick(a, "March", "April", "March");
        click(w, R.id.btn_next);
        shown(a, GenderSelectionFragment.class);
        JsonObject user = TestSupport.server().user("ob.when@mail.example");
        assertEquals(year, user.get("travelling_year").getAsString());
        assertEquals("March", user.get("travelling_month").getAsString());
        // The services list is compared as JSON text.
        assertEquals("[1]", user.get("services").toString());
    }

    @Test
    public void intakeNeedsYearFirst() {
        OnboardingActivity a = start("ob.when.no@mail.example", "student");
        where(a, "Canada");
        origin(a, "India", "Hindi");
        WhenToGoFragment w = shown(a, WhenToGoFragment.class);
        click(w, R.id.tv_intake);
        // Tapping intake before a year is chosen only shows this toast.
        assertEquals("Please select Year first", ShadowToast.getTextOfLatestToast());
        click(w, R.id.btn_next);
        assertEquals("Please select Year", ShadowToast.getTextOfLatestToast());
        click(w, R.id.tv_year);
        pick(a, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        click(w, R.id.btn_next);
        assertEquals("Please select Intake", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expertServesClientsFromAllCountries() {
        OnboardingActivity a = start("ob.clients@mail.example", "mentor");
        service(a, "Visa Guidance");
        where(a, "Canada");
        origin(a, "India", "Hindi");
        // Choosing "All Countries" here fills service_for_origins, which is checked below.
        ProfileOriginSelectionFragment p = shown(a, ProfileOriginSelectionFragment.class);
        click(p, R.id.tv_nationality);
        pick(a, "All Countries");
        click(p, R.id.btn_next);
        shown(a, GenderSelectionFragment.class);
        JsonObject user = TestSupport.server().user("ob.clients@mail.example");
        assertEquals("[\"\"]", user.get("service_for_origins").toString());
        // The countries served hold the single destination chosen in where().
        assertEquals("[\"Canada\"]", user.get("service_at_countries").toString());
    }

    @Test
    public void expertsClientOriginMustBeChosen() {
        OnboardingActivity a = start("ob.clients.no@mail.example", "mentor");
        service(a, "Visa Guidance");
        where(a, "Canada");
        origin(a, "India", "Hindi");
        click(shown(a, ProfileOriginSelectionFragment.class), R.id.btn_next);
        assertEquals("Please select a country/origin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void genderIsChosen() {
        OnboardingActivity a = start("ob.gender@mail.example", "student");
        toGender(a);
        GenderSelectionFragment g = shown(a, GenderSelectionFragment.class);
        click(g, R.id.rb_option_female);
        click(g, R.id.btn_next);
        shown(a, UploadPhotoFragment.class);
        // The chosen gender is stored in preferences as "Female".
        assertEquals("Female", pref("Gender"));
    }

    @Test
    public void genderMustBeChosen() {
        OnboardingActivity a = start("ob.gender.no@mail.example", "student");
        toGender(a);
        click(shown(a, GenderSelectionFragment.class), R.id.btn_next);
        assertEquals("Please select atleast one option", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded and drawn as a device does
    public void photoFromTheCameraIsCroppedUploadedAndOnboardingEndsOnHome() throws Exception {
        String email = "ob.photo@mail.example";
        OnboardingActivity a = start(email, "student");
        // The pending location prompt is denied first, so the next prompt answered is the camera's
        // and not the location's.
        answerPermissions(a, false); // no location
        toGender(a);
        GenderSelectionFragment g = shown(a, GenderSelectionFragment.class);
        click(g, R.id.rb_option_female);
        click(g, R.id.btn_next);
        UploadPhotoFragment up = shown(a, UploadPhotoFragment.class);
        // The camera button first asks for permissions, which are granted below.
        click(up, R.id.img_camera);
        answerPermissions(a, true);
        // The user takes the chooser's camera, which writes its photo where the app asked.
        Intent chooser = started(a);
        // The first of the chooser's initial intents is the camera intent, and it holds the URI
        // where the photo should be written.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A small 64 by 48 image filled with blue is written as a JPEG to the camera's output URI,
        // just as a camera would save its photo.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo is already at the output URI, so the result carries no data intent.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        // Accepting the photo makes the app start the crop screen with the photo.
        Intent cropping = started(a);
        // The crop activity is run in full, and its own result is handed back to onboarding.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        shadowOf(a).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The cropped file's path is read from the crop result, so its bytes can be compared with
        // what was uploaded.
        File cropped = new File(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri().getPath());
        click(up, R.id.btn_upload);
        // Uploading ends onboarding by starting the home screen and finishing this activity.
        Intent home = started(a);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The done flag is kept in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("onboarding_done", false));
        JsonObject user = TestSupport.server().user(email);
        String id = user.get("user_id").getAsString();
        // The uploaded bytes are stored under the "acco-listing-images" bucket with the user's id
        // as the key, and they must equal the cropped file.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), TestSupport.server().object("acco-listing-images", id));
        // The image URL is the server's base URL followed by the bucket and the user id.
        assertEquals(TestSupport.server().baseUrl() + "acco-listing-images/" + id, user.get("image").getAsString());
        assertEquals("Female", user.get("sex").getAsString());
        // Gender and origin chosen in earlier steps are part of the same record.
        assertEquals("India", user.get("origin").getAsString());
    }

    @Test
    public void photoMustBeChosen() {
        OnboardingActivity a = start("ob.photo.no@mail.example", "student");
        toGender(a);
        GenderSelectionFragment g = shown(a, GenderSelectionFragment.class);
        click(g, R.id.rb_option_male);
        click(g, R.id.btn_next);
        click(shown(a, UploadPhotoFragment.class), R.id.btn_upload);
        assertEquals("Please select a profile image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetDeletesTheAccountAndGoesToLogin() {
        String email = "ob.reset@mail.example";
        OnboardingActivity a = start(email, "student");
        a.findViewById(R.id.iv_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = started(a);
        assertEquals(LoginSignupActivity.class.getName(), login.getComponent().getClassName());
        // The token preference is set to an empty string; it is not removed.
        assertEquals("", pref("Token"));
        // The account is deleted from the server.
        assertNull(TestSupport.server().user(email));
    }

    // ---- helpers: the user's taps on the app's own screens ----

    /** The next screen the activity starts, past the system's permission prompts. */
    static Intent started(Activity a) {
        Intent next = TestSupport.nextStarted(a);
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) next = TestSupport.nextStarted(a);
        return next;
    }

    /** The device's location provider reports a fresh fix here. */
    static void deviceAt(Activity a, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time, so it is not older than any time limit the app
        // sets on locations.
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered through Robolectric's shadow of the system location manager.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Answers the system's permission prompt that the activity opened, as the user would. */
    static String[] answerPermissions(Activity a, boolean allow) {
        Intent prompt = TestSupport.nextStarted(a);
        // The activity's next started intent must be a permission request; any other intent fails
        // the assertion.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A new int array starts at 0, which is PERMISSION_GRANTED, so when access is allowed the
        // results array needs no filling.
        int[] results = new int[names.length];
        // When access is allowed, the permissions are also granted on the application, so later
        // permission checks report them as held.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The result carries the requested names and their results under the same extras a
        // permission request result uses.
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // The requested names are returned so that callers can check what was asked.
        return names;
    }

    /**
     * Takes a student from the destination screen through origin and travel time to the gender
     * screen, using Canada, India with Hindi, and March of next year.
     */
    static void toGender(OnboardingActivity a) {
        where(a, "Canada");
        origin(a, "India", "Hindi");
        when(a, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1), "March");
    }


    /**
     * Completes the destination step for the given country and moves to the next screen.
     */
    static void where(OnboardingActivity a, String country) {
        WhereDetailsFragment where = shown(a, WhereDetailsFragment.class);
        click(where, R.id.tv_country);
        pick(a, country);
        // The moving-type choice is made only when that field is visible for the chosen country.
        if (where.requireView().findViewById(R.id.tv_domastically).isShown()) {
            click(where, R.id.tv_domastically);
            pick(a, "Internationally");
        }
        click(where, R.id.btn_next);
    }

    /**
     * Picks the named row in the service list and moves on.
     */
    static void service(OnboardingActivity a, String name) {
        ServiceListFragment services = shown(a, ServiceListFragment.class);
        tapRow(services.requireView().findViewById(R.id.rv_servicelist), R.id.tv_servicename, name);
        click(services, R.id.btn_next);
    }

    /**
     * Picks the nationality and then each language in the order given, then moves on.
     */
    static void origin(OnboardingActivity a, String nationality, String... languages) {
        OriginSelectionFragment o = shown(a, OriginSelectionFragment.class);
        click(o, R.id.tv_nationality);
        pick(a, nationality);
        click(o, R.id.tv_language);
        pick(a, languages);
        click(o, R.id.btn_next);
    }

    /**
     * Picks the year before the intake, because the intake cannot be chosen until a year is set.
     */
    static void when(OnboardingActivity a, String year, String month) {
        WhenToGoFragment w = shown(a, WhenToGoFragment.class);
        click(w, R.id.tv_year);
        pick(a, year);
        click(w, R.id.tv_intake);
        pick(a, month);
        click(w, R.id.btn_next);
    }


    /**
     * Signs in the user, lets the splash screen open onboarding and closes the welcome dialog; the
     * location permission prompt is left pending for the caller.
     */
    static OnboardingActivity start(String email, String role) {
        TestSupport.signIn(email, role);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen's next started intent is launched and expected to be onboarding.
        OnboardingActivity a = TestSupport.launch(TestSupport.nextStarted(splash));
        // The welcome dialog is found among all dialogs shown, as the one that has the got-it
        // button.
        Dialog welcome = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.bt_got_it) != null).findFirst().get();
        assertTrue(((TextView) welcome.findViewById(R.id.tv_description)).getText().toString().startsWith("Hi Test,"));
        welcome.findViewById(R.id.bt_got_it).performClick();
        return a;
    }

    static String pref(String key) {
        // Returns null when the key was never written, which some tests check for.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }
}
