// Stand-in for the app's backend REST server (not served here): the reference data it starts with.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference data for the stand-in server, kept small and plain. Image URLs are stored as
 * "{base}assets/..." and expanded to the server's own base URL when a reply is built; the images
 * themselves are generated at start-up into the object store's "assets" bucket.
 */
final class Seed {
    private Seed() {
    }

    /** Destination countries: id | name | province:city@lat,lon/city@lat,lon;province:... */
    static final String[] DESTINATIONS = {
        "1|Canada|Ontario:Toronto@43.65,-79.38/Ottawa@45.42,-75.70;British Columbia:Vancouver@49.28,-123.12/Victoria@48.43,-123.37;Quebec:Montreal@45.50,-73.57",
        "2|United Kingdom|England:London@51.51,-0.13/Manchester@53.48,-2.24;Scotland:Edinburgh@55.95,-3.19/Glasgow@55.86,-4.25",
        "3|United States|California:Los Angeles@34.05,-118.24/San Francisco@37.77,-122.42;New York:New York City@40.71,-74.01/Buffalo@42.89,-78.88;Massachusetts:Boston@42.36,-71.06",
        "4|Australia|New South Wales:Sydney@-33.87,151.21;Victoria:Melbourne@-37.81,144.96",
        "5|Germany|Berlin:Berlin@52.52,13.40;Bavaria:Munich@48.14,11.58",
        "6|Ireland|Leinster:Dublin@53.35,-6.26;Munster:Cork@51.90,-8.47",
    };

    /** Countries people come from (nationality picker and location lookup only). */
    static final String[] ORIGINS = {
        "101|India|Maharashtra:Mumbai@19.08,72.88/Pune@18.52,73.86;Karnataka:Bengaluru@12.97,77.59;Delhi:New Delhi@28.61,77.21",
        "102|Nigeria|Lagos:Lagos@6.52,3.38;Federal Capital Territory:Abuja@9.08,7.40",
        "103|China|Beijing:Beijing@39.90,116.40;Shanghai:Shanghai@31.23,121.47",
        "104|Brazil|Sao Paulo:Sao Paulo@-23.55,-46.63",
        "105|Vietnam|Hanoi:Hanoi@21.03,105.85;Ho Chi Minh City:Ho Chi Minh City@10.82,106.63",
        "106|Nepal|Bagmati:Kathmandu@27.72,85.32",
        "107|Bangladesh|Dhaka:Dhaka@23.81,90.41",
        "108|Philippines|Metro Manila:Manila@14.60,120.98",
        "109|Mexico|Mexico City:Mexico City@19.43,-99.13",
        "110|Kenya|Nairobi:Nairobi@-1.29,36.82",
    };

    static final String[] LANGUAGES = {"Arabic", "Bengali", "English", "French", "German", "Hindi", "Mandarin",
        "Nepali", "Portuguese", "Punjabi", "Spanish", "Swahili", "Tamil", "Telugu", "Vietnamese", "Yoruba"};

    static final String[] FOS = {"Architecture", "Arts & Humanities", "Business & Management", "Computer Science",
        "Data Science", "Economics", "Engineering", "Law", "Medicine", "Nursing", "Pharmacy"};

    static final String[] INTERESTS = {"Cooking", "Gaming", "Hiking", "Music", "Photography", "Reading", "Sports",
        "Startups", "Travel", "Volunteering"};

    /**
     * country id | university | city | type | scholarship | gre | gmat | ielts | toefl | pte | courses (;).
     */
    static final String[] UNIVERSITIES = {
        "1|Lakeshore University|Toronto|Public|Yes|Not Needed|Not Needed|Needed|Needed|Not Needed|Master of Science (MS);Master of Business Administration (MBA);Bachelor of Science (BSc)",
        "1|Pacific Coast College|Vancouver|Private|No|Not Needed|Needed|Needed|Not Needed|Needed|Master of Business Administration (MBA);Master of Finance (MFin);Bachelor of Hotel Management (BHM)",
        "1|Capital Institute of Technology|Ottawa|Public|Yes|Needed|Not Needed|Needed|Needed|Not Needed|Master of Engineering (MEng);Master of Applied Science (MASc);Bachelor of Engineering / Technology (BE/BTech)",
        "2|Thames Metropolitan University|London|Public|Yes|Not Needed|Needed|Needed|Not Needed|Needed|Master in Management (MIM);Master of Arts (MA);Master of Finance (MFin)",
        "2|Northern Lights University|Edinburgh|Public|No|Not Needed|Not Needed|Needed|Needed|Needed|Master of Science (MS);Bachelor of Medicine & Surgery (MBBS);Master of Pharmacy (MPharm)",
        "3|Golden Gate Institute|San Francisco|Private|Yes|Needed|Needed|Not Needed|Needed|Not Needed|Master of Science (MS);Master of Engineering Management (MEM);Master of Business Administration (MBA)",
        "3|Harborview State University|Boston|Public|No|Needed|Not Needed|Needed|Needed|Not Needed|Master of Architecture (MArch);Master of Fine Arts (MFA);Bachelor of Business Administration (BBA)",
        "4|Southern Cross University College|Sydney|Public|Yes|Not Needed|Not Needed|Needed|Not Needed|Needed|Master of Engineering (MEng);Bachelor of Science (BSc)",
        "5|Spree Technical University|Berlin|Public|No|Not Needed|Not Needed|Needed|Needed|Not Needed|Master of Science (MS);Master of Engineering (MEng)",
        "6|Liffey University|Dublin|Public|Yes|Not Needed|Not Needed|Needed|Needed|Needed|Master of Science (MS);Master of Business Administration (MBA)",
    };

    /** service id | name | service_type | offered_by (mentor, senior_buddy or both) | country ids (, ; empty = all). */
    static final String[] SERVICES = {
        "1|Visa Guidance|pre_landing|mentor|",
        "2|University Admissions|pre_landing|mentor|",
        "3|Education Loan|pre_landing|mentor|1,2,3",
        "4|Health Insurance|pre_landing|mentor|3,5",
        "5|Airport Pickup|post_landing|both|",
        "6|Accommodation Search|post_landing|both|",
        "7|Bank Account Setup|post_landing|senior_buddy|1,2,4",
        "8|Part-time Jobs|post_landing|both|1,2,4,6",
    };

    /** service type | country | company | website. */
    static final String[] SERVICE_LINKS = {
        "accommodation|Canada|Maple Rooms|https://maple-rooms.example/",
        "accommodation|Canada|Campus Nest|https://campus-nest.example/",
        "accommodation|United Kingdom|Student Lets|https://student-lets.example/",
        "accommodation|United States|DormFinder|https://dormfinder.example/",
        "accommodation|Australia|Harbour Stays|https://harbour-stays.example/",
        "accommodation|Germany|WG Board|https://wg-board.example/",
        "accommodation|Ireland|Liffey Lodgings|https://liffey-lodgings.example/",
        "job|Canada|North Jobs|https://north-jobs.example/",
        "job|United Kingdom|Graduate Desk|https://graduate-desk.example/",
        "scholarship|United States|Grant Finder|https://grant-finder.example/",
    };

    /** topic id | name. topic0 = all posts, topic7 = saved posts, topic8 = my posts (AppConstants.SELF_EVENTS). */
    static final String[] TOPICS = {
        "topic0|All posts", "topic1|Visa & Immigration", "topic2|Admissions", "topic3|Accommodation",
        "topic4|Jobs & Internships", "topic5|Finance & Scholarships", "topic6|Travel & Arrival",
        "topic7|Saved posts", "topic8|My posts",
    };
    static final String TOPIC_ALL = "topic0";
    static final String TOPIC_SAVED = "topic7";
    static final String TOPIC_MINE = "topic8";
    /** Post kinds that are not forum topics. */
    static final String[] POST_KINDS = {"event", "news", "feed", "video", "quiz"};

    /** exam | idea | link | permission. */
    static final String[] EXAMS = {
        "IELTS|Official practice tests|https://ielts-practice.example/|Free",
        "IELTS|Speaking partner groups|https://speaking-club.example/|Free",
        "TOEFL|Sample questions|https://toefl-samples.example/|Free",
        "GRE|Vocabulary drills|https://gre-words.example/|Premium",
        "GMAT|Quant practice set|https://gmat-quant.example/|Premium",
        "PTE|Mock test|https://pte-mock.example/|Free",
    };

    static final String[] CURRENCIES = {
        "Australia|AUD", "Canada|CAD", "Germany|EUR", "India|INR", "Ireland|EUR", "United Kingdom|GBP",
        "United States|USD",
    };

    /** type | place | url | title | description. */
    static final String[] ADS = {
        "horizontal banner|home|https://ielts-practice.example/|Free IELTS practice|Practice tests for every section",
        "horizontal banner|home|https://student-lets.example/|Find a room|Rooms near your campus",
        "full_screen|home|https://grant-finder.example/|Scholarship season|Apply before the deadlines",
    };

    /** Sample people: first | last | email | role | sex | age | origin | languages (;) | country | province | city | services. */
    static final String[] PEOPLE = {
        "Asha|Rao|asha.rao@mail.example|student|Female|23|India|English;Hindi|Canada|Ontario|Toronto|2,6",
        "Tunde|Bello|tunde.bello@mail.example|student|Male|25|Nigeria|English;Yoruba|United Kingdom|England|London|1,5",
        "Linh|Tran|linh.tran@mail.example|pr|Female|29|Vietnam|English;Vietnamese|Canada|British Columbia|Vancouver|6",
        "Marco|Silva|marco.silva@mail.example|senior_buddy|Male|27|Brazil|English;Portuguese|Canada|Ontario|Toronto|5,6",
        "Priya|Nair|priya.nair@mail.example|senior_buddy|Female|26|India|English;Tamil|United Kingdom|England|London|5,8",
        "Grace|Otieno|grace.otieno@mail.example|mentor|Female|34|Kenya|English;Swahili|Canada|||1,2,3",
        "Daniel|Keller|daniel.keller@mail.example|mentor|Male|41|Germany|English;German|United Kingdom|||1,2,4",
    };

    static List<String[]> rows(String[] table) {
        List<String[]> out = new ArrayList<>();
        for (String line : table) out.add(line.split("\\|", -1));
        return out;
    }

    /** Countries with provinces and cities: {country_id, name, destination, provinces:[{province, cities:[{city,lat,lon}]}]}. */
    static JsonArray countries() {
        JsonArray out = new JsonArray();
        addCountries(out, DESTINATIONS, true);
        addCountries(out, ORIGINS, false);
        return out;
    }

    private static void addCountries(JsonArray out, String[] table, boolean destination) {
        for (String[] row : rows(table)) {
            JsonObject c = new JsonObject();
            c.addProperty("country_id", Integer.parseInt(row[0]));
            c.addProperty("name", row[1]);
            c.addProperty("destination", destination);
            JsonArray provinces = new JsonArray();
            for (String p : row[2].split(";")) {
                String[] pc = p.split(":", 2);
                JsonObject prov = new JsonObject();
                prov.addProperty("province", pc[0]);
                JsonArray cities = new JsonArray();
                for (String city : pc[1].split("/")) {
                    String[] nameAt = city.split("@");
                    String[] ll = nameAt[1].split(",");
                    JsonObject ci = new JsonObject();
                    ci.addProperty("city", nameAt[0]);
                    ci.addProperty("lat", Double.parseDouble(ll[0]));
                    ci.addProperty("lon", Double.parseDouble(ll[1]));
                    cities.add(ci);
                }
                prov.add("cities", cities);
                provinces.add(prov);
            }
            c.add("provinces", provinces);
            out.add(c);
        }
    }
}
