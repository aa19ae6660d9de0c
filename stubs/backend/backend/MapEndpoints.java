// Stand-in for the app's backend server: a work's position set from the device, the dashboard's
// charts counted from the works (see ListEndpoints) and their progress, and the geo-fence reports of
// the tracking service, kept as one geo_fencing record a day per user.
package backend;

import backend.StubBackend.Failure;
import backend.StubBackend.Handler;
import backend.StubBackend.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.PostEndpoints.added;
import static backend.PostEndpoints.blocks;
import static backend.PostEndpoints.requester;
import static backend.Store.str;

final class MapEndpoints {

    private final Store store;
    private final ListEndpoints works;

    private MapEndpoints(Store store) {
        this.store = store;
        this.works = new ListEndpoints(store);
    }

    static void register(Map<String, Handler> routes, Store store) {
        MapEndpoints e = new MapEndpoints(store);
        routes.put("addLocation/v2/Project", e::addLocation);
        routes.put("graphs/v2/byservice", e::graphs);
    }

    /** {project_id, latitude, longitude, role}: the work, asset or landmark now lies where the device is. */
    private JsonElement addLocation(Request r) {
        requester(store, r);
        JsonObject work = store.post(r.get("project_id"));
        if (work == null || !str(work, "post_type").matches("project|important_assets|geo_tag")) {
            throw new Failure(404, "rest_post_invalid", "No such work");
        }
        try {
            Double.parseDouble(r.get("latitude"));
            Double.parseDouble(r.get("longitude"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "rest_invalid_param", "latitude and longitude must be numbers");
        }
        work.addProperty("latitude", r.get("latitude"));
        work.addProperty("longitude", r.get("longitude"));
        return added("post_id", work);
    }

    /**
     * {scheme, sector, project_inspection_status_name, jurisdiction, duration (a TimeFilter id)} ->
     * charts: "Works by status" and "Physical progress", one slice for each entry of the search
     * parameters' project_status and physical_progress. They count the projects of the sector,
     * sub-sector and service (as the works lists choose them) in the jurisdiction that were added or
     * reported on in the duration (today, week, month or year up to now; any other id: ever), each
     * by its latest progress entry (else its own status; no progress is "0"). The status sent is not
     * a filter: the charts count every status.
     */
    private JsonElement graphs(Request r) {
        requester(store, r);
        Request filters = new Request(r.method, r.baseUrl);
        filters.params.putAll(r.params);
        filters.params.remove("status");
        String since = since(r.get("duration"));
        JsonObject statuses = store.searchParams.getAsJsonObject("project_status");
        JsonObject progresses = store.searchParams.getAsJsonObject("physical_progress");
        int[] byStatus = new int[statuses.size()];
        int[] byProgress = new int[progresses.size()];
        for (JsonObject work : works.works(filters)) {
            if (!r.get("jurisdiction").isEmpty()
                    && !PostEndpoints.within(store, PostEndpoints.places(store, work), r.get("jurisdiction"))) continue;
            List<JsonObject> progress = works.children(work, "project_progress", "project_id");
            boolean inDuration = str(work, "date").compareTo(since) >= 0;
            for (JsonObject entry : progress) inDuration |= str(entry, "date").compareTo(since) >= 0;
            if (!inDuration) continue;
            JsonObject latest = progress.isEmpty() ? null : progress.get(progress.size() - 1);
            String status = latest == null || str(latest, "status").isEmpty() ? str(work, "status") : str(latest, "status");
            String physical = latest == null || str(latest, "physical_progress").isEmpty() ? "0" : str(latest, "physical_progress");
            count(statuses, status, byStatus);
            count(progresses, physical, byProgress);
        }
        JsonArray charts = new JsonArray();
        charts.add(chart("Works by status", statuses, byStatus));
        charts.add(chart("Physical progress", progresses, byProgress));
        JsonObject response = new JsonObject();
        response.add("charts", charts);
        return response;
    }

    /** Counts the value under the index of its key (matched ignoring case) among the keys. */
    private static void count(JsonObject keys, String value, int[] counts) {
        int i = 0;
        for (String key : keys.keySet()) {
            if (key.equalsIgnoreCase(value)) counts[i]++;
            i++;
        }
    }

    private static JsonObject chart(String title, JsonObject names, int[] counts) {
        JsonArray data = new JsonArray();
        int i = 0;
        for (Map.Entry<String, JsonElement> e : names.entrySet()) {
            JsonObject slice = new JsonObject();
            slice.addProperty("name", e.getValue().getAsString());
            slice.addProperty("y", counts[i++]);
            data.add(slice);
        }
        JsonObject chart = new JsonObject();
        chart.addProperty("GraphTitle", title);
        chart.add("graphdata", data);
        return chart;
    }

    /** The first moment ("yyyy-MM-dd HH:mm:ss") of the duration's period, or "" for all time. */
    private static String since(String duration) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        if (duration.equals("week")) start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        else if (duration.equals("month")) start.set(Calendar.DAY_OF_MONTH, 1);
        else if (duration.equals("year")) start.set(Calendar.DAY_OF_YEAR, 1);
        else if (!duration.equals("today")) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(start.getTime());
    }

    /**
     * The author's geo_fencing record of the day the report was sent, made by the first report of
     * the day with the centre of the author's first block; each report adds its position to the
     * record's movement (by the time it was sent) and counts as one crossing.
     */
    static JsonObject geoFencingOfDay(Store store, JsonObject user, Request r) {
        String date = PostEndpoints.date(r.get("post_date"));
        JsonObject record = null;
        for (JsonObject post : store.posts) {
            if (str(post, "post_type").equals("geo_fencing") && str(post, "author").equals(str(user, "ID"))
                    && str(post, "date").startsWith(date.substring(0, 10))) record = post;
        }
        if (record == null) {
            record = PostEndpoints.add(store, "geo_fencing", user, r);
            List<String> blocks = blocks(user);
            JsonObject block = blocks.isEmpty() ? null : store.find("category", "cat_ID", blocks.get(0));
            record.addProperty("geo_fencing_block_panchayat_latitude", block == null ? "" : str(block, "latitude"));
            record.addProperty("geo_fencing_block_panchayat_longitude", block == null ? "" : str(block, "longitude"));
        }
        JsonObject movement = str(record, "movement").isEmpty() ? new JsonObject()
                : new JsonParser().parse(str(record, "movement")).getAsJsonObject();
        JsonObject point = new JsonObject();
        point.addProperty("latitude", r.get("latitude"));
        point.addProperty("longitude", r.get("longitude"));
        movement.add(date.substring(11), point);
        record.addProperty("movement", movement.toString());
        record.addProperty("crossed", String.valueOf(movement.size()));
        return record;
    }
}
