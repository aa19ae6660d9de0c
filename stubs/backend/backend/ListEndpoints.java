// Stand-in for the app's backend server: the list endpoints computed from the posts (see
// PostEndpoints): leave applications and their decision, the staff report of a day, the admin
// report's counts, and works (projects, important assets, landmarks) by place or by distance.
package backend;

import backend.StubBackend.Failure;
import backend.StubBackend.Handler;
import backend.StubBackend.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static backend.PostEndpoints.approver;
import static backend.PostEndpoints.blocks;
import static backend.PostEndpoints.names;
import static backend.PostEndpoints.newestFirst;
import static backend.PostEndpoints.page;
import static backend.PostEndpoints.places;
import static backend.PostEndpoints.requester;
import static backend.PostEndpoints.within;
import static backend.Store.str;

final class ListEndpoints {

    /** The fields of a work's "others" the app reads (model/ProjectInfo), copied as stored. */
    private static final String[] WORK_FIELDS = {"estimated_value", "project_cost", "date_of_agreement",
            "date_of_completion", "name_of_contractor", "address_of_contractor", "mobile_number_of_contractor", "remarks",
            "grievance_registered", "grievance_disposed", "start_time", "revised_date_of_completion"};
    /** The fields of a progress entry the app reads (model/ProjectProgress), copied as stored. */
    private static final String[] PROGRESS_FIELDS = {"physical_progress", "total_payment_release_till_date",
            "last_payment_release_date", "reporting_date", "project_inspection_status", "status"};

    private final Store store;

    ListEndpoints(Store store) {
        this.store = store;
    }

    static void register(Map<String, Handler> routes, Store store) {
        ListEndpoints e = new ListEndpoints(store);
        routes.put("registerLeaveBy/v2/user", e::leave);
        routes.put("listUserInfoAdvance/v2/user", e::staffReport);
        routes.put("generateReport/v2/User", e::report);
        routes.put("projectByCatDeptStatus/v2/projects", e::worksByPlace);
        routes.put("projectByLatLongDistance/v2/user", e::worksNearby);
    }

    /**
     * {status, leave_ID, leave_balance_ID}: an approver approves or rejects a pending application.
     * Otherwise {paged, [jurisdiction]} lists the applications, newest first: an approver's own and
     * those of the users of his blocks, anyone else's own; with leaveBalance, leave_approver and
     * message.leave_type. An application itself, leave_type sent, is the leave form's (FormEndpoints).
     */
    private JsonElement leave(Request r) {
        JsonObject user = requester(store, r);
        if (r.has("leave_ID")) return decide(user, r);
        if (r.has("leave_type")) return FormEndpoints.applyLeave(store, user, r);

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : newestFirst(store.posts)) {
            if (!str(post, "post_type").equals("leave")) continue;
            JsonObject applicant = store.userById(str(post, "author"));
            boolean mine = str(post, "author").equals(str(user, "ID"));
            if (!mine && !(approver(user) && applicant != null && PostEndpoints.reaches(store, user, blocks(applicant)))) continue;
            if (!r.get("jurisdiction").isEmpty() && !within(store, places(store, post), r.get("jurisdiction"))) continue;
            found.add(post);
        }
        JsonArray list = new JsonArray();
        for (JsonObject post : page(store, found, r)) list.add(leave(post, r));
        JsonObject message = new JsonObject();
        message.add("leave_type", store.leaveTypes.deepCopy());
        JsonObject response = new JsonObject();
        response.add("leaveDetails", list);
        response.addProperty("leave_approver", approver(user));
        response.add("message", message);
        return response;
    }

    /** An application as model/Leave reads it; verified is set only once it is approved. */
    private JsonObject leave(JsonObject post, Request r) {
        JsonObject applicant = store.userById(str(post, "author"));
        JsonObject out = new JsonObject();
        out.addProperty("leave_ID", str(post, "ID"));
        for (String key : new String[]{"leave_type", "half_day", "on_or_from", "to", "status", "excluded_dates",
                "leave_sanctioning_authority"}) {
            out.addProperty(key, str(post, key));
        }
        out.addProperty("no_of_days", (long) parse(str(post, "no_of_days")));
        out.addProperty("application", r.url(str(post, "application")));
        out.addProperty("designation", PostEndpoints.designation(store, applicant));
        out.addProperty("block_panchayat", names(store, places(store, post)));
        out.addProperty("user_name", str(applicant, "mobilenumber"));
        out.addProperty("first_name", str(applicant, "first_name"));
        out.addProperty("last_name", str(applicant, "last_name"));
        out.addProperty("verified", str(post, "status").equals("approved") ? "1" : null);
        out.addProperty("profile_pic", PostEndpoints.picture(applicant, r));
        JsonObject balance = store.leaveBalance(str(applicant, "ID")).deepCopy();
        balance.remove("user_ID");
        out.add("leaveBalance", balance);
        return out;
    }

    /** Approving takes the days off the applicant's balance of that leave type. */
    private JsonElement decide(JsonObject user, Request r) {
        JsonObject leave = store.post(r.get("leave_ID"));
        if (leave == null || !str(leave, "post_type").equals("leave")) {
            throw new Failure(404, "rest_leave_invalid", "No such leave application");
        }
        String status = r.get("status");
        if (!approver(user)) throw new Failure(403, "rest_forbidden", "Only a leave approver can decide");
        if (!Arrays.asList("approved", "rejected").contains(status)) {
            throw new Failure(400, "rest_invalid_param", "status must be approved or rejected");
        }
        if (!str(leave, "status").equals("pending")) {
            throw new Failure(409, "rest_leave_decided", "This leave is already " + str(leave, "status"));
        }
        if (status.equals("approved")) {
            JsonObject balance = store.leaveBalance(str(leave, "author"));
            if (!r.get("leave_balance_ID").isEmpty() && !str(balance, "leave_balance_ID").equals(r.get("leave_balance_ID"))) {
                throw new Failure(400, "rest_invalid_param", "leave_balance_ID is not the applicant's balance");
            }
            String type = str(leave, "leave_type");
            balance.addProperty(type, number(parse(str(balance, type)) - parse(str(leave, "no_of_days"))));
        }
        leave.addProperty("status", status);
        leave.addProperty("leave_sanctioning_authority", PostEndpoints.name(user));
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty("message", "Leave has been " + status);
        return response;
    }

    /**
     * {search_date (dd/MM/yyyy), [jurisdiction], [mystaf_search_options], paged}: the users of the
     * requester's blocks (himself left out) on that day: Present with an arrival that day, else On
     * Leave with an approved leave covering it (excluded dates left out), else Absent; a geo-fence
     * record that day makes geofencingcrossed Y. total_count counts all of them, users lists those
     * the option picks (all, present, absent, on_leave, geofencingcrossed).
     */
    private JsonElement staffReport(Request r) {
        JsonObject user = requester(store, r);
        String day = r.get("search_date");
        String option = r.get("mystaf_search_options");
        int present = 0, absent = 0, leave = 0, crossed = 0;
        List<JsonObject> staff = new ArrayList<>();
        for (JsonObject member : store.users.values()) {
            if (member == user || !PostEndpoints.reaches(store, user, blocks(member))) continue;
            if (!r.get("jurisdiction").isEmpty() && !within(store, blocks(member), r.get("jurisdiction"))) continue;
            JsonObject row = staffRow(member, day, r);
            String status = str(row, "user_status");
            boolean geo = str(row, "geofencingcrossed").equals("Y");
            present += status.equals("Present") ? 1 : 0;
            absent += status.equals("Absent") ? 1 : 0;
            leave += status.equals("On Leave") ? 1 : 0;
            crossed += geo ? 1 : 0;
            if (option.isEmpty() || option.equals("all") || (option.equals("geofencingcrossed") && geo)
                    || status.replace(' ', '_').equalsIgnoreCase(option)) staff.add(row);
        }
        JsonObject total = new JsonObject();
        total.addProperty("total_present", present);
        total.addProperty("total_absent", absent);
        total.addProperty("total_inleave", leave);
        total.addProperty("total_geofancedCrossed", crossed);
        JsonArray list = new JsonArray();
        for (JsonObject row : page(store, staff, r)) list.add(row);
        JsonObject response = new JsonObject();
        response.addProperty("users_count", String.valueOf(present + absent + leave));
        response.add("total_count", total);
        response.add("users", list);
        return response;
    }

    private JsonObject staffRow(JsonObject member, String day, Request r) {
        String id = str(member, "ID");
        JsonObject attendance = null;
        boolean onLeave = false, crossed = false;
        JsonObject row = new JsonObject();
        for (String type : postTypes()) row.addProperty(type + "_total_count", 0);
        for (JsonObject post : store.posts) {
            if (!str(post, "author").equals(id)) continue;
            String type = str(post, "post_type");
            row.addProperty(type + "_total_count", row.get(type + "_total_count").getAsInt() + 1);
            if (type.equals("attendance") && str(post, "arrival").startsWith(day)) attendance = post;
            if (type.equals("geo_fencing") && str(post, "date").startsWith(PostEndpoints.ymd(day))) crossed = true;
            if (type.equals("leave") && str(post, "status").equals("approved") && covers(post, day)) onLeave = true;
        }
        row.addProperty("author_id", id);
        row.addProperty("user_name", PostEndpoints.name(member));
        row.addProperty("user_designation", PostEndpoints.designation(store, member));
        row.addProperty("user_location", names(store, blocks(member)));
        row.addProperty("user_mobile", str(member, "mobilenumber"));
        row.addProperty("user_profile_pic", PostEndpoints.picture(member, r));
        row.addProperty("verified", str(member, "verified"));
        row.addProperty("user_status", attendance != null ? "Present" : onLeave ? "On Leave" : "Absent");
        row.addProperty("geofencingcrossed", crossed ? "Y" : "N");
        row.addProperty("from_out_side_of_geo_fence", attendance == null ? "" : str(attendance, "from_out_side_of_geo_fence"));
        row.addProperty("on_duty", attendance == null ? "" : str(attendance, "on_duty"));
        return row;
    }

    /** Whether the leave runs over the day (dd/MM/yyyy) and does not exclude it. */
    private static boolean covers(JsonObject leave, String day) {
        String ymd = PostEndpoints.ymd(day);
        return !ymd.isEmpty() && ymd.compareTo(PostEndpoints.ymd(str(leave, "on_or_from"))) >= 0
                && ymd.compareTo(PostEndpoints.ymd(str(leave, "to"))) <= 0 && !str(leave, "excluded_dates").contains(day);
    }

    /** {start_date, end_date (yyyy-MM-dd), jurisdiction} -> "<post_type>_count" for every post type. */
    private JsonElement report(Request r) {
        requester(store, r);
        JsonObject response = new JsonObject();
        for (String type : postTypes()) {
            int count = 0;
            for (JsonObject post : store.posts) {
                if (str(post, "post_type").equals(type)
                        && PostEndpoints.inRange(str(post, "date"), r.get("start_date"), r.get("end_date"))
                        && (r.get("jurisdiction").isEmpty() || within(store, places(store, post), r.get("jurisdiction")))) {
                    count++;
                }
            }
            response.addProperty(type + "_count", count);
        }
        return response;
    }

    private TreeSet<String> postTypes() {
        TreeSet<String> types = new TreeSet<>();
        for (JsonObject post : store.posts) types.add(str(post, "post_type"));
        return types;
    }

    /**
     * {category_id, department_id, status, ..., paged} -> projects, newest first, a page of them. A work
     * without a department (a landmark) passes the department filter.
     */
    private JsonElement worksByPlace(Request r) {
        requester(store, r);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject work : newestFirst(works(r))) {
            if (!r.get("category_id").isEmpty() && !within(store, places(store, work), r.get("category_id"))) continue;
            String department = department(work);
            if (!r.get("department_id").isEmpty() && !department.isEmpty() && !department.equals(r.get("department_id"))) continue;
            found.add(work);
        }
        return projects(page(store, found, r), r);
    }

    /** {search_radius (km), mylat, mylong, ...} -> the projects within that distance, nearest first. */
    private JsonElement worksNearby(Request r) {
        requester(store, r);
        double lat = parse(r.get("mylat")), lng = parse(r.get("mylong")), radius = parse(r.get("search_radius"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject work : works(r)) {
            if (!str(work, "latitude").isEmpty() && distance(work, lat, lng) <= radius) found.add(work);
        }
        found.sort(Comparator.comparingDouble(w -> distance(w, lat, lng)));
        return projects(found, r);
    }

    /**
     * The works of the kind project_inspection_status_name asks for: nearbyassets the important
     * assets, nearbylandmark the landmarks (geo_tag), nearbyproject the projects, any other name the
     * projects of that inspection status (their own or one of their progress entries'). Filters:
     * status, scheme (sector ID) and sector (sub-sector ID); a work without the field (a landmark) passes.
     */
    List<JsonObject> works(Request r) {
        String kind = r.get("project_inspection_status_name");
        String type = kind.equals("nearbyassets") ? "important_assets" : kind.equals("nearbylandmark") ? "geo_tag" : "project";
        String service = kind.startsWith("nearby") ? "" : kind;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : store.posts) {
            if (!str(post, "post_type").equals(type)) continue;
            if (!r.get("status").isEmpty() && !str(post, "status").isEmpty() && !str(post, "status").equalsIgnoreCase(r.get("status"))) continue;
            String scheme = field(post, "scheme", "project_scheme"), sector = field(post, "sector", "project_sector");
            if (!r.get("scheme").isEmpty() && !scheme.isEmpty() && !scheme.equals(r.get("scheme"))) continue;
            if (!r.get("sector").isEmpty() && !sector.isEmpty() && !sector.equals(r.get("sector"))) continue;
            if (!service.isEmpty() && !inspectedAs(post, service)) continue;
            found.add(post);
        }
        return found;
    }

    private boolean inspectedAs(JsonObject work, String service) {
        if (str(work, "project_inspection_status").equals(service)) return true;
        for (JsonObject progress : children(work, "project_progress", "project_id")) {
            if (str(progress, "project_inspection_status").equals(service)) return true;
        }
        return false;
    }

    private JsonObject projects(List<JsonObject> works, Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject work : works) list.add(project(work, r));
        JsonObject response = new JsonObject();
        response.add("projects", list);
        return response;
    }

    /**
     * A work as model/Project reads it: project_ID, project_name, project_banner_image,
     * project_category, others{...}, project_progress_array (its project_progress posts) and
     * comments_array (its comment posts, post_ID naming the work).
     */
    JsonObject project(JsonObject work, Request r) {
        String schemeId = field(work, "scheme", "project_scheme"), sectorId = field(work, "sector", "project_sector");
        JsonObject others = new JsonObject();
        others.addProperty("latitude", str(work, "latitude"));
        others.addProperty("longitude", str(work, "longitude"));
        others.addProperty("department_ID", department(work));
        JsonObject dept = store.find("departments", "departments_ID", department(work));
        others.addProperty("department", dept == null ? "" : str(dept, "departments_title"));
        others.addProperty("scheme_ID", schemeId);
        JsonObject scheme = store.find("scheme", "scheme_ID", schemeId);
        others.addProperty("scheme", scheme == null ? "" : str(scheme, "scheme_title"));
        others.addProperty("sector_ID", sectorId);
        others.addProperty("sector", sectorName(scheme, sectorId));
        others.addProperty("financial_year_ID", str(work, "financial_year"));
        others.addProperty("financial_year", financialYear(str(work, "financial_year")));
        for (String key : WORK_FIELDS) others.addProperty(key, str(work, key));
        others.addProperty("status", str(work, "status"));
        others.addProperty("verified", str(work, "verified").isEmpty() ? "0" : str(work, "verified"));

        JsonArray progress = new JsonArray();
        for (JsonObject entry : children(work, "project_progress", "project_id")) {
            JsonObject p = new JsonObject();
            p.addProperty("project_id", str(work, "ID"));
            p.addProperty("project_progress_ID", str(entry, "ID"));
            p.addProperty("project_progress_name", PostEndpoints.title(entry));
            p.addProperty("project_progress_banner_image", r.url(PostEndpoints.image(entry)));
            for (String key : PROGRESS_FIELDS) p.addProperty(key, str(entry, key));
            p.addProperty("financial_year_ID", str(entry, "financial_year"));
            p.addProperty("financial_year", financialYear(str(entry, "financial_year")));
            p.addProperty("sector_ID", sectorId);
            p.addProperty("sector", sectorName(scheme, sectorId));
            p.addProperty("verified", str(entry, "verified").isEmpty() ? "0" : str(entry, "verified"));
            progress.add(p);
        }
        JsonArray comments = new JsonArray();
        for (JsonObject entry : children(work, "comment", "post_ID")) {
            JsonObject commenter = store.userById(str(entry, "author"));
            JsonObject c = new JsonObject();
            c.addProperty("comment_post_title", PostEndpoints.title(work));
            c.addProperty("comment_post_ID", str(work, "ID"));
            c.addProperty("comment_ID", str(entry, "ID"));
            c.addProperty("commenter_name", commenter == null ? "" : PostEndpoints.name(commenter));
            c.addProperty("commenter_address", str(entry, "address"));
            c.addProperty("commenter_mobilenumber", commenter == null ? "" : str(commenter, "mobilenumber"));
            c.addProperty("commenter_email", commenter == null ? "" : str(commenter, "user_email"));
            c.addProperty("commenter_comment", str(entry, "comment"));
            c.addProperty("comment_date", str(entry, "date"));
            c.addProperty("comment_image", r.url(PostEndpoints.image(entry)));
            comments.add(c);
        }

        JsonObject project = new JsonObject();
        project.addProperty("project_ID", str(work, "ID"));
        project.addProperty("project_name", PostEndpoints.title(work));
        project.addProperty("project_banner_image", r.url(PostEndpoints.image(work)));
        project.addProperty("project_category", names(store, places(store, work)));
        project.add("others", others);
        project.add("project_progress_array", progress);
        project.add("comments_array", comments);
        return project;
    }

    /** The posts of the type whose key names the work, oldest first. */
    List<JsonObject> children(JsonObject work, String type, String key) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : store.posts) {
            if (str(post, "post_type").equals(type) && str(post, key).equals(str(work, "ID"))) found.add(post);
        }
        return found;
    }

    /** The work's department: as sent, else the department whose schemes hold its scheme. */
    private String department(JsonObject work) {
        if (!str(work, "department").isEmpty()) return str(work, "department");
        String schemeId = field(work, "scheme", "project_scheme");
        for (JsonElement e : store.searchParams.getAsJsonArray("departments")) {
            JsonArray schemes = e.getAsJsonObject().getAsJsonArray("departments_scheme");
            for (JsonElement s : schemes == null ? new JsonArray() : schemes) {
                if (str(s.getAsJsonObject(), "scheme_ID").equals(schemeId)) return str(e.getAsJsonObject(), "departments_ID");
            }
        }
        return "";
    }

    private static String sectorName(JsonObject scheme, String sectorId) {
        if (scheme == null || !scheme.has("reporting_parameters")) return "";
        for (JsonElement e : scheme.getAsJsonArray("reporting_parameters")) {
            if (str(e.getAsJsonObject(), "sectorid").equals(sectorId)) return str(e.getAsJsonObject(), "sectorname");
        }
        return "";
    }

    private String financialYear(String id) {
        JsonObject year = store.find("financial_year", "ID", id);
        return year == null ? "" : str(year, "post_title");
    }

    /** The first non-empty of the fields. */
    private static String field(JsonObject post, String... keys) {
        for (String key : keys) {
            if (!str(post, key).isEmpty()) return str(post, key);
        }
        return "";
    }

    /** Kilometres from the point to the work (haversine). */
    private static double distance(JsonObject work, double lat, double lng) {
        double lat2 = parse(str(work, "latitude")), lng2 = parse(str(work, "longitude"));
        double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 6.0 as "6", 5.5 as "5.5". */
    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
