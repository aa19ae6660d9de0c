// Stand-in for the app's backend server: its endpoints, keyed by the path after /wp-json/, each
// answering from the Store and what the request sent, in the shapes the app's callers read.
package backend;

import backend.StubBackend.Failure;
import backend.StubBackend.Handler;
import backend.StubBackend.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.Store.str;

final class Endpoints {

    /** Profile fields the profile screen posts, stored under the same names (email as user_email). */
    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "email", "description",
            "designation", "department", "block_panchayat", "app_push_notication_key"};

    private final Store store;

    private Endpoints(Store store) {
        this.store = store;
    }

    static void register(Map<String, Handler> routes, Store store) {
        Endpoints e = new Endpoints(store);
        routes.put("loginRegisterValidate/v2/user", e::login);
        routes.put("appSettings/v2/AppSettings", e::settings);
        routes.put("listAndAddNotice/v2/notice", e::notices);
        routes.put("getAllSearchParametersAdvance/v2/searchparams", e::searchParams);
        routes.put("userProfileViewUpdate/v2/user", e::profile);
        PostEndpoints.register(routes, store);
        ListEndpoints.register(routes, store);
        MapEndpoints.register(routes, store);
        FormEndpoints.register(routes, store);
    }

    /**
     * {mobilenumber, appkey, app_version, [otp]}. A number not validated with this appkey gets
     * "otp_input_page" (and an OTP in the log); the right OTP validates it. A validated number gets
     * "profile" while it has no first name, else "home", with its userdata.
     */
    private JsonElement login(Request r) {
        String mobile = r.get("mobilenumber");
        String appKey = r.get("appkey");
        if (mobile.isEmpty()) return redirect("otp_input_page", mobile);

        JsonObject user = store.user(mobile);
        if (user == null) user = store.register(mobile);

        if (store.useOtp(mobile, r.get("otp"))) {
            user.addProperty("appkey", appKey);
        } else if (!user.has("appkey") || !str(user, "appkey").equals(appKey)) {
            // a wrong OTP keeps the one pending; anything else starts over with a fresh one
            if (r.get("otp").isEmpty() || !store.hasPendingOtp(mobile)) store.issueOtp(mobile);
            return redirect("otp_input_page", mobile);
        }

        JsonObject response = redirect(str(user, "first_name").isEmpty() ? "profile" : "home", mobile);
        response.add("userdata", userData(user, r));
        return response;
    }

    private static JsonObject redirect(String redirect, String mobile) {
        JsonObject login = new JsonObject();
        login.addProperty("redirect", redirect);
        login.addProperty("mobilenumber", mobile);
        JsonObject response = new JsonObject();
        response.add("login", login);
        return response;
    }

    private JsonObject userData(JsonObject user, Request r) {
        JsonObject data = new JsonObject();
        data.add("basic", basic(user));
        JsonArray blocks = new JsonArray();
        for (String id : str(user, "block_panchayat").split(",")) {
            JsonObject category = store.find("category", "cat_ID", id.trim());
            if (category == null) continue;
            JsonObject block = new JsonObject();
            block.addProperty("id", str(category, "cat_ID"));
            block.addProperty("name", str(category, "cat_name"));
            block.add("latitude", category.get("latitude"));
            block.add("longitude", category.get("longitude"));
            JsonArray children = new JsonArray();
            for (JsonElement e : store.children(str(category, "cat_ID"))) {
                JsonObject child = new JsonObject();
                child.addProperty("term_id", str(e.getAsJsonObject(), "cat_ID"));
                child.addProperty("name", str(e.getAsJsonObject(), "cat_name"));
                children.add(child);
            }
            block.add("children_category", children);
            blocks.add(block);
        }
        data.add("block_panchayat", blocks);
        JsonObject designation = store.find("designations", "term_id", str(user, "designation"));
        data.addProperty("designation", designation == null ? "" : str(designation, "name"));
        data.addProperty("first_name", str(user, "first_name"));
        data.addProperty("last_name", str(user, "last_name"));
        data.addProperty("profile_image_link", r.url(str(user, "profile_pic")));
        data.addProperty("leave_approver", str(user, "leave_approver"));
        data.addProperty("geo_radius_in_meter", str(user, "geo_radius_in_meter"));
        data.addProperty("verified", str(user, "verified"));
        return data;
    }

    /** The WordPress user: ID, roles and data{ID, user_login, user_email, display_name}. */
    private static JsonObject basic(JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("ID", user.get("ID"));
        data.addProperty("user_login", str(user, "mobilenumber"));
        data.addProperty("user_email", str(user, "user_email"));
        data.addProperty("display_name", (str(user, "first_name") + " " + str(user, "last_name")).trim());
        JsonArray roles = new JsonArray();
        if (!str(user, "role").isEmpty()) roles.add(str(user, "role"));
        JsonObject basic = new JsonObject();
        basic.add("ID", user.get("ID"));
        basic.add("roles", roles);
        basic.add("data", data);
        return basic;
    }

    /** {mobilenumber} -> app_settings. */
    private JsonElement settings(Request r) {
        JsonObject response = new JsonObject();
        response.add("app_settings", store.settings.deepCopy());
        return response;
    }

    /**
     * {[paged]} (1-based) -> notices, newest first, per_page a page, those addressed to the user only;
     * a post_title adds one (FormEndpoints).
     */
    private JsonElement notices(Request r) {
        if (r.has("post_title")) return FormEndpoints.addNotice(store, r);
        List<JsonObject> sorted = new ArrayList<>(store.notices);
        JsonObject user = store.user(r.get("mobilenumber"));
        if (user != null) sorted.removeIf(notice -> !FormEndpoints.addressedTo(store, notice, user));
        sorted.sort(Comparator.comparing((JsonObject n) -> str(n, "notice_date"))
                .thenComparing(n -> n.get("notice_ID").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject notice : PostEndpoints.page(store, sorted, r)) list.add(notice(notice, r));
        JsonObject response = new JsonObject();
        response.add("notices", list);
        return response;
    }

    /** Adds the notice whose notice_ID is the post_id (a pushed broadcast), as the notice list gives it. */
    static void addNotice(Store store, Request r, JsonArray found) {
        for (JsonObject notice : store.notices) {
            if (str(notice, "notice_ID").equals(r.get("post_id"))) found.add(notice(notice, r));
        }
    }

    /** A copy of the notice with its banner and attachment as addresses the app can fetch. */
    private static JsonObject notice(JsonObject notice, Request r) {
        JsonObject copy = notice.deepCopy();
        copy.addProperty("notice_banner_image", r.url(str(notice, "notice_banner_image")));
        copy.addProperty("downloadable_link", r.url(str(notice, "downloadable_link")));
        return copy;
    }

    /** GET -> every list the screens pick from, as the data file holds them. */
    private JsonElement searchParams(Request r) {
        return store.searchParams.deepCopy();
    }

    /**
     * {mobilenumber} reads the profile; with any of the profile fields (and an optional
     * profile_pic file) it updates them first. Both answer user_meta_data and basic_user_data.
     */
    private JsonElement profile(Request r) {
        JsonObject user = store.user(r.get("mobilenumber"));
        if (user == null) throw new Failure(404, "rest_user_invalid", "No user has this mobile number");
        for (String field : PROFILE_FIELDS) {
            if (r.has(field)) user.addProperty(field.equals("email") ? "user_email" : field, r.get(field));
        }
        if (r.files.containsKey("profile_pic")) user.addProperty("profile_pic", r.files.get("profile_pic"));

        JsonObject meta = new JsonObject();
        for (String field : new String[]{"first_name", "last_name", "description", "designation", "department",
                "block_panchayat", "verified", "mobilenumber"}) {
            meta.addProperty(field, str(user, field));
        }
        meta.addProperty("profile_pic", r.url(str(user, "profile_pic")));
        JsonObject response = new JsonObject();
        response.add("user_meta_data", meta);
        response.add("basic_user_data", basic(user));
        return response;
    }
}
