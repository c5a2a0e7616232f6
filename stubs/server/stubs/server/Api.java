// Stand-in for the app's backend REST server (not served here): the routes, in-memory state and handlers
// that StubServer serves.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static stubs.server.Json.*;

/** Routes, in-memory state and the handlers of the REST API. Every handler runs under one lock. */
final class Api {

    /** One incoming API call, already parsed. */
    static final class Req {
        String method;
        List<String> seg;
        Map<String, String> q;
        Map<String, String> p = new LinkedHashMap<>();
        JsonElement body;
        byte[] raw;
        String contentType;
        String token;
        JsonObject me;
        String base;

        JsonObject obj() {
            if (body == null || body.isJsonNull()) return new JsonObject();
            if (!body.isJsonObject()) throw new Fail(400, msg(400, "Request body must be a JSON object"));
            return body.getAsJsonObject();
        }

        String q(String k) {
            String v = q.get(k);
            return v == null ? "" : v.trim();
        }
    }

    /** A hard failure answered with a non-200 HTTP status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final JsonObject body;

        Fail(int http, JsonObject body) {
            super(body.toString());
            this.http = http;
            this.body = body;
        }
    }

    interface Handler {
        JsonElement handle(Req r) throws Exception;
    }

    enum Auth { NONE, SOFT, REQUIRED }

    static final class Route {
        final String method;
        final String[] pattern;
        final Auth auth;
        final Handler handler;

        Route(String method, String path, Auth auth, Handler handler) {
            this.method = method;
            this.pattern = path.split("/");
            this.auth = auth;
            this.handler = handler;
        }

        int literals() {
            int n = 0;
            for (String s : pattern) n += s.startsWith("{") ? 0 : 1;
            return n;
        }
    }

    static final Map<String, JsonElement> ACCOUNT = fields(
        "about:s age:i air_ticket:s alternate_email:s arrival_city:s arrival_country:s arrival_dt:l arrival_province:s "
        + "arrival_terminal:s bookmarked:b bookmarked_buddies:a bookmarked_students:a buddy_availability:a city:s contact:s "
        + "country:s country_code:s country_id:i created:l current_city:s date_of_birth:s departure_dt:l departure_terminal:s "
        + "deviceType:s education:s email:s employment:s first_name:s flight_number:s fos:s hide_profile_from_cotraveler:b "
        + "hide_profile_from_mentor:b home_address:s home_town:s image:s info_exists:b interests:a is_active:b "
        + "is_contact_verified:b languages:a last_name:s login_type:s mother_tongue:s notification:b origin:s passport_img:s "
        + "percentage:i role_type:s roles:a services:a sex:s student_availability:a travelling_month:s travelling_year:s "
        + "university:s updated:l user_id:s username:s visa_img:s visible:b service_at_city:s service_at_country:s "
        + "service_at_countries:a service_at_province:s service_offered:s service_month:a service_year:a visa_status:s "
        + "subscription_active:b subscription_end_date:l subscription_period:i free_subscription_used:b hide_profile:b "
        + "average_rating:f self_rating:f international_user:b meet_fellow_aspirant:b service_type:s "
        + "can_user_send_message:b hourly_charges:s video_consultation_link:s can_user_make_video_call:b whatsapp_contact:n "
        + "whatsapp_link:s has_used_100kOffer:b is_number_verified:b group_code:s group_logo:s location_city:s "
        + "location_state:s location_country:s");

    static final Map<String, JsonElement> DETAILS = fields(
        "age:i country:s created:l about:s country_code:s is_bank_added:b bookmarked:b origin:s home_address:s employment:s "
        + "is_verified:b city:s last_name:s login_type:s languages:a user_id:s notification:b deviceType:s service_at_city:s "
        + "education:s updated:l package_id:a first_name:s current_city:s roles:a service_at_province:s email:s "
        + "is_contact_verified:b interests:a is_active:b university:s image:s contact:s whatsapp_contact:n whatsapp_link:s "
        + "mother_tongue:s date_of_birth:s service_at_country:s sex:s is_package_selected:b username:s service_year:a "
        + "home_town:s role_type:s subscription_period:i subscription_active:b average_rating:f can_user_send_message:b "
        + "hourly_charges:s video_consultation_link:s can_user_make_video_call:b location_city:s location_state:s "
        + "location_country:s");

    /** Stored on a user but not part of the account reply. "pw" never leaves the server. */
    static final Map<String, JsonElement> USER_EXTRA = fields(
        "is_bank_added:b is_docs_uploaded:b is_verified:b is_package_selected:b package_id:a service_for_origins:a "
        + "access_key:s coins:i fb_follow:b insta_follow:b linkedin_follow:b youtube_follow:b fcm_tokens:a pw:s "
        + "email_verified:b");

    static final Map<String, JsonElement> LISTING = fields(
        "acco_id:s title:s creation_time:l property_type:s rental_type:s rent:f currency:s address:s zip:s isBookmarked:b "
        + "nearby_colleges:a contract_type:s move_in:s utilities:a description:s images:a first_name:s last_name:s image:s "
        + "user_id:s");

    static final Set<String> STUDENT_ROLES = new HashSet<>(Arrays.asList("student", "pr", "worker"));
    static final Set<String> PROVIDER_ROLES = new HashSet<>(Arrays.asList("mentor", "senior_buddy"));
    static final Set<String> ALL_ROLES = new HashSet<>(Arrays.asList("student", "pr", "worker", "mentor",
        "senior_buddy", "admin"));
    static final long DAY = 24L * 60 * 60 * 1000;

    /** login_type stored for seeded accounts and for e-mail signups that send none; the app's own value is kept. */
    static final String EMAIL_LOGIN = "email";
    static final String GUEST_EMAIL = "guest.user@mail.example";
    static final String GUEST_PASSWORD = "GUEST_PASSWORD_PLACEHOLDER";
    static final String DEMO_EMAIL = "demo@mail.example";
    static final String DEMO_PASSWORD = "DemoPass123";

    final List<Route> routes = new ArrayList<>();
    final Map<String, LinkedHashMap<String, JsonObject>> tables = new LinkedHashMap<>();
    final JsonArray countries = Seed.countries();
    final long seededAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong sequence = new AtomicLong();
    private final String idPrefix = String.format("%08x", (int) (seededAt / 1000));

    Api() {
        for (String t : new String[] {"users", "tokens", "verifications", "reset_tokens", "groups", "posts",
            "comments", "notifications", "stories", "unfollows", "profile_bookmarks", "reports", "ratings",
            "listings", "feedback", "subscriptions"}) {
            tables.put(t, new LinkedHashMap<String, JsonObject>());
        }
        registerRoutes();
        seedUsers();
    }

    // ------------------------------------------------------------------ plumbing

    LinkedHashMap<String, JsonObject> t(String name) {
        return tables.get(name);
    }

    JsonObject insert(String table, String idKey, JsonObject row) {
        if (!has(row, idKey)) row.addProperty(idKey, newId());
        t(table).put(row.get(idKey).getAsString(), row);
        return row;
    }

    List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : t(table).values()) {
            if (filter.test(row)) out.add(row);
        }
        return out;
    }

    void removeWhere(String table, Predicate<JsonObject> filter) {
        t(table).values().removeIf(filter);
    }

    String newId() {
        long n = sequence.incrementAndGet();
        return idPrefix + String.format("%016x", (n << 20) ^ (random.nextInt(1 << 20)));
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    Set<String> reservedSegments() {
        Set<String> s = new HashSet<>();
        for (Route r : routes) s.add(r.pattern[0]);
        s.add("verify");
        return s;
    }

    /** Finds the route (most literal segments wins), authenticates and runs it. */
    JsonElement dispatch(Req r) throws Exception {
        Route best = null;
        boolean pathMatched = false;
        for (Route route : routes) {
            if (route.pattern.length != r.seg.size()) continue;
            boolean ok = true;
            for (int i = 0; i < route.pattern.length && ok; i++) {
                ok = route.pattern[i].startsWith("{") || route.pattern[i].equals(r.seg.get(i));
            }
            if (!ok) continue;
            pathMatched = true;
            if (route.method.equals(r.method) && (best == null || route.literals() > best.literals())) best = route;
        }
        if (best == null) {
            throw pathMatched ? new Fail(405, msg(405, "Method not allowed"))
                : new Fail(404, msg(404, "No such endpoint"));
        }
        for (int i = 0; i < best.pattern.length; i++) {
            if (best.pattern[i].startsWith("{")) {
                r.p.put(best.pattern[i].substring(1, best.pattern[i].length() - 1), r.seg.get(i));
            }
        }
        if (r.raw != null && r.raw.length > 0 && isJson(r)) {
            try {
                r.body = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail(400, msg(400, "Malformed JSON body"));
            }
        }
        if (r.token != null) {
            JsonObject tok = t("tokens").get(r.token);
            r.me = tok == null ? null : t("users").get(tok.get("user_id").getAsString());
        }
        if (r.me == null && best.auth == Auth.REQUIRED) {
            throw new Fail(401, msg(401, "Missing or unknown access token"));
        }
        try {
            return best.handler.handle(r);
        } catch (BadValue e) {
            return msg(400, e.getMessage());
        }
    }

    private static boolean isJson(Req r) {
        return r.contentType == null || !r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    void route(String method, String path, Auth auth, Handler h) {
        routes.add(new Route(method, path, auth, h));
    }

    private void registerRoutes() {
        Auth n = Auth.NONE;
        Auth y = Auth.REQUIRED;
        // auth and session
        route("POST", "does_exists", n, this::doesExists);
        route("POST", "register", n, this::register);
        route("POST", "login", n, this::login);
        route("POST", "password/forgot", n, this::forgotPassword);
        route("POST", "password/reset", n, this::resetPassword);
        route("POST", "fcm/update", y, this::fcmUpdate);
        route("POST", "user/pwd", y, this::changePassword);
        route("DELETE", "user/delete", y, this::deleteUser);
        route("GET", "verify", n, this::verifyEmail);
        // own account and other profiles
        route("GET", "khuser_detail", y, r -> env(200, "data", account(r.me, r.me)));
        route("POST", "khuser_account", y, this::setAccount);
        route("POST", "khstudent", y, this::setStudent);
        route("POST", "khmentor", y, this::setMentor);
        route("POST", "student/hideprofile", y, this::hideProfile);
        route("POST", "user/notification", y, this::notificationToggle);
        route("GET", "user/details/{user_id}", y, this::otherUser);
        route("GET", "user/{group_code}/group_logo", y, this::groupLogo);
        route("POST", "user/location", y, this::location);
        route("POST", "user/rating", y, this::rateUser);
        route("POST", "account/profilepicture", y, this::profilePicture);
        route("POST", "subscription", y, this::subscribe);
        route("GET", "user/coins", y, this::coins);
        route("POST", "user/coins", y, this::updateCoins);
        // reference data and config
        route("GET", "dropdowninfo", n, this::dropdownInfo);
        route("GET", "countries", n, this::countryList);
        route("GET", "languages", n, r -> dialog("languages", labels(Seed.LANGUAGES)));
        route("GET", "fos", n, r -> dialog("fos", labels(Seed.FOS)));
        route("GET", "interests", n, r -> dialog("interests", labels(Seed.INTERESTS)));
        route("GET", "services/{country_id}", y, this::servicesByCountry);
        route("GET", "service/{usertype}", y, this::servicesByRole);
        route("GET", "service/{service_type}/country/{country_name}", y, this::serviceLinks);
        route("GET", "universities", n, this::universities);
        route("POST", "info/colleges", y, this::colleges);
        route("GET", "info/exams", y, this::exams);
        route("GET", "currency", y, this::currencies);
        route("GET", "keys", Auth.SOFT, this::keys);
        route("GET", "app/ads", Auth.SOFT, this::ads);
        route("GET", "sample_users", n, this::sampleUsers);
        route("POST", "feedback", n, this::feedback);
        // people, bookmarks, reports
        route("POST", "student/matching_mentors", y, this::matchingMentors);
        route("POST", "buddy/interested_students", y, this::interestedStudents);
        route("GET", "students", y, this::fellowStudents);
        route("POST", "bookmark/profile", y, r -> bookmarkProfile(r, true));
        route("DELETE", "bookmark/profile", y, r -> bookmarkProfile(r, false));
        route("GET", "bookmark/profile", y, this::bookmarkedProfiles);
        route("POST", "report_user", y, this::reportUser);
        // posts and comments
        route("POST", "questions", y, this::postQuestion);
        route("GET", "topics", y, this::topics);
        route("GET", "questions/count/{count}/offset/{offset}", y, this::listQuestions);
        route("POST", "comments", y, this::addComment);
        route("GET", "comments/{question_id}", y, this::commentsOf);
        route("GET", "post/{post_id}/info", y, this::postInfo);
        route("POST", "question/like", y, r -> like(r, "question", true));
        route("POST", "question/unlike", y, r -> like(r, "question", false));
        route("POST", "comment/like", y, r -> like(r, "comment", true));
        route("POST", "comment/unlike", y, r -> like(r, "comment", false));
        route("DELETE", "questions", y, this::deleteQuestion);
        route("DELETE", "comments", y, this::deleteComment);
        route("POST", "bookmark/question", y, r -> bookmarkQuestion(r, true));
        route("DELETE", "bookmark/question", y, r -> bookmarkQuestion(r, false));
        route("POST", "report/question", y, r -> report(r, "question", "question_id", "posts", ""));
        route("POST", "report/comment", y, r -> report(r, "comment", "comment_id", "comments", ""));
        // stories and notifications
        route("GET", "stories", y, this::stories);
        route("GET", "me/stories", y, this::myStories);
        route("POST", "me/stories", y, this::addStories);
        route("DELETE", "me/stories/{story_id}", y, this::deleteStory);
        route("POST", "stories/report", y, r -> report(r, "story", "story_id", "stories", text(r.obj(), "reason")));
        route("POST", "stories/unfollow-user", y, r -> follow(r, false));
        route("POST", "stories/follow-user", y, r -> follow(r, true));
        route("POST", "stories/read", y, this::readStories);
        route("GET", "notifications", y, this::notifications);
        route("PUT", "notifications", y, this::removeNotifications);
        // accommodation
        route("POST", "acco/listing", y, r -> saveListing(r, false));
        route("PUT", "acco/listing", y, r -> saveListing(r, true));
        route("DELETE", "acco/listing", y, this::deleteListing);
        route("GET", "acco/listing/count/{count}/offset/{offset}", y, this::listListings);
        route("GET", "bookmark/listing", y, this::bookmarkedListings);
        route("POST", "bookmark/listing", y, r -> bookmarkListing(r, true));
        route("DELETE", "bookmark/listing", y, r -> bookmarkListing(r, false));
    }

    // ------------------------------------------------------------------ users

    JsonObject newUser(String email, String username, String first, String last, String role, String loginType) {
        JsonObject u = new JsonObject();
        for (Map.Entry<String, JsonElement> f : ACCOUNT.entrySet()) u.add(f.getKey(), f.getValue().deepCopy());
        for (Map.Entry<String, JsonElement> f : USER_EXTRA.entrySet()) u.add(f.getKey(), f.getValue().deepCopy());
        long t = now();
        u.addProperty("user_id", newId());
        u.addProperty("email", email);
        u.addProperty("username", username);
        u.addProperty("first_name", first);
        u.addProperty("last_name", last);
        u.addProperty("role_type", role);
        u.addProperty("login_type", loginType);
        u.addProperty("created", t);
        u.addProperty("updated", t);
        u.addProperty("notification", true);
        u.addProperty("visible", true);
        u.addProperty("is_active", true);
        u.addProperty("deviceType", "android");
        return insert("users", "user_id", u);
    }

    JsonObject findUser(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String n = name.trim();
        for (JsonObject u : t("users").values()) {
            if (text(u, "username").equalsIgnoreCase(n) || text(u, "email").equalsIgnoreCase(n)) return u;
        }
        return null;
    }

    JsonObject userById(String id) {
        return id == null ? null : t("users").get(id);
    }

    static String role(JsonObject u) {
        return text(u, "role_type");
    }

    static boolean isStudent(JsonObject u) {
        return STUDENT_ROLES.contains(role(u));
    }

    static boolean isProvider(JsonObject u) {
        return PROVIDER_ROLES.contains(role(u));
    }

    static boolean isProtected(JsonObject u) {
        String e = text(u, "email");
        return e.equalsIgnoreCase(GUEST_EMAIL) || e.equalsIgnoreCase(DEMO_EMAIL);
    }

    static String fullName(JsonObject u) {
        return (text(u, "first_name") + " " + text(u, "last_name")).trim();
    }

    String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return hex(salt) + "$" + hex(pbkdf2(password, salt));
    }

    static boolean checkPassword(JsonObject u, String password) {
        String stored = text(u, "pw");
        int i = stored.indexOf('$');
        if (i < 0 || password == null) return false;
        byte[] salt = unhex(stored.substring(0, i));
        return java.security.MessageDigest.isEqual(pbkdf2(password, salt), unhex(stored.substring(i + 1)));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    String issueToken(JsonObject u) {
        String token = randomHex(24);
        insert("tokens", "_id", obj("_id", token, "user_id", text(u, "user_id"), "created", now()));
        return token;
    }

    boolean hasProfileBookmark(JsonObject owner, JsonObject target) {
        if (owner == null || target == null) return false;
        String o = text(owner, "user_id");
        String tg = text(target, "user_id");
        return !rows("profile_bookmarks", b -> text(b, "owner_id").equals(o) && text(b, "target_id").equals(tg))
            .isEmpty();
    }

    /** Applies the derived fields of a user record, relative to viewer, on a copy. */
    JsonObject derived(JsonObject u, JsonObject viewer) {
        JsonObject v = u.deepCopy();
        String id = text(u, "user_id");
        long now = now();
        v.addProperty("subscription_active", num(u, "subscription_end_date") > now);
        v.add("roles", array(Collections.singletonList(role(u))));
        v.addProperty("hide_profile", isProvider(u) && !flag(u, "is_verified"));
        v.addProperty("is_contact_verified", flag(u, "is_number_verified"));
        double sum = 0;
        int count = 0;
        double self = 0;
        for (JsonObject r : t("ratings").values()) {
            if (text(r, "ratee_id").equals(id)) {
                sum += r.get("rating").getAsDouble();
                count++;
                if (viewer != null && text(r, "rater_id").equals(text(viewer, "user_id"))) {
                    self = r.get("rating").getAsDouble();
                }
            }
        }
        v.addProperty("average_rating", count == 0 ? 0.0 : Math.round(sum / count * 10) / 10.0);
        v.addProperty("self_rating", self);
        v.addProperty("bookmarked", viewer != null && hasProfileBookmark(viewer, u));
        JsonArray students = new JsonArray();
        JsonArray buddies = new JsonArray();
        for (JsonObject b : rows("profile_bookmarks", b -> text(b, "owner_id").equals(id))) {
            JsonObject target = userById(text(b, "target_id"));
            if (target != null) (isStudent(target) ? students : buddies).add(text(b, "target_id"));
        }
        v.add("bookmarked_students", students);
        v.add("bookmarked_buddies", buddies);
        String destination = isProvider(u) ? text(u, "service_at_country") : text(u, "arrival_country");
        JsonObject c = country(destination);
        v.addProperty("country_id", c != null && c.get("destination").getAsBoolean() ? c.get("country_id").getAsInt() : 0);
        JsonObject group = text(u, "group_code").isEmpty() ? null : t("groups").get(text(u, "group_code"));
        v.addProperty("group_logo", group == null ? "" : text(group, "group_logo"));
        v.addProperty("percentage", completeness(u));
        return v;
    }

    static int completeness(JsonObject u) {
        List<String> keys = new ArrayList<>(Arrays.asList("first_name", "last_name", "email", "sex", "origin", "image",
            "about", "languages", "interests", "age"));
        keys.addAll(isProvider(u) ? Arrays.asList("service_offered", "service_at_country")
            : Arrays.asList("university", "visa_status", "arrival_country"));
        int filled = 0;
        for (String k : keys) {
            JsonElement e = u.get(k);
            boolean ok = e != null && !e.isJsonNull() && (e.isJsonArray() ? e.getAsJsonArray().size() > 0
                : e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() > 0 : !e.getAsString().trim().isEmpty());
            filled += ok ? 1 : 0;
        }
        return filled * 100 / keys.size();
    }

    JsonObject account(JsonObject u, JsonObject viewer) {
        return project(derived(u, viewer), ACCOUNT);
    }

    JsonObject details(JsonObject u, JsonObject viewer) {
        return project(derived(u, viewer), DETAILS);
    }

    JsonObject loginUser(JsonObject u) {
        return obj("email", text(u, "email"), "first_name", text(u, "first_name"),
            "is_verified", flag(u, "email_verified"), "last_name", text(u, "last_name"), "login_as", role(u),
            "package_id", list(u, "package_id").deepCopy(),
            "role", role(u).isEmpty() ? new JsonArray() : array(Collections.singletonList(role(u))),
            "service_at_city", text(u, "service_at_city"), "service_at_country", text(u, "service_at_country"),
            "service_at_province", text(u, "service_at_province"), "service_month", list(u, "service_month").deepCopy(),
            "service_year", list(u, "service_year").deepCopy(), "user_id", text(u, "user_id"),
            "username", text(u, "username"));
    }

    JsonObject session(int code, String message, JsonObject u, String token) {
        JsonObject o = msg(code, message);
        o.add("data", obj("access_token", token == null ? "" : token,
            "user", u == null ? loginUser(new JsonObject()) : loginUser(u)));
        return o;
    }

    void touch(JsonObject u) {
        u.addProperty("updated", now());
    }

    // ------------------------------------------------------------------ auth handlers

    JsonElement doesExists(Req r) {
        JsonObject b = r.obj();
        String name = has(b, "username") ? str(b, "username") : str(b, "email");
        JsonObject u = findUser(name);
        if (u == null) {
            JsonObject o = msg(404, "No account is registered for " + (name == null ? "this user" : name));
            o.add("data", obj("id", "", "email", "", "role_type", ""));
            return o;
        }
        JsonObject o = msg(200, "User exists");
        o.add("data", obj("id", text(u, "user_id"), "email", text(u, "email"), "role_type", role(u)));
        return o;
    }

    JsonElement register(Req r) {
        JsonObject b = r.obj();
        String loginType = text(b, "login_type").trim().toLowerCase(Locale.ROOT);
        if (loginType.isEmpty()) loginType = EMAIL_LOGIN;
        String role = text(b, "role_type").trim();
        if (role.isEmpty()) role = "student";
        if (!ALL_ROLES.contains(role) || role.equals("admin")) {
            return session(400, "Unknown user type: " + role, null, null);
        }
        String email = text(b, "email").trim();
        String username = text(b, "username").trim();
        String first = text(b, "first_name").trim();
        String last = text(b, "last_name").trim();
        if (loginType.equals("google") || loginType.equals("fb")) {
            if (username.isEmpty()) return session(400, "username is required", null, null);
            JsonObject u = findUser(username);
            if (u == null && loginType.equals("google") && !email.isEmpty()) u = findUser(email);
            if (u == null) {
                if (email.isEmpty() && loginType.equals("google")) email = username;
                u = newUser(email, username, first, last, role, loginType);
                u.addProperty("email_verified", true);
                applyRegistrationExtras(u, b);
                return session(200, "Account created", u, issueToken(u));
            }
            u.addProperty("email_verified", true);
            return session(200, "Logged in", u, issueToken(u));
        }
        if (email.isEmpty()) email = username;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return session(400, "Enter a valid email address", null, null);
        }
        String password = text(b, "password");
        if (password.length() < 8) return session(400, "Password must be at least 8 characters", null, null);
        if (first.isEmpty()) return session(400, "First name is required", null, null);
        JsonObject existing = findUser(email);
        if (existing != null) {
            if (!flag(existing, "email_verified")) {
                sendVerification(existing, r.base);
                return session(409, "This email is already registered. Verify your email with the link we sent.",
                    null, null);
            }
            return session(409, "This email is already registered. Please log in.", null, null);
        }
        JsonObject u = newUser(email, email, first, last, role, loginType);
        u.addProperty("pw", hashPassword(password));
        applyRegistrationExtras(u, b);
        sendVerification(u, r.base);
        return session(200, "Registration successful. Verify your email using the link we sent to " + email, u, null);
    }

    private void applyRegistrationExtras(JsonObject u, JsonObject b) {
        for (String k : new String[] {"contact", "country_code", "sex"}) {
            if (has(b, k)) u.addProperty(k, str(b, k));
        }
        String group = text(b, "group_code").trim();
        if (group.isEmpty()) group = text(b, "access_key").trim();
        u.addProperty("access_key", text(b, "access_key").trim());
        if (!group.isEmpty()) joinGroup(u, group);
    }

    void sendVerification(JsonObject u, String base) {
        String id = text(u, "user_id");
        removeWhere("verifications", v -> text(v, "user_id").equals(id));
        String token = randomHex(16);
        insert("verifications", "_id", obj("user_id", id, "email", text(u, "email"), "token", token,
            "created", now()));
        // Nothing is mailed here: the link is only printed to standard output, though replies such
        // as register's and login's say a link was sent.
        System.out.println("[stub] verification link for " + text(u, "email") + ": " + base + "verify?email="
            + urlEncode(text(u, "email")) + "&token=" + token);
    }

    JsonElement verifyEmail(Req r) {
        String email = r.q("email");
        String token = r.q("token");
        JsonObject u = findUser(email);
        List<JsonObject> match = rows("verifications", v -> text(v, "email").equalsIgnoreCase(email)
            && text(v, "token").equals(token));
        if (u == null || match.isEmpty()) return msg(400, "Invalid or expired verification link");
        u.addProperty("email_verified", true);
        touch(u);
        removeWhere("verifications", v -> text(v, "email").equalsIgnoreCase(email));
        return msg(200, "Email verified. You can now log in.");
    }

    JsonElement login(Req r) {
        JsonObject b = r.obj();
        String name = text(b, "username").trim();
        if (name.isEmpty()) name = text(b, "email").trim();
        JsonObject u = findUser(name);
        if (u == null) return session(404, "No account found for " + name, null, null);
        if (text(u, "pw").isEmpty()) {
            return session(401, "This account signs in with " + (text(u, "login_type").equals("fb") ? "Facebook"
                : "Google") + ". Use that button to log in.", null, null);
        }
        if (!checkPassword(u, text(b, "password"))) return session(401, "Incorrect password", null, null);
        if (!flag(u, "email_verified")) {
            sendVerification(u, r.base);
            return session(403, "Verify your email before logging in. We sent you a new link.", null, null);
        }
        return session(200, "Login successful", u, issueToken(u));
    }

    JsonElement forgotPassword(Req r) {
        JsonObject b = r.obj();
        String email = has(b, "email") ? text(b, "email") : text(b, "username");
        JsonObject u = findUser(email);
        if (u == null) return msg(404, "No account found for " + email.trim());
        if (text(u, "pw").isEmpty()) {
            return msg(400, "This account signs in with Google or Facebook and has no password");
        }
        String id = text(u, "user_id");
        removeWhere("reset_tokens", x -> text(x, "user_id").equals(id) || num(x, "expiry") < now());
        String token;
        do {
            token = String.format("%06d", random.nextInt(1000000));
        } while (!resetTokens(token).isEmpty());
        insert("reset_tokens", "_id", obj("user_id", id, "email", text(u, "email"), "token", token,
            "expiry", now() + 3600_000L));
        // The token is only printed to standard output; the reply below still says it was sent to
        // the address.
        System.out.println("[stub] password reset token for " + text(u, "email") + ": " + token);
        return msg(200, "A reset token was sent to " + text(u, "email") + ". It is valid for one hour.");
    }

    private List<JsonObject> resetTokens(String token) {
        return rows("reset_tokens", x -> text(x, "token").equals(token) && num(x, "expiry") >= now());
    }

    JsonElement resetPassword(Req r) {
        JsonObject b = r.obj();
        List<JsonObject> found = resetTokens(text(b, "token").trim());
        if (found.isEmpty()) return msg(400, "Invalid or expired reset token");
        String password = text(b, "password");
        if (password.length() < 8) return msg(400, "Password must be at least 8 characters");
        JsonObject u = userById(text(found.get(0), "user_id"));
        if (u == null) return msg(400, "Invalid or expired reset token");
        u.addProperty("pw", hashPassword(password));
        u.addProperty("email_verified", true);
        touch(u);
        String id = text(u, "user_id");
        removeWhere("reset_tokens", x -> text(x, "user_id").equals(id));
        return msg(200, "Password changed. Log in with your new password.");
    }

    JsonElement fcmUpdate(Req r) {
        JsonObject b = r.obj();
        String token = text(b, "fcm_token").trim();
        if (token.isEmpty()) return msg(400, "fcm_token is required");
        addOnce(list(r.me, "fcm_tokens"), token);
        if (has(b, "deviceType")) r.me.addProperty("deviceType", str(b, "deviceType"));
        touch(r.me);
        return msg(200, "FCM token updated");
    }

    JsonElement changePassword(Req r) {
        JsonObject b = r.obj();
        if (!text(r.me, "pw").isEmpty() && !checkPassword(r.me, text(b, "old_password"))) {
            return msg(400, "Old password is incorrect");
        }
        String password = text(b, "new_password");
        if (password.length() < 8) return msg(400, "New password must be at least 8 characters");
        r.me.addProperty("pw", hashPassword(password));
        touch(r.me);
        return msg(200, "Password changed");
    }

    JsonElement deleteUser(Req r) {
        JsonObject b = r.obj();
        String name = has(b, "username") ? text(b, "username") : text(b, "email");
        if (!name.trim().equalsIgnoreCase(text(r.me, "username")) && !name.trim().equalsIgnoreCase(text(r.me, "email"))) {
            return msg(400, "The username does not match the logged-in account");
        }
        if (isProtected(r.me)) return msg(403, "The guest and demo accounts cannot be deleted");
        String id = text(r.me, "user_id");
        Set<String> postIds = new HashSet<>();
        for (JsonObject p : rows("posts", p -> text(p, "user_id").equals(id))) postIds.add(text(p, "question_id"));
        removeWhere("posts", p -> postIds.contains(text(p, "question_id")));
        removeWhere("comments", c -> text(c, "user_id").equals(id) || postIds.contains(text(c, "question_id")));
        removeWhere("notifications", x -> text(x, "user_id").equals(id) || text(x, "actor_id").equals(id)
            || postIds.contains(text(x.getAsJsonObject("message_info"), "post_id")));
        removeWhere("stories", s -> text(s, "user_id").equals(id));
        removeWhere("listings", l -> text(l, "user_id").equals(id));
        removeWhere("profile_bookmarks", x -> text(x, "owner_id").equals(id) || text(x, "target_id").equals(id));
        removeWhere("ratings", x -> text(x, "rater_id").equals(id) || text(x, "ratee_id").equals(id));
        removeWhere("unfollows", x -> text(x, "viewer_id").equals(id) || text(x, "owner_id").equals(id));
        for (String table : new String[] {"tokens", "verifications", "reset_tokens"}) {
            removeWhere(table, x -> text(x, "user_id").equals(id));
        }
        for (String table : new String[] {"posts", "comments", "stories", "listings"}) {
            for (JsonObject row : t(table).values()) {
                for (String k : new String[] {"liked_by", "bookmarked_by", "read_by"}) {
                    if (row.has(k)) remove(list(row, k), id);
                }
            }
        }
        t("users").remove(id);
        return msg(200, "Account deleted");
    }

    // ------------------------------------------------------------------ account handlers

    static final Set<String> ACCOUNT_KEYS = new LinkedHashSet<>(Arrays.asList("first_name", "last_name", "sex", "age",
        "origin", "languages", "interests", "about", "image", "fos", "education", "whatsapp_contact", "country_code",
        "alternate_email", "is_number_verified", "meet_fellow_aspirant", "has_used_100kOffer", "international_user",
        "contact", "city", "country", "current_city", "home_town", "home_address", "mother_tongue", "date_of_birth",
        "employment", "service_type"));

    static final Set<String> STUDENT_KEYS = new LinkedHashSet<>(Arrays.asList("air_ticket", "visible", "flight_number",
        "university", "hide_profile_from_mentor", "travelling_year", "arrival_country", "departure_terminal",
        "arrival_city", "arrival_province", "passport_img", "visa_img", "arrival_terminal", "travelling_month",
        "hide_profile_from_cotraveler", "services", "student_availability", "buddy_availability", "visa_status",
        "arrival_dt", "departure_dt"));

    static final Set<String> MENTOR_KEYS = new LinkedHashSet<>(Arrays.asList("is_bank_added", "is_docs_uploaded",
        "is_package_selected", "service_offered", "service_at_province", "service_at_city", "service_at_country",
        "service_at_countries", "hourly_charges", "service_for_origins", "package_id", "service_month",
        "service_year", "video_consultation_link", "can_user_send_message", "can_user_make_video_call"));

    /** Copies the allowed keys present in body onto a scratch copy of the user; absent keys stay unchanged. */
    private JsonObject partial(JsonObject me, JsonObject body, Set<String> keys) {
        JsonObject next = me.deepCopy();
        for (String k : keys) {
            JsonElement def = ACCOUNT.containsKey(k) ? ACCOUNT.get(k) : USER_EXTRA.get(k);
            copyTyped(body, k, def, next, k);
        }
        return next;
    }

    private static void commit(JsonObject me, JsonObject next) {
        for (Map.Entry<String, JsonElement> e : next.entrySet()) me.add(e.getKey(), e.getValue());
        me.addProperty("updated", now());
    }

    JsonElement setAccount(Req r) {
        JsonObject b = r.obj();
        JsonObject next = partial(r.me, b, ACCOUNT_KEYS);
        if (has(b, "age") && (num(next, "age") < 0 || num(next, "age") > 120)) {
            return msg(400, "age must be between 0 and 120");
        }
        if (has(b, "email")) {
            String email = text(b, "email").trim();
            JsonObject other = findUser(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return msg(400, "Enter a valid email address");
            if (other != null && other != r.me) return msg(409, "This email is used by another account");
            next.addProperty("email", email);
        }
        if (has(b, "access_key")) return msg(403, "This access code is not valid");
        String group = has(b, "group_code") ? text(b, "group_code").trim() : text(r.me, "group_code");
        if (has(b, "group_logo") && group.isEmpty()) {
            return msg(400, "Enter an access code before setting a group logo");
        }
        commit(r.me, next);
        if (has(b, "group_code")) joinGroup(r.me, group);
        if (has(b, "group_logo")) t("groups").get(group).addProperty("group_logo", text(b, "group_logo"));
        return msg(200, "Account updated");
    }

    void joinGroup(JsonObject u, String code) {
        u.addProperty("group_code", code);
        if (!code.isEmpty() && !t("groups").containsKey(code)) {
            insert("groups", "group_code", obj("group_code", code, "group_logo", "", "created", now()));
        }
    }

    JsonElement setStudent(Req r) {
        JsonObject b = r.obj().deepCopy();
        if (has(b, "hide_profile_from_cotraveller") && !has(b, "hide_profile_from_cotraveler")) {
            b.add("hide_profile_from_cotraveler", b.get("hide_profile_from_cotraveller"));
        }
        JsonObject next = partial(r.me, b, STUDENT_KEYS);
        if (has(b, "services")) {
            for (JsonElement e : next.getAsJsonArray("services")) {
                if (!e.isJsonPrimitive() || serviceRow(e.getAsString()) == null) {
                    return msg(400, "Unknown service id: " + e);
                }
            }
        }
        commit(r.me, next);
        if (has(b, "bookmarked_buddies")) {
            String id = text(r.me, "user_id");
            removeWhere("profile_bookmarks", x -> text(x, "owner_id").equals(id)
                && !isStudent(userById(text(x, "target_id"))));
            for (String target : strings(arr(b, "bookmarked_buddies"))) {
                JsonObject tu = userById(target);
                if (tu != null && tu != r.me) {
                    insert("profile_bookmarks", "_id", obj("owner_id", id, "target_id", target, "created", now()));
                }
            }
        }
        r.me.addProperty("info_exists", true);
        return msg(200, "Student information saved");
    }

    JsonElement setMentor(Req r) {
        if (!isProvider(r.me) && !role(r.me).equals("admin")) {
            return msg(403, "Only mentors and local mentors have mentor information");
        }
        JsonObject b = r.obj();
        JsonObject next = partial(r.me, b, MENTOR_KEYS);
        for (String id : text(next, "service_offered").split(",")) {
            if (!id.trim().isEmpty() && serviceRow(id.trim()) == null) {
                return msg(400, "Unknown service id: " + id.trim());
            }
        }
        commit(r.me, next);
        JsonObject first = serviceRow(text(r.me, "service_offered").split(",")[0]);
        if (first != null) r.me.addProperty("service_type", text(first, "service_type"));
        if (!flag(r.me, "info_exists")) {
            // providers are approved when they first complete their mentor information
            r.me.addProperty("is_verified", true);
        }
        r.me.addProperty("info_exists", true);
        return msg(200, "Mentor information saved");
    }

    JsonElement hideProfile(Req r) {
        JsonObject b = r.obj();
        String co = has(b, "hide_profile_from_cotraveller") ? "hide_profile_from_cotraveller"
            : "hide_profile_from_cotraveler";
        Boolean fromCo = bool(b, co);
        Boolean fromMentor = bool(b, "hide_profile_from_mentor");
        if (fromCo == null && fromMentor == null) return msg(400, "Nothing to change");
        if (fromCo != null) r.me.addProperty("hide_profile_from_cotraveler", fromCo);
        if (fromMentor != null) r.me.addProperty("hide_profile_from_mentor", fromMentor);
        touch(r.me);
        return msg(200, "Profile visibility updated");
    }

    JsonElement notificationToggle(Req r) {
        Boolean on = bool(r.obj(), "notification");
        if (on == null) return msg(400, "notification is required");
        r.me.addProperty("notification", on);
        touch(r.me);
        return msg(200, on ? "Notifications turned on" : "Notifications turned off");
    }

    JsonElement otherUser(Req r) {
        JsonObject u = userById(r.p.get("user_id"));
        if (u == null) return env(404, "data", project(new JsonObject(), ACCOUNT));
        return env(200, "data", account(u, r.me));
    }

    JsonElement groupLogo(Req r) {
        String code = r.p.get("group_code");
        JsonObject g = t("groups").get(code);
        JsonObject o = env(g == null ? 404 : 200, "message", obj("group_code", code,
            "group_logo", g == null ? "" : text(g, "group_logo")));
        return o;
    }

    JsonElement location(Req r) {
        JsonObject b = r.obj();
        Double lat = dbl(b, "lat");
        Double lon = dbl(b, "long");
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return env(400, "message", obj("location_country", "", "location_state", "", "location_city", ""));
        }
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement ce : countries) {
            JsonObject c = ce.getAsJsonObject();
            for (JsonElement pe : c.getAsJsonArray("provinces")) {
                for (JsonElement ci : pe.getAsJsonObject().getAsJsonArray("cities")) {
                    JsonObject city = ci.getAsJsonObject();
                    double km = distanceKm(lat, lon, city.get("lat").getAsDouble(), city.get("lon").getAsDouble());
                    if (km < bestKm) {
                        bestKm = km;
                        best = obj("location_country", text(c, "name"),
                            "location_state", text(pe.getAsJsonObject(), "province"), "location_city", text(city, "city"));
                    }
                }
            }
        }
        if (bestKm > 100) { // no known city near: nothing found, nothing stored
            return env(404, "message", obj("location_country", "", "location_state", "", "location_city", ""));
        }
        for (Map.Entry<String, JsonElement> e : best.entrySet()) r.me.add(e.getKey(), e.getValue());
        touch(r.me);
        return env(200, "message", best);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    JsonElement rateUser(Req r) {
        JsonObject b = r.obj();
        JsonObject target = userById(text(b, "user_id"));
        Double rating = dbl(b, "rating");
        if (target == null) return msg(404, "User not found");
        if (target == r.me) return msg(400, "You cannot rate yourself");
        if (rating == null || rating < 1 || rating > 5) return msg(400, "rating must be between 1 and 5");
        String rater = text(r.me, "user_id");
        String ratee = text(target, "user_id");
        removeWhere("ratings", x -> text(x, "rater_id").equals(rater) && text(x, "ratee_id").equals(ratee));
        insert("ratings", "_id", obj("rater_id", rater, "ratee_id", ratee, "rating", rating, "created", now()));
        return msg(200, "Thanks, your rating was saved");
    }

    /** Set by StubServer: stores bytes in the object store and returns their URL. */
    interface Uploads {
        String put(String bucket, String key, byte[] data, String contentType, String base);
    }

    Uploads uploads;

    JsonElement profilePicture(Req r) {
        ObjectStore.Part part = ObjectStore.firstFilePart(r.contentType, r.raw);
        if (part == null || part.data.length == 0) return msg(400, "Send the image as a multipart file part");
        String ext = part.contentType.contains("png") ? ".png" : ".jpg";
        String url = uploads.put("profile-pictures", text(r.me, "user_id") + "-" + now() + ext, part.data,
            part.contentType, r.base);
        r.me.addProperty("image", url);
        touch(r.me);
        return msg(200, url);
    }

    JsonElement subscribe(Req r) {
        JsonObject b = r.obj();
        Long period = lng(b, "subscription_period");
        Double amount = dbl(b, "subscription_amount");
        boolean free = flag(b, "free_subscription_used");
        if (period == null || period < 1 || period > 36) {
            return msg(400, "subscription_period must be between 1 and 36 months");
        }
        if (amount != null && amount < 0) return msg(400, "subscription_amount cannot be negative");
        if (free && flag(r.me, "free_subscription_used")) return msg(409, "The free month was already claimed");
        // the free offers: home's month (before has_used_100kOffer), and the coin screen's, claimed once each:
        // a month after has_used_100kOffer, a year after is_number_verified
        boolean homeMonth = amount != null && amount == 0 && period == 1 && !flag(r.me, "has_used_100kOffer");
        boolean offer = (amount == null || amount <= 0) && !flag(r.me, "offer_" + period + "_used")
            && (period == 1 && flag(r.me, "has_used_100kOffer") || period == 12 && flag(r.me, "is_number_verified"));
        if (!free && !offer && !homeMonth && (amount == null || amount <= 0)) {
            return msg(400, "subscription_amount is required for a paid subscription");
        }
        long start = Math.max(now(), num(r.me, "subscription_end_date"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(start);
        cal.add(Calendar.MONTH, period.intValue());
        r.me.addProperty("subscription_end_date", cal.getTimeInMillis());
        r.me.addProperty("subscription_period", period);
        if (free) r.me.addProperty("free_subscription_used", true);
        else if (offer) r.me.addProperty("offer_" + period + "_used", true);
        touch(r.me);
        insert("subscriptions", "_id", obj("user_id", text(r.me, "user_id"), "subscription_period", period,
            "subscription_amount", amount == null ? 0.0 : amount, "subscription_currency",
            text(b, "subscription_currency"), "device_type", text(b, "device_type"), "free", free,
            "created", now(), "end_date", cal.getTimeInMillis()));
        return msg(200, "Membership active until " + new java.util.Date(cal.getTimeInMillis()));
    }

    static final String[] FOLLOW_FLAGS = {"fb_follow", "insta_follow", "linkedin_follow", "youtube_follow"};

    JsonElement coins(Req r) {
        JsonObject m = obj("user_id", text(r.me, "user_id"), "coins", num(r.me, "coins"));
        for (String f : FOLLOW_FLAGS) m.addProperty(f, flag(r.me, f));
        return env(200, "message", m);
    }

    JsonElement updateCoins(Req r) {
        JsonObject b = r.obj();
        Long add = lng(b, "add");
        Long rem = lng(b, "remove");
        if ((add != null && add < 0) || (rem != null && rem < 0)) return msg(400, "add and remove cannot be negative");
        List<String> newlySet = new ArrayList<>();
        for (String f : FOLLOW_FLAGS) {
            Boolean v = bool(b, f);
            if (v != null && v && flag(r.me, f) && add != null && add > 0) {
                return msg(409, "Coins for " + f.replace("_follow", "") + " were already claimed");
            }
            if (v != null) newlySet.add(f);
        }
        long balance = num(r.me, "coins") + (add == null ? 0 : add) - (rem == null ? 0 : rem);
        if (balance < 0) return msg(400, "Not enough coins: you have " + num(r.me, "coins"));
        for (String f : newlySet) r.me.addProperty(f, bool(b, f));
        r.me.addProperty("coins", balance);
        touch(r.me);
        return msg(200, "Coin balance is now " + balance);
    }

    // ------------------------------------------------------------------ reference data

    JsonObject country(String name) {
        if (name == null) return null;
        String n = name.replace('_', ' ').trim();
        for (JsonElement e : countries) {
            if (text(e.getAsJsonObject(), "name").equalsIgnoreCase(n)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonArray labels(String[] values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(obj("label", v, "value", v, "checkStatus", false, "country_id", 0));
        return a;
    }

    /** DialogRespModel: every list present; a null values list answers code 400 with all lists empty. */
    static JsonObject dialog(String key, JsonArray values) {
        JsonObject data = new JsonObject();
        for (String k : new String[] {"languages", "countries", "fos", "interests", "universities"}) {
            data.add(k, k.equals(key) && values != null ? values : new JsonArray());
        }
        return env(values == null ? 400 : 200, "data", data);
    }

    JsonElement dropdownInfo(Req r) {
        JsonArray cs = new JsonArray();
        for (JsonElement ce : countries) {
            JsonObject c = ce.getAsJsonObject();
            if (!c.get("destination").getAsBoolean()) continue;
            JsonArray provinces = new JsonArray();
            for (JsonElement pe : c.getAsJsonArray("provinces")) {
                JsonArray cities = new JsonArray();
                for (JsonElement ci : pe.getAsJsonObject().getAsJsonArray("cities")) {
                    cities.add(text(ci.getAsJsonObject(), "city"));
                }
                provinces.add(obj("cities", cities, "province", text(pe.getAsJsonObject(), "province")));
            }
            cs.add(obj("country", text(c, "name"), "provinces", provinces));
        }
        String[] names = {"January", "February", "March", "April", "May", "June", "July", "August", "September",
            "October", "November", "December"};
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        JsonArray monthsByYear = new JsonArray();
        JsonArray years = new JsonArray();
        for (int y = year; y <= year + 2; y++) {
            years.add(obj("label", String.valueOf(y), "value", String.valueOf(y), "checkStatus", false));
            JsonArray ms = new JsonArray();
            for (int m = (y == year ? month : 0); m < 12; m++) {
                ms.add(obj("label", names[m], "value", names[m], "index", m + 1, "year", String.valueOf(y),
                    "checkStatus", false));
            }
            monthsByYear.add(ms);
        }
        JsonObject info = obj("countries", cs, "months", obj("years", monthsByYear), "years", years);
        return env(200, "data", obj("dropdowninfo", info));
    }

    JsonElement countryList(Req r) {
        String type = r.q("type");
        boolean destinations = type.equals("country");
        if (!destinations && !type.equals("nationality")) return dialog("countries", null);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : countries) {
            if (!destinations || e.getAsJsonObject().get("destination").getAsBoolean()) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparing(c -> text(c, "name")));
        JsonArray a = new JsonArray();
        for (JsonObject c : list) {
            a.add(obj("label", text(c, "name"), "value", text(c, "name"), "checkStatus", false,
                "country_id", c.get("country_id").getAsInt()));
        }
        return dialog("countries", a);
    }

    JsonObject serviceRow(String id) {
        for (String[] s : Seed.rows(Seed.SERVICES)) {
            if (s[0].equals(id.trim())) return serviceJson(s, null);
        }
        return null;
    }

    JsonObject serviceJson(String[] s, String base) {
        JsonArray ids = new JsonArray();
        if (s[4].isEmpty()) {
            for (JsonElement c : countries) {
                if (c.getAsJsonObject().get("destination").getAsBoolean()) {
                    ids.add(c.getAsJsonObject().get("country_id").getAsInt());
                }
            }
        } else {
            for (String id : s[4].split(",")) ids.add(Integer.parseInt(id.trim()));
        }
        return obj("country", ids, "offered_by", s[3], "service_id", Integer.parseInt(s[0]),
            "service_img_url", (base == null ? "" : base) + "assets/services/" + s[0] + ".png", "service_name", s[1],
            "service_type", s[2], "checkStatus", false);
    }

    JsonElement servicesByCountry(Req r) {
        int id;
        try {
            id = Integer.parseInt(r.p.get("country_id"));
        } catch (NumberFormatException e) {
            return env(400, "data", new JsonArray());
        }
        String by = r.q("offered_by");
        boolean known = false;
        for (JsonElement c : countries) {
            known |= c.getAsJsonObject().get("destination").getAsBoolean()
                && c.getAsJsonObject().get("country_id").getAsInt() == id;
        }
        if (!known) return env(404, "data", new JsonArray());
        JsonArray out = new JsonArray();
        for (String[] s : Seed.rows(Seed.SERVICES)) {
            JsonObject svc = serviceJson(s, null);
            boolean inCountry = svc.getAsJsonArray("country").contains(new JsonPrimitive(id));
            if (inCountry && (by.isEmpty() || s[3].equals(by) || s[3].equals("both"))) out.add(svc);
        }
        return env(200, "data", out);
    }

    JsonElement servicesByRole(Req r) {
        String role = r.p.get("usertype");
        if (!PROVIDER_ROLES.contains(role)) return env(400, "data", new JsonArray());
        JsonArray out = new JsonArray();
        for (String[] s : Seed.rows(Seed.SERVICES)) {
            if (s[3].equals(role) || s[3].equals("both")) out.add(serviceJson(s, null));
        }
        return env(200, "data", out);
    }

    JsonElement serviceLinks(Req r) {
        String type = r.p.get("service_type");
        JsonObject c = country(r.p.get("country_name"));
        JsonArray sites = new JsonArray();
        for (String[] s : Seed.rows(Seed.SERVICE_LINKS)) {
            if (c != null && s[0].equalsIgnoreCase(type) && s[1].equalsIgnoreCase(text(c, "name"))) {
                sites.add(obj("company_name", s[2], "website", s[3]));
            }
        }
        return env(sites.size() == 0 ? 404 : 200, "message", obj("websites", sites));
    }

    JsonObject university(String[] u, String base, int index) {
        String slug = u[1].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        JsonObject c = null;
        for (JsonElement e : countries) {
            if (e.getAsJsonObject().get("country_id").getAsString().equals(u[0])) c = e.getAsJsonObject();
        }
        return obj("university", u[1], "city", u[2], "country", text(c, "name"), "university_type", u[3],
            "scholarship", u[4], "gre", u[5], "gmat", u[6], "ielts", u[7], "toefl", u[8], "pte", u[9],
            "courses", array(Arrays.asList(u[10].split(";"))), "logo", base + "assets/universities/" + index + ".png",
            "website", "https://" + slug + ".example/");
    }

    JsonElement universities(Req r) {
        Set<String> wanted = new HashSet<>();
        for (String name : r.q("country").split(",")) {
            JsonObject c = country(name);
            if (c != null) wanted.add(text(c, "name"));
        }
        JsonArray out = new JsonArray();
        List<String[]> rows = Seed.rows(Seed.UNIVERSITIES);
        for (int i = 0; i < rows.size(); i++) {
            JsonObject u = university(rows.get(i), r.base, i + 1);
            if (wanted.contains(text(u, "country"))) {
                out.add(obj("name", text(u, "university"), "location", text(u, "city") + ", " + text(u, "country"),
                    "link", text(u, "website"), "checkStatus", false));
            }
        }
        return wanted.isEmpty() ? dialog("universities", null) : dialog("universities", out);
    }

    JsonElement colleges(Req r) {
        JsonObject b = r.obj();
        JsonArray out = new JsonArray();
        List<String[]> rows = Seed.rows(Seed.UNIVERSITIES);
        for (int i = 0; i < rows.size(); i++) {
            JsonObject u = university(rows.get(i), r.base, i + 1);
            boolean ok = anyOf(text(b, "university_type"), text(u, "university_type"))
                && anyOf(text(b, "scholarship"), text(u, "scholarship"));
            for (String k : new String[] {"gre", "gmat", "ielts", "toefl", "pte"}) ok &= anyOf(text(b, k), text(u, k));
            String course = text(b, "course").trim();
            if (ok && !course.isEmpty()) {
                boolean hit = false;
                for (String c : course.split(",")) {
                    // the app sends a course's code, the part in brackets: "MBA" for "... (MBA)"
                    hit |= containsIgnoreCase(u.getAsJsonArray("courses"), c) || u.getAsJsonArray("courses").toString()
                        .toUpperCase(Locale.ROOT).contains("(" + c.trim().toUpperCase(Locale.ROOT) + ")");
                }
                ok = hit;
            }
            if (ok) out.add(u);
        }
        return env(200, "message", out);
    }

    /** True when filter is empty or one of its comma-separated values equals value (ignoring case). */
    static boolean anyOf(String filter, String value) {
        if (filter == null || filter.trim().isEmpty()) return true;
        for (String f : filter.split(",")) {
            if (f.trim().equalsIgnoreCase(value == null ? "" : value.trim())) return true;
        }
        return false;
    }

    JsonElement exams(Req r) {
        JsonObject m = new JsonObject();
        for (String[] e : Seed.rows(Seed.EXAMS)) {
            if (!m.has(e[0])) m.add(e[0], new JsonArray());
            m.getAsJsonArray(e[0]).add(obj("Idea", e[1], "Link", e[2], "Permission", e[3]));
        }
        return env(200, "message", m);
    }

    JsonElement currencies(Req r) {
        JsonArray a = new JsonArray();
        for (String[] c : Seed.rows(Seed.CURRENCIES)) a.add(obj("country", c[0], "currency", c[1]));
        return env(200, "message", a);
    }

    JsonElement keys(Req r) {
        if (r.me == null) return env(401, "message", new JsonArray());
        JsonArray a = new JsonArray();
        String[][] kv = {
            {"AWS_S3_ACCESS_KEY_ID", "STUBACCESSKEYID"},
            {"AWS_S3_ACCESS_KEY_SECRET", "stub-secret-access-key"},
            {"SUBSCRIPTION_CLAIM_AVAILABLE", flag(r.me, "free_subscription_used") ? "N" : "Y"},
            {"ENABLE_ADS", "Y"},
            {"FACEBOOK_URL", "https://social.example/facebook"},
            {"INSTAGRAM_URL", "https://social.example/instagram"},
            {"LINKEDIN_URL", "https://social.example/linkedin"},
            {"IS_OFFERS_AVAILABLE", flag(r.me, "has_used_100kOffer") ? "N" : "Y"},
        };
        for (String[] k : kv) a.add(obj("key_name", k[0], "key_value", k[1]));
        return env(200, "message", a);
    }

    JsonElement ads(Req r) {
        if (r.me == null) return env(401, "message", new JsonArray());
        JsonArray a = new JsonArray();
        List<String[]> rows = Seed.rows(Seed.ADS);
        for (int i = 0; i < rows.size(); i++) {
            String[] ad = rows.get(i);
            a.add(obj("type", ad[0], "place", ad[1], "url", ad[2], "title", ad[3], "description", ad[4],
                "created", seededAt, "add_id", "ad" + (i + 1),
                "images", array(Collections.singletonList(r.base + "assets/ads/" + (i + 1) + ".png"))));
        }
        return env(200, "message", a);
    }

    JsonElement sampleUsers(Req r) {
        JsonArray students = new JsonArray();
        JsonArray buddies = new JsonArray();
        JsonArray experts = new JsonArray();
        for (JsonObject u : t("users").values()) {
            if (!listable(u, r.me)) continue;
            JsonArray target = isStudent(u) ? students : role(u).equals("senior_buddy") ? buddies
                : role(u).equals("mentor") ? experts : null;
            if (target != null && target.size() < 10) target.add(details(u, r.me));
        }
        return env(200, "data", obj("fellow_aspirants", students, "local_mentors", buddies,
            "service_experts", experts));
    }

    JsonElement feedback(Req r) {
        JsonObject b = r.obj();
        JsonObject row = obj("email", text(b, "email").trim(), "msg", text(b, "msg").trim(), "name",
            text(b, "name").trim(), "version", text(b, "version"), "os", text(b, "os"));
        if (text(row, "msg").isEmpty()) return env(400, "data", row);
        JsonObject stored = row.deepCopy();
        stored.addProperty("created", now());
        stored.addProperty("user_id", r.me == null ? "" : text(r.me, "user_id"));
        insert("feedback", "_id", stored);
        return env(200, "data", row);
    }

    // ------------------------------------------------------------------ people

    /** Whether u may appear in viewer's people lists. */
    boolean listable(JsonObject u, JsonObject viewer) {
        if (u == viewer || isProtected(u) && text(u, "email").equalsIgnoreCase(GUEST_EMAIL)) return false;
        if (!flag(u, "info_exists") || !flag(u, "is_active") || !flag(u, "visible")
            || isProvider(u) && !flag(u, "is_verified")) {
            return false;
        }
        if (viewer != null && isStudent(viewer) && flag(u, "hide_profile_from_cotraveler")) return false;
        return viewer == null || !isProvider(viewer) || !flag(u, "hide_profile_from_mentor");
    }

    /** Filters shared by the people lists. */
    static boolean personFilters(JsonObject u, JsonObject f) {
        if (!anyOf(text(f, "sex"), text(u, "sex")) || !anyOf(text(f, "origin"), text(u, "origin"))
            || !ageMatches(text(f, "age"), (int) num(u, "age"))) {
            return false;
        }
        String langs = text(f, "languages").trim();
        if (!langs.isEmpty()) {
            boolean hit = false;
            for (String l : langs.split(",")) hit |= containsIgnoreCase(list(u, "languages"), l);
            if (!hit) return false;
        }
        for (String k : new String[] {"first_name", "last_name"}) {
            String v = text(f, k).trim().toLowerCase(Locale.ROOT);
            if (!v.isEmpty() && !text(u, k).toLowerCase(Locale.ROOT).contains(v)) return false;
        }
        String group = text(f, "group_code").trim();
        return group.isEmpty() || group.equals(text(u, "group_code"));
    }

    /** "", "25", "20-30" or a comma list of those. */
    static boolean ageMatches(String filter, int age) {
        if (filter == null || filter.trim().isEmpty()) return true;
        for (String part : filter.split(",")) {
            String[] lr = part.trim().split("\\s*-\\s*");
            try {
                int lo = Integer.parseInt(lr[0].replaceAll("\\D", ""));
                int hi = lr.length > 1 ? Integer.parseInt(lr[1].replaceAll("\\D", "")) : lo;
                if (age >= lo && age <= hi) return true;
            } catch (NumberFormatException ignored) {
                // not a number: no match
            }
        }
        return false;
    }

    static JsonArray page(List<JsonObject> items, long offset, long count) {
        JsonArray out = new JsonArray();
        if (count <= 0) count = 10;
        for (long i = Math.max(0, offset); i < items.size() && i < offset + count; i++) out.add(items.get((int) i));
        return out;
    }

    static List<JsonObject> newestFirst(List<JsonObject> users) {
        users.sort((a, b) -> Long.compare(num(b, "updated"), num(a, "updated")));
        return users;
    }

    JsonElement matchingMentors(Req r) {
        JsonObject f = r.obj();
        String type = text(f, "buddy_type").trim();
        if (!type.isEmpty() && !PROVIDER_ROLES.contains(type)) return env(400, "message", new JsonArray());
        String countryName = has(f, "arrival_country") ? text(f, "arrival_country") : text(r.me, "arrival_country");
        String province = text(f, "arrival_province").trim();
        String city = text(f, "arrival_city").trim();
        String service = text(f, "service_offered").trim();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : t("users").values()) {
            if (!isProvider(u) || (!type.isEmpty() && !role(u).equals(type)) || !listable(u, r.me)
                || !personFilters(u, f)) {
                continue;
            }
            if (!countryName.trim().isEmpty() && !text(u, "service_at_country").equalsIgnoreCase(countryName.trim())
                && !containsIgnoreCase(list(u, "service_at_countries"), countryName)) {
                continue;
            }
            if (!province.isEmpty() && !text(u, "service_at_province").isEmpty()
                && !text(u, "service_at_province").equalsIgnoreCase(province)) {
                continue;
            }
            if (!city.isEmpty() && !text(u, "service_at_city").isEmpty()
                && !text(u, "service_at_city").equalsIgnoreCase(city)) {
                continue;
            }
            if (!service.isEmpty() && !Arrays.asList(text(u, "service_offered").replace(" ", "").split(","))
                .contains(service)) {
                continue;
            }
            found.add(u);
        }
        return env(200, "message", usersPage(found, num(f, "offset"), num(f, "count"), r.me));
    }

    JsonElement interestedStudents(Req r) {
        JsonObject f = r.obj();
        Set<String> countriesServed = new HashSet<>();
        for (String c : strings(has(f, "service_at_countries") ? arr(f, "service_at_countries")
            : list(r.me, "service_at_countries"))) {
            if (!c.trim().isEmpty()) countriesServed.add(c.trim().toLowerCase(Locale.ROOT));
        }
        String main = has(f, "service_at_country") ? text(f, "service_at_country") : text(r.me, "service_at_country");
        if (!main.trim().isEmpty()) countriesServed.add(main.trim().toLowerCase(Locale.ROOT));
        String province = has(f, "service_at_province") ? text(f, "service_at_province")
            : text(r.me, "service_at_province");
        String city = has(f, "service_at_city") ? text(f, "service_at_city") : text(r.me, "service_at_city");
        String offered = has(f, "service_offered") ? text(f, "service_offered") : text(r.me, "service_offered");
        Set<String> services = new HashSet<>();
        for (String s : offered.split(",")) {
            if (!s.trim().isEmpty()) services.add(s.trim());
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : t("users").values()) {
            if (!isStudent(u) || !listable(u, r.me) || !personFilters(u, f)) continue;
            if (!countriesServed.isEmpty()
                && !countriesServed.contains(text(u, "arrival_country").trim().toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (!province.trim().isEmpty() && !text(u, "arrival_province").isEmpty()
                && !text(u, "arrival_province").equalsIgnoreCase(province.trim())) {
                continue;
            }
            if (!city.trim().isEmpty() && !text(u, "arrival_city").isEmpty()
                && !text(u, "arrival_city").equalsIgnoreCase(city.trim())) {
                continue;
            }
            if (!services.isEmpty()) {
                boolean hit = false;
                for (String s : strings(list(u, "services"))) hit |= services.contains(s.replaceAll("\\.0$", ""));
                if (!hit) continue;
            }
            found.add(u);
        }
        return env(200, "message", usersPage(found, num(f, "offset"), num(f, "count"), r.me));
    }

    JsonElement fellowStudents(Req r) {
        JsonObject f = new JsonObject();
        for (Map.Entry<String, String> e : r.q.entrySet()) f.addProperty(e.getKey(), e.getValue());
        String myCountry = text(r.me, "arrival_country").trim();
        String province = r.q("arrival_province");
        if (province.isEmpty() && r.q("is_province").equals("true")) province = text(r.me, "arrival_province");
        String roleFilter = r.q("role_type");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : t("users").values()) {
            if (!isStudent(u) || !listable(u, r.me) || !personFilters(u, f)) continue;
            if (!myCountry.isEmpty() && !text(u, "arrival_country").equalsIgnoreCase(myCountry)) continue;
            boolean ok = anyOf(roleFilter, role(u)) && anyOf(province, text(u, "arrival_province"))
                && anyOf(r.q("arrival_city"), text(u, "arrival_city"))
                && anyOf(r.q("visa_status"), text(u, "visa_status"))
                && anyOf(r.q("travelling_month"), text(u, "travelling_month"))
                && anyOf(r.q("travelling_year"), text(u, "travelling_year"));
            String uni = r.q("university").toLowerCase(Locale.ROOT);
            if (ok && (uni.isEmpty() || text(u, "university").toLowerCase(Locale.ROOT).contains(uni))) found.add(u);
        }
        long offset;
        long count;
        try {
            offset = r.q("offset").isEmpty() ? 0 : Long.parseLong(r.q("offset"));
            count = r.q("count").isEmpty() ? 10 : Long.parseLong(r.q("count"));
        } catch (NumberFormatException e) {
            return env(400, "message", obj("count", 0, "aspirants", new JsonArray()));
        }
        return env(200, "message", obj("count", found.size(), "aspirants", usersPage(found, offset, count, r.me)));
    }

    /** One page of the found users, newest first, each as the viewer sees it. */
    JsonArray usersPage(List<JsonObject> found, long offset, long count, JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonElement u : page(newestFirst(found), offset, count)) out.add(details(u.getAsJsonObject(), me));
        return out;
    }

    JsonElement bookmarkProfile(Req r, boolean add) {
        JsonObject b = r.obj();
        JsonObject target = userById(text(b, "user_id"));
        if (target == null) return msg(404, "User not found");
        if (target == r.me) return msg(400, "You cannot bookmark your own profile");
        String me = text(r.me, "user_id");
        String tid = text(target, "user_id");
        boolean had = hasProfileBookmark(r.me, target);
        if (add && !had) {
            insert("profile_bookmarks", "_id", obj("owner_id", me, "target_id", tid,
                "role", has(b, "role") ? text(b, "role") : text(b, "role_type"), "created", now()));
            notify(target, r.me, "New follower", fullName(r.me) + " bookmarked your profile", null, "liked_by");
        } else if (!add) {
            removeWhere("profile_bookmarks", x -> text(x, "owner_id").equals(me) && text(x, "target_id").equals(tid));
        }
        return msg(200, add ? (had ? "Already bookmarked" : "Profile bookmarked")
            : (had ? "Bookmark removed" : "Profile was not bookmarked"));
    }

    JsonElement bookmarkedProfiles(Req r) {
        String me = text(r.me, "user_id");
        JsonArray students = new JsonArray();
        JsonArray buddies = new JsonArray();
        JsonArray experts = new JsonArray();
        JsonArray followerStudents = new JsonArray();
        JsonArray followerMentors = new JsonArray();
        for (JsonObject b : t("profile_bookmarks").values()) {
            if (text(b, "owner_id").equals(me)) {
                JsonObject u = userById(text(b, "target_id"));
                if (u != null) {
                    JsonArray target = isStudent(u) ? students : role(u).equals("senior_buddy") ? buddies
                        : role(u).equals("mentor") ? experts : null;
                    if (target != null) target.add(details(u, r.me));
                }
            } else if (text(b, "target_id").equals(me)) {
                JsonObject u = userById(text(b, "owner_id"));
                if (u != null && (isStudent(u) || isProvider(u))) {
                    (isStudent(u) ? followerStudents : followerMentors).add(details(u, r.me));
                }
            }
        }
        return env(200, "data", obj("students", students, "local_mentors", buddies, "service_experts", experts,
            "follower_students", followerStudents, "follower_mentors", followerMentors));
    }

    JsonElement reportUser(Req r) {
        JsonObject b = r.obj();
        JsonObject echo = obj("username", text(b, "username"), "name", text(b, "name"));
        JsonObject u = findUser(text(b, "username"));
        if (u == null || u == r.me) return env(u == null ? 404 : 400, "data", echo);
        insert("reports", "_id", obj("reporter_id", text(r.me, "user_id"), "target_type", "user",
            "target_id", text(u, "user_id"), "reason", text(b, "reason"), "created", now()));
        return env(200, "data", echo);
    }

    // ------------------------------------------------------------------ posts

    static boolean isKind(String topic) {
        return Arrays.asList(Seed.POST_KINDS).contains(topic);
    }

    static String topicName(String topic) {
        for (String[] t : Seed.rows(Seed.TOPICS)) {
            if (t[0].equals(topic)) return t[1];
        }
        return isKind(topic) ? Character.toUpperCase(topic.charAt(0)) + topic.substring(1) : "";
    }

    static boolean isForumTopic(String topic) {
        return !topicName(topic).isEmpty() && !isKind(topic) && !topic.equals(Seed.TOPIC_ALL)
            && !topic.equals(Seed.TOPIC_SAVED) && !topic.equals(Seed.TOPIC_MINE);
    }

    JsonElement topics(Req r) {
        JsonArray a = new JsonArray();
        for (String[] t : Seed.rows(Seed.TOPICS)) a.add(obj("topic", t[0], "topic_name", t[1]));
        return env(200, "message", a);
    }

    JsonElement postQuestion(Req r) {
        JsonObject b = r.obj();
        String question = text(b, "question").trim();
        String topic = text(b, "topic").trim();
        if (question.isEmpty()) return msg(400, "Write something before posting");
        if (!isKind(topic) && !isForumTopic(topic)) return msg(400, "Choose a topic");
        String blog = text(b, "blog_url").trim();
        if ((topic.equals("news") || topic.equals("video") || topic.equals("quiz")) && blog.isEmpty()) {
            return msg(400, "A link is required for " + topic + " posts");
        }
        Long start = lng(b, "event_start_time");
        Long end = lng(b, "event_end_time");
        if (topic.equals("event")) {
            // the app sends the end as a day (picked at the time of picking): it may be the start's day
            if (start == null || start <= 0 || end == null || day(end) < day(start)) {
                return msg(400, "An event needs a start time and an end day on or after it");
            }
        }
        if (topic.equals("feed") && !(isProvider(r.me) && num(r.me, "subscription_end_date") > now())) {
            return msg(403, "Only premium mentors can post feeds");
        }
        long t = now();
        JsonObject p = obj("user_id", text(r.me, "user_id"), "topic", topic, "question", question,
            "creation_time", t, "activity_time", t, "event_start_time", start == null ? 0L : start,
            "event_end_time", end == null ? 0L : end, "event_image", text(b, "event_image"),
            "event_countries", has(b, "event_countries") ? arr(b, "event_countries").deepCopy() : new JsonArray(),
            "blog_url", blog, "paid_event", flag(b, "paid_event"), "liked_by", new JsonArray(),
            "bookmarked_by", new JsonArray(), "group_code", text(r.me, "group_code"));
        insert("posts", "question_id", p);
        return msg(200, "Posted");
    }

    JsonObject commentView(JsonObject c) {
        JsonObject a = userById(text(c, "user_id"));
        return obj("question_id", text(c, "question_id"), "user_id", text(c, "user_id"), "comment", text(c, "comment"),
            "likes", list(c, "liked_by").size(), "activity_time", num(c, "activity_time"),
            "creation_time", num(c, "creation_time"), "comment_id", text(c, "comment_id"),
            "first_name", text(a, "first_name"), "last_name", text(a, "last_name"), "image", text(a, "image"),
            "role_type", text(a, "role_type"), "liked_by", list(c, "liked_by").deepCopy());
    }

    JsonObject postView(JsonObject p, JsonObject viewer) {
        JsonObject a = userById(text(p, "user_id"));
        String id = text(p, "question_id");
        List<JsonObject> cs = rows("comments", c -> text(c, "question_id").equals(id));
        cs.sort(Comparator.comparingLong(c -> num(c, "creation_time")));
        JsonArray comments = new JsonArray();
        for (JsonObject c : cs) comments.add(commentView(c));
        return obj("user_id", text(p, "user_id"), "topic", text(p, "topic"), "question", text(p, "question"),
            "likes", list(p, "liked_by").size(), "activity_time", num(p, "activity_time"),
            "creation_time", num(p, "creation_time"), "question_id", id, "first_name", text(a, "first_name"),
            "last_name", text(a, "last_name"), "image", text(a, "image"), "topic_name", topicName(text(p, "topic")),
            "role_type", text(a, "role_type"), "comments", comments, "liked_by", list(p, "liked_by").deepCopy(),
            "isBookmarked", viewer != null && contains(list(p, "bookmarked_by"), text(viewer, "user_id")),
            "event_start_time", num(p, "event_start_time"), "event_end_time", num(p, "event_end_time"),
            "event_image", text(p, "event_image"), "blog_url", text(p, "blog_url"),
            "paid_event", flag(p, "paid_event"), "event_countries", list(p, "event_countries").deepCopy());
    }

    JsonElement listQuestions(Req r) {
        long count;
        long offset;
        try {
            count = Long.parseLong(r.p.get("count"));
            offset = Long.parseLong(r.p.get("offset"));
        } catch (NumberFormatException e) {
            return env(400, "message", new JsonArray());
        }
        String topic = r.q("topic");
        String type = r.q("type");
        String group = r.q("group_code");
        String me = text(r.me, "user_id");
        Predicate<JsonObject> select;
        if (topic.isEmpty() || topic.equals(Seed.TOPIC_ALL)) {
            select = p -> !isKind(text(p, "topic"));
        } else if (topic.equals(Seed.TOPIC_SAVED)) {
            select = p -> contains(list(p, "bookmarked_by"), me);
        } else if (topic.equals(Seed.TOPIC_MINE)) {
            select = p -> text(p, "user_id").equals(me) && (type.isEmpty() || text(p, "topic").equals(type));
        } else if (topic.equals("event")) {
            String where = text(r.me, "arrival_country");
            select = p -> text(p, "topic").equals("event") && (list(p, "event_countries").size() == 0
                || where.isEmpty() || containsIgnoreCase(list(p, "event_countries"), where));
        } else if (isKind(topic) || isForumTopic(topic)) {
            select = p -> text(p, "topic").equals(topic);
        } else {
            return env(400, "message", new JsonArray());
        }
        List<JsonObject> found = rows("posts", p -> select.test(p)
            && (group.isEmpty() || group.equals(text(p, "group_code"))));
        found.sort((a, b) -> Long.compare(num(b, "activity_time"), num(a, "activity_time")));
        JsonArray out = new JsonArray();
        for (JsonElement p : page(found, offset, count)) out.add(postView(p.getAsJsonObject(), r.me));
        return env(200, "message", out);
    }

    JsonElement addComment(Req r) {
        JsonObject b = r.obj();
        JsonObject p = t("posts").get(text(b, "question_id"));
        String text = text(b, "comment").trim();
        JsonObject empty = commentView(obj("question_id", text(b, "question_id"), "comment", text));
        if (p == null) return env(404, "message", empty);
        if (text.isEmpty()) return env(400, "message", empty);
        long t = now();
        JsonObject c = insert("comments", "comment_id", obj("question_id", text(p, "question_id"),
            "user_id", text(r.me, "user_id"), "comment", text, "creation_time", t, "activity_time", t,
            "liked_by", new JsonArray()));
        p.addProperty("activity_time", t);
        JsonObject owner = userById(text(p, "user_id"));
        notify(owner, r.me, "New comment", fullName(r.me) + " commented on your post: " + excerpt(text),
            text(p, "question_id"), "commented_by");
        return env(200, "message", commentView(c));
    }

    static String excerpt(String s) {
        return s.length() <= 60 ? s : s.substring(0, 57) + "...";
    }

    /** Adds a notification for recipient about actor, unless they are the same person. */
    void notify(JsonObject recipient, JsonObject actor, String title, String body, String postId, String actorKey) {
        if (recipient == null || recipient == actor) return;
        JsonObject info = new JsonObject();
        if (postId != null) info.addProperty("post_id", postId);
        info.addProperty(actorKey, text(actor, "user_id"));
        insert("notifications", "_id", obj("user_id", text(recipient, "user_id"), "actor_id", text(actor, "user_id"),
            "created", now(), "read", false, "message_title", title, "message_body", body, "message_info", info));
    }

    JsonElement commentsOf(Req r) {
        String id = r.p.get("question_id");
        List<JsonObject> cs = rows("comments", c -> text(c, "question_id").equals(id));
        cs.sort(Comparator.comparingLong(c -> num(c, "creation_time")));
        JsonArray out = new JsonArray();
        for (JsonObject c : cs) out.add(commentView(c));
        return out;
    }

    static long day(long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    JsonElement postInfo(Req r) {
        JsonObject p = t("posts").get(r.p.get("post_id"));
        return p == null ? env(404, "message", JsonNull.INSTANCE) : env(200, "message", postView(p, r.me));
    }

    /** Likes or unlikes a post ("question", in posts) or a comment ("comment", in comments). */
    JsonElement like(Req r, String kind, boolean like) {
        boolean post = kind.equals("question");
        JsonObject o = t(post ? "posts" : "comments").get(text(r.obj(), kind + "_id"));
        String name = post ? "Post" : "Comment";
        if (o == null) return msg(404, name + " not found");
        String me = text(r.me, "user_id");
        JsonArray likes = list(o, "liked_by");
        if (like) {
            if (contains(likes, me)) return msg(200, "Already liked");
            likes.add(me);
            notify(userById(text(o, "user_id")), r.me, "New like", fullName(r.me) + " liked your " + (post ? "post" : "comment"),
                text(o, "question_id"), "liked_by");
            return msg(200, post ? "Liked" : "Comment liked");
        }
        return msg(200, remove(likes, me) ? "Like removed" : name + " was not liked");
    }

    JsonElement deleteQuestion(Req r) {
        String id = text(r.obj(), "question_id");
        JsonObject p = t("posts").get(id);
        if (p == null) return msg(404, "Post not found");
        if (!text(p, "user_id").equals(text(r.me, "user_id")) && !role(r.me).equals("admin")) {
            return msg(403, "You can only delete your own posts");
        }
        t("posts").remove(id);
        removeWhere("comments", c -> text(c, "question_id").equals(id));
        removeWhere("notifications", x -> id.equals(text(x.getAsJsonObject("message_info"), "post_id")));
        return msg(200, "Post deleted");
    }

    JsonElement deleteComment(Req r) {
        String id = text(r.obj(), "comment_id");
        JsonObject c = t("comments").get(id);
        if (c == null) return msg(404, "Comment not found");
        JsonObject p = t("posts").get(text(c, "question_id"));
        String me = text(r.me, "user_id");
        if (!text(c, "user_id").equals(me) && !(p != null && text(p, "user_id").equals(me))
            && !role(r.me).equals("admin")) {
            return msg(403, "You can only delete your own comments");
        }
        t("comments").remove(id);
        return msg(200, "Comment deleted");
    }

    JsonElement bookmarkQuestion(Req r, boolean add) {
        JsonObject p = t("posts").get(text(r.obj(), "question_id"));
        if (p == null) return msg(404, "Post not found");
        String me = text(r.me, "user_id");
        JsonArray by = list(p, "bookmarked_by");
        if (add) {
            boolean had = contains(by, me);
            addOnce(by, me);
            return msg(200, had ? "Already saved" : "Post saved");
        }
        return msg(200, remove(by, me) ? "Post removed from saved" : "Post was not saved");
    }

    JsonElement report(Req r, String type, String idKey, String table, String reason) {
        String id = text(r.obj(), idKey);
        if (!t(table).containsKey(id)) return msg(404, "Nothing to report: unknown " + idKey);
        String me = text(r.me, "user_id");
        if (!rows("reports", x -> text(x, "reporter_id").equals(me) && text(x, "target_type").equals(type)
            && text(x, "target_id").equals(id)).isEmpty()) {
            return msg(200, "You already reported this " + type);
        }
        insert("reports", "_id", obj("reporter_id", me, "target_type", type, "target_id", id, "reason", reason,
            "created", now()));
        return msg(200, "Report submitted");
    }

    // ------------------------------------------------------------------ stories

    JsonObject storyView(JsonObject s, JsonObject viewer) {
        return obj("image_url", text(s, "image_url"), "text", text(s, "text"), "_id", text(s, "_id"),
            "created", num(s, "created"), "updated", num(s, "updated"), "expiry_datetime", num(s, "expiry_datetime"),
            "story_read", viewer != null && (text(s, "user_id").equals(text(viewer, "user_id"))
                || contains(list(s, "read_by"), text(viewer, "user_id"))));
    }

    static JsonObject storyOwner(JsonObject u) {
        return obj("username", text(u, "username"), "first_name", text(u, "first_name"),
            "last_name", text(u, "last_name"), "image", text(u, "image"), "_id", text(u, "user_id"),
            "role_type", role(u));
    }

    /** Live stories grouped by owner, newest owner first. */
    JsonObject storyResults(Predicate<JsonObject> owners, JsonObject viewer) {
        Map<String, List<JsonObject>> byOwner = new LinkedHashMap<>();
        List<JsonObject> live = rows("stories", s -> num(s, "expiry_datetime") > now());
        live.sort(Comparator.comparingLong(s -> num(s, "created")));
        String me = viewer == null ? "" : text(viewer, "user_id");
        for (JsonObject s : live) {
            JsonObject u = userById(text(s, "user_id"));
            boolean reported = !rows("reports", x -> text(x, "reporter_id").equals(me)
                && text(x, "target_type").equals("story") && text(x, "target_id").equals(text(s, "_id"))).isEmpty();
            if (u != null && owners.test(u) && !reported) {
                byOwner.computeIfAbsent(text(u, "user_id"), k -> new ArrayList<>()).add(s);
            }
        }
        List<List<JsonObject>> groups = new ArrayList<>(byOwner.values());
        groups.sort((a, b) -> Long.compare(num(b.get(b.size() - 1), "created"), num(a.get(a.size() - 1), "created")));
        JsonArray results = new JsonArray();
        for (List<JsonObject> g : groups) {
            JsonArray stories = new JsonArray();
            for (JsonObject s : g) stories.add(storyView(s, viewer));
            results.add(obj("stories", stories, "user", storyOwner(userById(text(g.get(0), "user_id")))));
        }
        return obj("results", results, "count", results.size());
    }

    JsonElement stories(Req r) {
        String me = text(r.me, "user_id");
        String group = r.q("group_code");
        Set<String> unfollowed = new HashSet<>();
        for (JsonObject x : rows("unfollows", x -> text(x, "viewer_id").equals(me))) {
            unfollowed.add(text(x, "owner_id"));
        }
        return env(200, "data", storyResults(u -> !text(u, "user_id").equals(me)
            && !unfollowed.contains(text(u, "user_id")) && (group.isEmpty() || group.equals(text(u, "group_code"))),
            r.me));
    }

    JsonElement myStories(Req r) {
        String me = text(r.me, "user_id");
        return env(200, "data", storyResults(u -> text(u, "user_id").equals(me), r.me));
    }

    JsonElement addStories(Req r) {
        if (r.body == null || !r.body.isJsonArray() || r.body.getAsJsonArray().size() == 0) {
            return env(400, "data", new JsonArray());
        }
        for (JsonElement e : r.body.getAsJsonArray()) {
            if (!e.isJsonObject() || text(e.getAsJsonObject(), "image_url").trim().isEmpty()) {
                return env(400, "data", new JsonArray());
            }
        }
        JsonArray out = new JsonArray();
        long t = now();
        for (JsonElement e : r.body.getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject();
            JsonObject s = insert("stories", "_id", obj("user_id", text(r.me, "user_id"),
                "image_url", text(in, "image_url").trim(), "text", text(in, "text"), "created", t, "updated", t,
                "expiry_datetime", t + DAY, "read_by", new JsonArray()));
            out.add(storyView(s, r.me));
        }
        return env(200, "data", out);
    }

    JsonElement deleteStory(Req r) {
        JsonObject s = t("stories").get(r.p.get("story_id"));
        if (s == null) return msg(404, "Story not found");
        if (!text(s, "user_id").equals(text(r.me, "user_id"))) return msg(403, "You can only delete your own stories");
        t("stories").remove(text(s, "_id"));
        return msg(200, "Story deleted");
    }

    JsonElement follow(Req r, boolean follow) {
        String owner = text(r.obj(), "user_id");
        String me = text(r.me, "user_id");
        if (userById(owner) == null) return msg(404, "User not found");
        if (owner.equals(me)) return msg(400, "You cannot unfollow yourself");
        removeWhere("unfollows", x -> text(x, "viewer_id").equals(me) && text(x, "owner_id").equals(owner));
        if (!follow) insert("unfollows", "_id", obj("viewer_id", me, "owner_id", owner, "created", now()));
        return msg(200, follow ? "You will see their stories again" : "You will no longer see their stories");
    }

    JsonElement readStories(Req r) {
        JsonArray ids = arr(r.obj(), "story_ids");
        int n = 0;
        for (String id : strings(ids)) {
            JsonObject s = t("stories").get(id);
            if (s != null && !text(s, "user_id").equals(text(r.me, "user_id"))
                && !contains(list(s, "read_by"), text(r.me, "user_id"))) {
                list(s, "read_by").add(text(r.me, "user_id"));
                n++;
            }
        }
        return msg(ids == null ? 400 : 200, n + " stories marked as read");
    }

    JsonElement notifications(Req r) {
        String me = text(r.me, "user_id");
        List<JsonObject> mine = rows("notifications", x -> text(x, "user_id").equals(me));
        mine.sort((a, b) -> Long.compare(num(b, "created"), num(a, "created")));
        JsonArray out = new JsonArray();
        for (JsonObject x : mine) {
            out.add(obj("_id", text(x, "_id"), "user_id", me, "created", num(x, "created"), "read", flag(x, "read"),
                "message_title", text(x, "message_title"), "message_body", text(x, "message_body"),
                "message_info", x.get("message_info").deepCopy()));
        }
        return env(200, "message", out);
    }

    JsonElement removeNotifications(Req r) {
        List<String> ids = strings(arr(r.obj(), "notification_ids"));
        String me = text(r.me, "user_id");
        int before = t("notifications").size();
        removeWhere("notifications", x -> text(x, "user_id").equals(me) && ids.contains(text(x, "_id")));
        int removed = before - t("notifications").size();
        return msg(removed == 0 ? 404 : 200, removed == 0 ? "Notification not found" : "Notification removed");
    }

    // ------------------------------------------------------------------ accommodation

    static final Set<String> LISTING_KEYS = new LinkedHashSet<>(Arrays.asList("title", "rental_type", "property_type",
        "rent", "currency", "address", "zip", "nearby_colleges", "images", "move_in", "contract_type", "description",
        "utilities"));

    JsonElement saveListing(Req r, boolean update) {
        JsonObject b = r.obj();
        JsonObject row;
        if (update) {
            row = t("listings").get(text(b, "acco_id"));
            if (row == null) return msg(404, "Listing not found");
            if (!text(row, "user_id").equals(text(r.me, "user_id"))) {
                return msg(403, "You can only edit your own listings");
            }
            row = row.deepCopy();
        } else {
            row = obj("user_id", text(r.me, "user_id"), "creation_time", now(), "bookmarked_by", new JsonArray());
            for (String k : LISTING_KEYS) row.add(k, LISTING.get(k).deepCopy());
        }
        for (String k : LISTING_KEYS) copyTyped(b, k, LISTING.get(k), row, k);
        if (text(row, "title").trim().isEmpty()) return msg(400, "Title is required");
        if (row.get("rent").getAsDouble() < 0) return msg(400, "Rent cannot be negative");
        if (list(row, "nearby_colleges").size() > 3) return msg(400, "Choose at most 3 nearby colleges");
        String moveIn = text(row, "move_in");
        if (!moveIn.isEmpty()) {
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
                f.setLenient(false);
                f.parse(moveIn);
            } catch (java.text.ParseException e) {
                return msg(400, "move_in must be dd/MM/yyyy");
            }
        }
        row.addProperty("updated", now());
        if (update) {
            t("listings").put(text(row, "acco_id"), row);
            return msg(200, "Listing updated");
        }
        insert("listings", "acco_id", row);
        return msg(200, "Listing posted");
    }

    JsonElement deleteListing(Req r) {
        JsonObject row = t("listings").get(text(r.obj(), "acco_id"));
        if (row == null) return msg(404, "Listing not found");
        if (!text(row, "user_id").equals(text(r.me, "user_id")) && !role(r.me).equals("admin")) {
            return msg(403, "You can only delete your own listings");
        }
        t("listings").remove(text(row, "acco_id"));
        return msg(200, "Listing deleted");
    }

    JsonObject listingView(JsonObject l, JsonObject viewer) {
        JsonObject v = l.deepCopy();
        JsonObject owner = userById(text(l, "user_id"));
        v.addProperty("isBookmarked", contains(list(l, "bookmarked_by"), text(viewer, "user_id")));
        v.addProperty("first_name", text(owner, "first_name"));
        v.addProperty("last_name", text(owner, "last_name"));
        v.addProperty("image", text(owner, "image"));
        return project(v, LISTING);
    }

    JsonElement listListings(Req r) {
        long count;
        long offset;
        try {
            count = Long.parseLong(r.p.get("count"));
            offset = Long.parseLong(r.p.get("offset"));
        } catch (NumberFormatException e) {
            return env(400, "message", new JsonArray());
        }
        String me = text(r.me, "user_id");
        boolean self = r.q("user").equals("self");
        String college = r.q("college");
        List<JsonObject> found = rows("listings", l -> (!self || text(l, "user_id").equals(me))
            && (college.isEmpty() || containsIgnoreCase(list(l, "nearby_colleges"), college))
            && anyOf(r.q("rental_type"), text(l, "rental_type")) && anyOf(r.q("property_type"), text(l, "property_type"))
            && anyOf(r.q("currency"), text(l, "currency")) && anyOf(r.q("contract_type"), text(l, "contract_type")));
        found.sort((a, b) -> Long.compare(num(b, "creation_time"), num(a, "creation_time")));
        JsonArray out = new JsonArray();
        for (JsonElement l : page(found, offset, count)) out.add(listingView(l.getAsJsonObject(), r.me));
        return env(200, "message", out);
    }

    JsonElement bookmarkedListings(Req r) {
        String me = text(r.me, "user_id");
        List<JsonObject> found = rows("listings", l -> contains(list(l, "bookmarked_by"), me));
        found.sort((a, b) -> Long.compare(num(b, "creation_time"), num(a, "creation_time")));
        JsonArray out = new JsonArray();
        for (JsonObject l : found) out.add(listingView(l, r.me));
        return env(200, "message", out);
    }

    JsonElement bookmarkListing(Req r, boolean add) {
        JsonObject l = t("listings").get(text(r.obj(), "acco_id"));
        if (l == null) return msg(404, "Listing not found");
        String me = text(r.me, "user_id");
        if (add) {
            boolean had = contains(list(l, "bookmarked_by"), me);
            addOnce(list(l, "bookmarked_by"), me);
            return msg(200, had ? "Already saved" : "Listing saved");
        }
        return msg(200, remove(list(l, "bookmarked_by"), me) ? "Listing removed from saved" : "Listing was not saved");
    }

    // ------------------------------------------------------------------ seed accounts

    private void seedUsers() {
        JsonObject guest = newUser(GUEST_EMAIL, GUEST_EMAIL, "Guest", "User", "student", EMAIL_LOGIN);
        guest.addProperty("pw", hashPassword(GUEST_PASSWORD));
        guest.addProperty("email_verified", true);
        guest.addProperty("info_exists", true);
        JsonObject demo = newUser(DEMO_EMAIL, DEMO_EMAIL, "Demo", "User", "student", EMAIL_LOGIN);
        demo.addProperty("pw", hashPassword(DEMO_PASSWORD));
        demo.addProperty("email_verified", true);
        demo.addProperty("info_exists", true);
        demo.addProperty("arrival_country", "Canada");
        demo.addProperty("arrival_province", "Ontario");
        demo.addProperty("arrival_city", "Toronto");
        demo.addProperty("origin", "India");
        demo.addProperty("sex", "Female");
        demo.addProperty("age", 24);
        demo.add("languages", array(Arrays.asList("English", "Hindi")));
        demo.addProperty("university", "Lakeshore University");
        demo.addProperty("visa_status", "Approved");
        demo.add("services", serviceIds("2,6"));
        for (String[] p : Seed.rows(Seed.PEOPLE)) {
            JsonObject u = newUser(p[2], p[2], p[0], p[1], p[3], EMAIL_LOGIN);
            u.addProperty("pw", hashPassword(randomHex(12)));
            u.addProperty("email_verified", true);
            u.addProperty("info_exists", true);
            u.addProperty("sex", p[4]);
            u.addProperty("age", Integer.parseInt(p[5]));
            u.addProperty("origin", p[6]);
            u.add("languages", array(Arrays.asList(p[7].split(";"))));
            u.addProperty("about", "Happy to help with " + p[8] + ".");
            if (PROVIDER_ROLES.contains(p[3])) {
                u.addProperty("is_verified", true);
                u.addProperty("service_at_country", p[8]);
                u.addProperty("service_at_province", p[9]);
                u.addProperty("service_at_city", p[10]);
                u.add("service_at_countries", array(Collections.singletonList(p[8])));
                u.addProperty("service_offered", p[11]);
                u.addProperty("can_user_send_message", true);
            } else {
                u.addProperty("arrival_country", p[8]);
                u.addProperty("arrival_province", p[9]);
                u.addProperty("arrival_city", p[10]);
                u.add("services", serviceIds(p[11]));
                u.addProperty("visa_status", "Applied");
            }
        }
    }

    private static JsonArray serviceIds(String csv) {
        JsonArray a = new JsonArray();
        for (String s : csv.split(",")) a.add(Integer.parseInt(s.trim()));
        return a;
    }

    static String urlEncode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
