package com.lorvinia.android.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One entry of a scheme's "reporting_parameters" in the search parameters. Callers keep its raw
 * JSON with setJsonObject, and the inspection statuses are read from that JSON.
 */
public class Sector {

    @SerializedName("sectorid")
    String id;
    @SerializedName("sectorname")
    String name;

    transient String jsonObject;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * The project_inspection_status_name of each entry of project_inspection_status, in order.
     * Empty when no JSON was set or it has no such array.
     */
    public ArrayList<String> getStatus() {
        ArrayList<String> statuses = new ArrayList<>();
        if (jsonObject == null)
            return statuses;

        try {
            JSONArray array = new JSONObject(jsonObject).optJSONArray("project_inspection_status");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject statusObject = array.optJSONObject(i);
                    if (statusObject != null)
                        statuses.add(statusObject.optString("project_inspection_status_name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statuses;
    }
}
