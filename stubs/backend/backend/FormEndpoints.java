// Stand-in for the app's backend server: what the forms send beyond a plain post of listInfo/v2/all
// (see PostEndpoints): a work or an important asset, feedback on a work, a leave application, a
// broadcast with its attachment and banner, and the new work an inspection reports on.
package backend;

import backend.StubBackend.Failure;
import backend.StubBackend.Handler;
import backend.StubBackend.Request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

import static backend.PostEndpoints.add;
import static backend.PostEndpoints.added;
import static backend.PostEndpoints.copyFields;
import static backend.PostEndpoints.requester;
import static backend.Store.str;

final class FormEndpoints {

    private final Store store;

    private FormEndpoints(Store store) {
        this.store = store;
    }

    static void register(Map<String, Handler> routes, Store store) {
        FormEndpoints e = new FormEndpoints(store);
        routes.put("registerProject/v2/User", e::addWork);
        routes.put("registerComplainByUser/v2/feedback", e::feedback);
    }

    /** {entry_type (project or important_assets), post_title, block_panchayat, scheme, ..., [project_image]}. */
    private JsonElement addWork(Request r) {
        JsonObject user = requester(store, r);
        String type = r.get("entry_type");
        if (!type.equals("project") && !type.equals("important_assets")) {
            throw new Failure(400, "rest_invalid_param", "entry_type must be project or important_assets");
        }
        required(r, "post_title");
        JsonObject work = add(store, type, user, r);
        copyFields(r, work);
        work.remove("entry_type");
        return added("post_id", work);
    }

    /** {post_ID (a work or an asset), comment, address, [comment_image]}: a comment on the work. */
    private JsonElement feedback(Request r) {
        JsonObject user = requester(store, r);
        JsonObject work = store.post(r.get("post_ID"));
        if (work == null || !str(work, "post_type").matches("project|important_assets")) {
            throw new Failure(404, "rest_post_invalid", "No such work");
        }
        required(r, "comment");
        JsonObject comment = add(store, "comment", user, r);
        copyFields(r, comment);
        return added("comment_ID", comment);
    }

    /**
     * registerLeaveBy/v2/user with a leave_type: an application {leave_type, half_day, on_or_from, to
     * (dd/MM/yyyy), excluded_dates, no_of_days, block_panchayat, [application]}, pending.
     */
    static JsonElement applyLeave(Store store, JsonObject user, Request r) {
        if (!store.leaveTypes.has(r.get("leave_type"))) throw new Failure(400, "rest_invalid_param", "Unknown leave_type");
        String from = PostEndpoints.ymd(r.get("on_or_from")), to = PostEndpoints.ymd(r.get("to"));
        if (from.isEmpty() || to.isEmpty() || to.compareTo(from) < 0) {
            throw new Failure(400, "rest_invalid_param", "to must be a date from on_or_from on");
        }
        JsonObject leave = add(store, "leave", user, r);
        copyFields(r, leave);
        leave.addProperty("status", "pending");
        return added("leave_ID", leave);
    }

    /**
     * listAndAddNotice/v2/notice with a post_title: a broadcast {post_title, post_content, designation
     * (the group), block_panchayat (the office), department, [downloadable_link file], [notice_image file]},
     * kept in the shape the notice list serves.
     */
    static JsonElement addNotice(Store store, Request r) {
        JsonObject user = requester(store, r);
        required(r, "post_title");
        required(r, "post_content");
        JsonObject department = store.find("departments", "departments_ID", r.get("department"));
        JsonObject notice = new JsonObject();
        notice.addProperty("notice_ID", store.nextId());
        notice.addProperty("notice_title", r.get("post_title"));
        notice.addProperty("notice_content", r.get("post_content"));
        notice.addProperty("notice_date", PostEndpoints.date(r.get("post_date")));
        notice.addProperty("department_ID", r.get("department"));
        notice.addProperty("department", department == null ? "" : str(department, "departments_title"));
        notice.addProperty("designation_ID", r.get("designation"));
        notice.addProperty("block_panchayat_ID", r.get("block_panchayat"));
        notice.addProperty("notice_banner_image", r.files.getOrDefault("notice_image", ""));
        notice.addProperty("downloadable_link", r.files.getOrDefault("downloadable_link", ""));
        notice.addProperty("post_author", str(user, "ID"));
        store.notices.add(notice);
        return added("notice_ID", notice);
    }

    /** Whether a broadcast reaches the user: his own, else one for his group and office where it names them. */
    static boolean addressedTo(Store store, JsonObject notice, JsonObject user) {
        String group = str(notice, "designation_ID"), office = str(notice, "block_panchayat_ID");
        return str(notice, "post_author").equals(str(user, "ID")) || (group.isEmpty() || group.equals(str(user, "designation")))
                && (office.isEmpty() || PostEndpoints.reaches(store, user, Collections.singletonList(office)));
    }

    /**
     * An inspection of a new work (project_progress with a project_title and no project_id) first
     * adds that work from the fields sent; the progress is then posted on it.
     */
    static void addInspectedWork(Store store, JsonObject user, Request r) {
        if (!r.get("post_type").equals("project_progress") || !r.get("project_id").isEmpty()
                || r.get("project_title").isEmpty()) return;
        JsonObject work = add(store, "project", user, r);
        copyFields(r, work);
        work.addProperty("post_title", r.get("project_title"));
        r.params.put("project_id", str(work, "ID"));
    }

    private static void required(Request r, String field) {
        if (r.get(field).isEmpty()) throw new Failure(400, "rest_missing_param", field + " is required");
    }
}
