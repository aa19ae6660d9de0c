// Stand-in for the app's backend server: its database. Users, notices, posts, leave balances, app
// settings and search parameters, seeded from the data file (stubs/backend/data.json) and kept in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    /** app_settings as the app reads them. */
    final JsonObject settings;
    /** The lists the screens pick from (departments, designations, category, scheme, ...). */
    final JsonObject searchParams;
    /** Fields a newly registered user starts with. */
    final JsonObject newUser;
    /** Items per page of a paged list. */
    final int perPage;
    /** Users by mobile number. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final List<JsonObject> notices = new ArrayList<>();
    /**
     * Posts of every post_type (attendance, leave, project, important_assets, geo_tag, event, ...):
     * flat objects of post_type, ID, author (a user ID), date ("yyyy-MM-dd HH:mm:ss") and the fields sent.
     */
    final List<JsonObject> posts = new ArrayList<>();
    /** Leave balance records by user ID; a user without one starts from newLeaveBalance. */
    final Map<String, JsonObject> leaveBalances = new LinkedHashMap<>();
    final JsonObject leaveTypes;
    final JsonObject newLeaveBalance;

    private final Map<String, String> pendingOtp = new HashMap<>();
    private final Map<String, String> lastOtp = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastId;

    private Store(JsonObject data) {
        settings = data.getAsJsonObject("app_settings");
        searchParams = data.getAsJsonObject("search_params");
        newUser = data.getAsJsonObject("new_user");
        perPage = data.get("per_page").getAsInt();
        leaveTypes = data.getAsJsonObject("leave_types");
        newLeaveBalance = data.getAsJsonObject("new_leave_balance");
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            users.put(str(user, "mobilenumber"), user);
            lastId = Math.max(lastId, user.get("ID").getAsLong());
        }
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject notice = e.getAsJsonObject();
            notices.add(notice);
            lastId = Math.max(lastId, notice.get("notice_ID").getAsLong());
        }
        for (JsonElement e : data.getAsJsonArray("posts")) {
            posts.add(e.getAsJsonObject());
            lastId = Math.max(lastId, e.getAsJsonObject().get("ID").getAsLong());
        }
        for (JsonElement e : data.getAsJsonArray("leave_balances")) {
            JsonObject balance = e.getAsJsonObject();
            leaveBalances.put(str(balance, "user_ID"), balance);
            lastId = Math.max(lastId, balance.get("leave_balance_ID").getAsLong());
        }
    }

    static Store load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Store(new JsonParser().parse(reader).getAsJsonObject());
        }
    }

    /** A string field, "" when missing or null. */
    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** One id sequence for every record, as WordPress numbers its posts. */
    long nextId() {
        return ++lastId;
    }

    JsonObject user(String mobile) {
        return users.get(mobile);
    }

    JsonObject userById(String id) {
        for (JsonObject user : users.values()) {
            if (str(user, "ID").equals(id)) return user;
        }
        return null;
    }

    /** The post with this ID (IDs are unique over all post types), or null. */
    JsonObject post(String id) {
        for (JsonObject post : posts) {
            if (str(post, "ID").equals(id)) return post;
        }
        return null;
    }

    /** The user's leave balance, made from newLeaveBalance on first need. */
    JsonObject leaveBalance(String userId) {
        JsonObject balance = leaveBalances.get(userId);
        if (balance == null) {
            balance = newLeaveBalance.deepCopy();
            balance.addProperty("leave_balance_ID", nextId());
            balance.addProperty("user_ID", userId);
            leaveBalances.put(userId, balance);
        }
        return balance;
    }

    JsonObject register(String mobile) {
        JsonObject user = newUser.deepCopy();
        user.addProperty("ID", nextId());
        user.addProperty("mobilenumber", mobile);
        users.put(mobile, user);
        return user;
    }

    /** A fresh 4-digit OTP for the number, replacing any earlier one; "sent" by writing it to the log. */
    String issueOtp(String mobile) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        pendingOtp.put(mobile, otp);
        lastOtp.put(mobile, otp);
        StubBackend.log("OTP for " + mobile + ": " + otp);
        return otp;
    }

    boolean hasPendingOtp(String mobile) {
        return pendingOtp.containsKey(mobile);
    }

    /** True, and the OTP used up, when it is the one pending for the number. */
    boolean useOtp(String mobile, String otp) {
        if (otp.isEmpty() || !otp.equals(pendingOtp.get(mobile))) return false;
        pendingOtp.remove(mobile);
        return true;
    }

    synchronized String lastOtp(String mobile) {
        return lastOtp.get(mobile);
    }

    /** The entry of a search-parameter list whose idKey equals id, or null. */
    JsonObject find(String list, String idKey, String id) {
        for (JsonElement e : searchParams.getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), idKey).equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The categories whose category_parent is the given id. */
    JsonArray children(String categoryId) {
        JsonArray children = new JsonArray();
        for (JsonElement e : searchParams.getAsJsonArray("category")) {
            if (str(e.getAsJsonObject(), "category_parent").equals(categoryId)) children.add(e);
        }
        return children;
    }
}
