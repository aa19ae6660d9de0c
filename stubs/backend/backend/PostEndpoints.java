// Stand-in for the app's backend server: listInfo/v2/all, the one endpoint for posts of every
// post_type (attendance, leave, project, important_assets, geo_tag, geo_fencing, event,
// project_progress, comment, ...), and the helpers the other endpoints share to read posts.
package backend;

import backend.StubBackend.Failure;
import backend.StubBackend.Handler;
import backend.StubBackend.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.Store.str;

final class PostEndpoints {

    /** Request parameters that steer a request and are not fields of a post. */
    private static final Set<String> NOT_FIELDS = new HashSet<>(Arrays.asList("mobilenumber", "appkey", "appname",
            "post_date", "post_id", "post_type", "paged", "pagination", "jurisdiction", "author", "start_date", "end_date"));
    /** Post types a user who approves no leave sees only his own of. */
    private static final Set<String> PERSONAL = new HashSet<>(Arrays.asList("attendance", "leave", "geo_fencing"));
    /** Fields that name the place (a category ID) a post belongs to. */
    private static final String[] PLACE_FIELDS = {"post_category", "block_panchayat", "category_id"};

    private final Store store;

    private PostEndpoints(Store store) {
        this.store = store;
    }

    static void register(Map<String, Handler> routes, Store store) {
        routes.put("listInfo/v2/all", new PostEndpoints(store)::listInfo);
    }

    /**
     * {mobilenumber, post_type, ...}:
     * - pagination=false with post_id: that post, as an array of one (empty when none);
     * - paged (1-based): the posts, newest first, under the post_type's name; filters jurisdiction,
     *   author (a user ID), start_date and end_date (yyyy-MM-dd);
     * - post_id: updates that post with the fields and files sent (post_type user: that user, as
     *   when an approver sets verified); a departure joins that day's attendance record;
     * - else: adds a post of the post_type with the fields and files sent.
     */
    private JsonElement listInfo(Request r) {
        JsonObject user = requester(store, r);
        String type = r.get("post_type");
        if (r.get("pagination").equals("false")) {
            JsonArray found = new JsonArray();
            JsonObject post = store.post(r.get("post_id"));
            if (post != null && str(post, "post_type").equals(type)) found.add(listed(store, post, r));
            if (type.equals("notice")) Endpoints.addNotice(store, r, found);
            return found;
        }
        if (r.has("paged")) return list(user, type, r);

        if (r.has("verified") && !approver(user)) {
            throw new Failure(403, "rest_forbidden", "Only an approver can verify");
        }
        JsonObject post;
        if (!r.get("post_id").isEmpty()) {
            post = type.equals("user") ? store.userById(r.get("post_id")) : store.post(r.get("post_id"));
            if (post == null) throw new Failure(404, "rest_post_invalid", "No such post");
        } else {
            FormEndpoints.addInspectedWork(store, user, r);
            post = type.equals("attendance") ? arrivalOfDay(user, r.get("departure"))
                    : type.equals("geo_fencing") ? MapEndpoints.geoFencingOfDay(store, user, r) : null;
            if (post == null) post = add(store, type, user, r);
        }
        copyFields(r, post);
        return added("post_id", post);
    }

    /** The success answer naming the record under key (its ID, or a notice's notice_ID). */
    static JsonObject added(String key, JsonObject record) {
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty(key, str(record, key.equals("notice_ID") ? "notice_ID" : "ID"));
        return response;
    }

    private JsonObject list(JsonObject user, String type, Request r) {
        boolean own = PERSONAL.contains(type) && !approver(user);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : newestFirst(store.posts)) {
            if (!str(post, "post_type").equals(type)) continue;
            if (own && !str(post, "author").equals(str(user, "ID"))) continue;
            if (!r.get("author").isEmpty() && !str(post, "author").equals(r.get("author"))) continue;
            if (!r.get("jurisdiction").isEmpty() && !within(store, places(store, post), r.get("jurisdiction"))) continue;
            if (!inRange(str(post, "date"), r.get("start_date"), r.get("end_date"))) continue;
            found.add(post);
        }
        JsonArray list = new JsonArray();
        for (JsonObject post : page(store, found, r)) list.add(listed(store, post, r));
        JsonObject response = new JsonObject();
        response.add(type, list);
        return response;
    }

    /** The author's attendance record whose arrival is on the day of this departure, or null. */
    private JsonObject arrivalOfDay(JsonObject user, String departure) {
        if (departure.length() < 10) return null;
        for (JsonObject post : store.posts) {
            if (str(post, "post_type").equals("attendance") && str(post, "author").equals(str(user, "ID"))
                    && str(post, "arrival").startsWith(departure.substring(0, 10))) return post;
        }
        return null;
    }

    /** A new post of the type by the user, dated by the post_date the app sent. Fields come after. */
    static JsonObject add(Store store, String type, JsonObject user, Request r) {
        JsonObject post = new JsonObject();
        post.addProperty("post_type", type);
        post.addProperty("ID", store.nextId());
        post.addProperty("author", str(user, "ID"));
        post.addProperty("date", date(r.get("post_date")));
        store.posts.add(post);
        return post;
    }

    /** Copies the non-empty fields and the kept files of the request onto the post. */
    static void copyFields(Request r, JsonObject post) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!NOT_FIELDS.contains(e.getKey()) && !e.getValue().trim().isEmpty()) {
                post.addProperty(e.getKey(), e.getValue().trim());
            }
        }
        for (Map.Entry<String, String> e : r.files.entrySet()) post.addProperty(e.getKey(), e.getValue());
    }

    /**
     * A post as the list and detail screens read it: "<type>_ID", _title, _name, _designation,
     * _panchayat, _publish_date, _mobile, _user_profile_pic, _banner_image and _verified, then its
     * own fields (files as URLs).
     */
    static JsonObject listed(Store store, JsonObject post, Request r) {
        String type = str(post, "post_type");
        JsonObject author = store.userById(str(post, "author"));
        if (author == null) author = new JsonObject();
        JsonObject out = new JsonObject();
        out.addProperty(type + "_ID", str(post, "ID"));
        out.addProperty(type + "_title", title(post));
        out.addProperty(type + "_name", name(author));
        out.addProperty(type + "_designation", designation(store, author));
        out.addProperty(type + "_panchayat", names(store, places(store, post)));
        out.addProperty(type + "_publish_date", str(post, "date"));
        out.addProperty(type + "_mobile", str(author, "mobilenumber"));
        out.addProperty(type + "_user_profile_pic", picture(author, r));
        out.addProperty(type + "_banner_image", r.url(image(post)));
        out.addProperty(type + "_verified", str(post, "verified").isEmpty() ? "0" : str(post, "verified"));
        for (Map.Entry<String, JsonElement> e : post.entrySet()) {
            if (!Arrays.asList("post_type", "ID", "author", "date").contains(e.getKey())) {
                out.addProperty(e.getKey(), r.url(e.getValue().getAsString()));
            }
        }
        return out;
    }

    /** The user the request's mobilenumber names. */
    static JsonObject requester(Store store, Request r) {
        JsonObject user = store.user(r.get("mobilenumber"));
        if (user == null) throw new Failure(404, "rest_user_invalid", "No user has this mobile number");
        return user;
    }

    static boolean approver(JsonObject user) {
        return str(user, "leave_approver").equals("1");
    }

    static String name(JsonObject user) {
        return (str(user, "first_name") + " " + str(user, "last_name")).trim();
    }

    static String designation(Store store, JsonObject user) {
        JsonObject designation = store.find("designations", "term_id", str(user, "designation"));
        return designation == null ? "" : str(designation, "name");
    }

    /** The profile picture's URL, or "false" (as WordPress says) when there is none. */
    static String picture(JsonObject user, Request r) {
        return str(user, "profile_pic").isEmpty() ? "false" : r.url(str(user, "profile_pic"));
    }

    /** A post's title: post_title, or the landmark or project title the forms send instead. */
    static String title(JsonObject post) {
        for (String key : new String[]{"post_title", "landmark_title", "project_title"}) {
            if (!str(post, key).isEmpty()) return str(post, key);
        }
        return "";
    }

    /** The stored path of the post's first image file ("<field>_image"), or "". */
    static String image(JsonObject post) {
        for (Map.Entry<String, JsonElement> e : post.entrySet()) {
            if (e.getKey().endsWith("_image") && e.getValue().getAsString().startsWith("/uploads/")) {
                return e.getValue().getAsString();
            }
        }
        return "";
    }

    /** The category IDs of a user's blocks. */
    static List<String> blocks(JsonObject user) {
        List<String> ids = new ArrayList<>();
        for (String id : str(user, "block_panchayat").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    /** The categories a post belongs to: the place it names, else its author's blocks. */
    static List<String> places(Store store, JsonObject post) {
        for (String key : PLACE_FIELDS) {
            String id = str(post, key);
            if (!id.isEmpty() && !id.equals("***")) return Arrays.asList(id.split("\\s*,\\s*"));
        }
        JsonObject author = store.userById(str(post, "author"));
        return author == null ? new ArrayList<String>() : blocks(author);
    }

    /** Whether one of the places is the jurisdiction or lies in it (a village of a block). */
    static boolean within(Store store, List<String> places, String jurisdiction) {
        for (String id : places) {
            JsonObject category = store.find("category", "cat_ID", id);
            if (id.equals(jurisdiction) || (category != null && str(category, "category_parent").equals(jurisdiction))) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the places lies in one of the user's blocks. */
    static boolean reaches(Store store, JsonObject user, List<String> places) {
        for (String block : blocks(user)) {
            if (within(store, places, block)) return true;
        }
        return false;
    }

    static String names(Store store, List<String> ids) {
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            JsonObject category = store.find("category", "cat_ID", id);
            if (category != null) names.add(str(category, "cat_name"));
        }
        return String.join(", ", names);
    }

    static List<JsonObject> newestFirst(List<JsonObject> posts) {
        List<JsonObject> sorted = new ArrayList<>(posts);
        sorted.sort(Comparator.comparing((JsonObject p) -> str(p, "date"))
                .thenComparing(p -> p.get("ID").getAsLong()).reversed());
        return sorted;
    }

    /** The request's page (paged, 1-based, default 1) of the list. */
    static <T> List<T> page(Store store, List<T> all, Request r) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(r.get("paged")));
        } catch (NumberFormatException e) {
            // not sent: the first page
        }
        int from = Math.min(all.size(), (page - 1) * store.perPage);
        return all.subList(from, Math.min(all.size(), from + store.perPage));
    }

    /** Whether the date's day (yyyy-MM-dd) lies from start to end; an empty bound is open. */
    static boolean inRange(String date, String start, String end) {
        String day = date.length() >= 10 ? date.substring(0, 10) : date;
        return (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
    }

    /** The app's post_date ("dd/MM/yyyy h:mm a") as "yyyy-MM-dd HH:mm:ss"; now when it is missing. */
    static String date(String postDate) {
        Date date = new Date();
        try {
            date = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.ENGLISH).parse(postDate);
        } catch (ParseException e) {
            // not sent or not readable: the time it arrived
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    /** "dd/MM/yyyy" as "yyyy-MM-dd", or "" when it is not such a date. */
    static String ymd(String dmy) {
        String[] parts = dmy.trim().split("/");
        return parts.length == 3 ? parts[2] + "-" + parts[1] + "-" + parts[0] : "";
    }
}
