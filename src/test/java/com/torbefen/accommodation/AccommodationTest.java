/*
 * Drives the accommodation screens end to end in Robolectric against the StubServer from
 * TestSupport. Each test seeds users and listings straight through server calls, opens
 * HomeActivity, launches the intents it starts, and checks the outcome in the server's tables and
 * in FirebaseUtils.accommodationListGlobal. The server is created once per sandbox and keeps its
 * rows between tests, so each test signs up its own e-mail addresses and uses titles no other test
 * uses. setUp must run first, since it points S3 uploads at the server and resets the global data
 * that the checks read.
 */
package com.torbefen.accommodation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.torbefen.FileImageDecoder;
import com.torbefen.FinishedProfile;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.ImportantLinksActivity;
import com.torbefen.activities.LinksAndWebTest;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The accommodation list and adding or editing a listing. */
@RunWith(RobolectricTestRunner.class)
public class AccommodationTest {
    @Before
    public void setUp() {
        // Each Robolectric sandbox has its own server, but the setting that S3 uploads read is JVM-wide.
        System.setProperty("torbefen.server", TestSupport.server().baseUrl());
        // listed() and the saved-only size check read FirebaseUtils.accommodationListGlobal, a
        // static field that outlives each test, so the global data is reset before any screen
        // loads.
        FirebaseUtils.resetGlobalData();
    }

    /** A listing posted through the server by the given user; returns its id. */
    static String listing(String token, String title, String college) {
        // The body is relaxed JSON with bare keys and single quotes, which Gson's JsonParser
        // accepts; the image points at an asset the server already serves, so nothing is uploaded.
        TestSupport.call("POST", "acco/listing", token, FinishedProfile.body("{title:'" + title + "',rental_type:'Condo',"
                + "property_type:'Shared',rent:700,currency:'CAD',address:'12 King St',zip:'M5V 1A1',move_in:'01/09/2030',"
                + "contract_type:'Yearly',nearby_colleges:['" + college + "'],images:['" + TestSupport.server().baseUrl()
                + "assets/services/3.png'],utilities:['Water','WiFi'],description:'Bright room'}"));
        // The id is read back from the listings table by title, so the title must be unique on
        // this server; if no row matched, row returns null and this line throws.
        return Flow.row("listings", "title", title).get("acco_id").getAsString();
    }

    /** The list's row showing this title, once loaded. */
    static View row(Activity activity, String title) {
        return LinksAndWebTest.item(activity.findViewById(R.id.rv_accommodation), R.id.tv_title, title);
    }

    /**
     * Reads the loaded data rather than the list's views, so a test can assert that a title is
     * absent as well as present.
     */
    static boolean listed(Activity activity, String title) {
        for (Object m : FirebaseUtils.accommodationListGlobal) if (title.equals(((Message) m).getTitle())) return true;
        return false;
    }

    static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void studentBrowsesByCollegeAndSavedAndOpensCards() {
        String owner = FinishedProfile.mentor("rooms.owner@mail.example", "senior_buddy", "6");
        listing(owner, "Room near Lakeshore (rooms)", "Lakeshore University");
        String saved = listing(owner, "Studio near Pacific Coast (rooms)", "Pacific Coast College");
        // Order matters: each signIn overwrites the stored session, so the student, signed in
        // after the owner, is the user HomeActivity opens as.
        String me = FinishedProfile.student("rooms.me@mail.example", "student");
        TestSupport.call("POST", "bookmark/listing", me, FinishedProfile.body("{acco_id:'" + saved + "'}"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LinksAndWebTest.tapHousingBanner(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_st_accommodation).performClick(); // listings, not websites
        ImportantLinksActivity links = TestSupport.launch(Flow.startedOf(home, ImportantLinksActivity.class));
        row(links, "Room near Lakeshore (rooms)");
        row(links, "Studio near Pacific Coast (rooms)");

        links.findViewById(R.id.tv_college).performClick();
        Flow.pick(links, "Lakeshore University");
        TestSupport.idleUntil("college filter", () -> listed(links, "Room near Lakeshore (rooms)")
                && !listed(links, "Studio near Pacific Coast (rooms)"));

        links.findViewById(R.id.cb_bookmarked).performClick();
        // The studio is near the other college, so this holds only if the saved-only view does not
        // keep the Lakeshore filter; size 1 also rules out the unsaved room.
        TestSupport.idleUntil("saved only", () -> FirebaseUtils.accommodationListGlobal.size() == 1
                && listed(links, "Studio near Pacific Coast (rooms)"));
        row(links, "Studio near Pacific Coast (rooms)").performClick();
        Intent card = Flow.startedOf(links, CardActivity.class);
        assertEquals("Accommodation", card.getStringExtra("type"));
        // The card gets only a position, which indexes CardActivity's static accommodation list;
        // -1 is the default when the extra is absent.
        assertEquals("Studio near Pacific Coast (rooms)", CardActivity.Companion.getAccommodationList().get(card.getIntExtra("position", -1)).getTitle());
    }

    @Test
    public void localMentorEditsAndDeletesOwnListing() {
        String token = FinishedProfile.mentor("rooms.mentor@mail.example", "senior_buddy", "6");
        String id = listing(token, "Basement suite (rooms)", "Lakeshore University");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The owner's listing shows on the home screen with edit and delete icons; tapping edit
        // starts AddAccommodationActivity, whose intent is then launched by hand.
        row(home, "Basement suite (rooms)").findViewById(R.id.iv_edit).performClick();
        Intent request = Flow.startedOf(home, AddAccommodationActivity.class);
        AddAccommodationActivity edit = TestSupport.launch(request);
        assertEquals("Basement suite (rooms)", ((EditText) edit.findViewById(R.id.et_title)).getText().toString());
        text(edit, R.id.et_rent, "650");
        edit.findViewById(R.id.btn_post_acc).performClick();
        TestSupport.idleUntil("saved", edit::isFinishing);
        assertEquals(650.0, Flow.row("listings", "acco_id", id).get("rent").getAsDouble(), 0.001);
        // Utilities are not touched in the form, so the update must carry the old values rather
        // than clear them.
        assertEquals("[\"Water\",\"WiFi\"]", Flow.row("listings", "acco_id", id).get("utilities").toString()); // kept
        // Robolectric does not deliver activity results by itself, so the edit screen's result is
        // handed back to home, which must then show the new rent.
        shadowOf(home).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestSupport.idleUntil("new rent shown", () -> ((TextView) row(home, "Basement suite (rooms)").findViewById(R.id.tv_rent))
                .getText().toString().startsWith("650 CAD"));

        // Deleting asks for confirmation first; the positive button of that AlertDialog sends the
        // delete, and the wait needs both the server row and the loaded entry gone.
        row(home, "Basement suite (rooms)").findViewById(R.id.iv_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("deleted", () -> Flow.row("listings", "acco_id", id) == null && !listed(home, "Basement suite (rooms)"));
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void localMentorAddsListingWithPhoto() throws Exception {
        FinishedProfile.mentor("listing.mentor@mail.example", "senior_buddy", "6");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idleUntil("list", () -> home.findViewById(R.id.btn_add_listing) != null);
        home.findViewById(R.id.btn_add_listing).performClick();
        Intent request = Flow.startedOf(home, AddAccommodationActivity.class);
        AddAccommodationActivity add = TestSupport.launch(request);

        text(add, R.id.et_title, "Two-bed flat by the lake (listing)");
        add.findViewById(R.id.tv_rent_type).performClick();
        Flow.pick(add, "Apartment");
        add.findViewById(R.id.tv_property_type).performClick();
        Flow.pick(add, "Entire Place");
        text(add, R.id.et_rent, "1850");
        // The currency choices come from a server reply, so the dropdown is opened only once they
        // exist; otherwise CAD could not be picked.
        TestSupport.idleUntil("currencies", () -> !add.getCurrencyStrings().isEmpty());
        add.findViewById(R.id.tv_currency).performClick();
        Flow.pick(add, "CAD");
        text(add, R.id.et_address, "88 Lake Shore Blvd");
        text(add, R.id.et_zip, "M5J 2N8");
        add.findViewById(R.id.tv_move_in).performClick();
        DatePickerDialog moveIn = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here: month 0 is January, so the move-in is saved with 01 as its
        // month, as the final assertion expects.
        moveIn.updateDate(2031, 0, 15);
        moveIn.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.tv_contract_type).performClick();
        Flow.pick(add, "Month to Month");
        // Only WiFi is switched on, so utilities is saved as the one-entry array ["WiFi"].
        add.findViewById(R.id.tb_wifi).performClick();
        add.findViewById(R.id.tv_clz_1).performClick();
        Flow.pick(add, "Lakeshore University");
        text(add, R.id.et_description, "Furnished, close to campus");
        // The last child of ll_images is taken as the add-photo control; pickPhoto then answers
        // the chooser and the crop and hands each result back.
        LinearLayout images = add.findViewById(R.id.ll_images);
        Flow.pickPhoto(add, images.getChildAt(images.getChildCount() - 1));
        add.findViewById(R.id.btn_post_acc).performClick();

        TestSupport.idleUntil("posted", add::isFinishing);
        JsonObject saved = Flow.row("listings", "title", "Two-bed flat by the lake (listing)");
        assertEquals("Apartment|Entire Place|CAD|15/01/2031|Month to Month|[\"Lakeshore University\"]|[\"WiFi\"]",
                saved.get("rental_type").getAsString() + "|" + saved.get("property_type").getAsString() + "|"
                + saved.get("currency").getAsString() + "|" + saved.get("move_in").getAsString() + "|"
                + saved.get("contract_type").getAsString() + "|" + saved.get("nearby_colleges") + "|" + saved.get("utilities"));
        String image = saved.getAsJsonArray("images").get(0).getAsString();
        // With torbefen.server set, S3TransferUtil sends uploads to the server with the bucket as
        // the first path segment, so the saved URL is the base URL plus the bucket name, and what
        // follows is the object key checked below.
        String prefix = TestSupport.server().baseUrl() + "acco-listing-images/";
        assertTrue(image.startsWith(prefix));
        assertNotNull(TestSupport.server().object("acco-listing-images", image.substring(prefix.length())));

        // Handing the result back makes home show the toast and the new listing that row then
        // looks for.
        shadowOf(home).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("Listing posted", ShadowToast.getTextOfLatestToast());
        row(home, "Two-bed flat by the lake (listing)");
    }

    @Test
    public void listingWithoutTitleIsRefused() {
        FinishedProfile.mentor("listing.empty@mail.example", "senior_buddy", "6");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_add_listing).performClick();
        AddAccommodationActivity add = TestSupport.launch(Flow.startedOf(home, AddAccommodationActivity.class));
        // With an empty form, posting is refused at once: the toast is checked without waiting,
        // and the server then holds no listing by this user.
        add.findViewById(R.id.btn_post_acc).performClick();
        assertEquals(add.getString(R.string.please_add_title), ShadowToast.getTextOfLatestToast());
        assertNull(Flow.row("listings", "user_id", TestSupport.server().user("listing.empty@mail.example").get("user_id").getAsString()));
    }
}
