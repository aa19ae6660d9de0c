/*
 * Pairs an id with a display name, and can optionally carry a JSON object stored as text. Equality
 * and hashing use trimmed values: names match ignoring case, ids must match exactly. getJsonObject
 * parses the stored text each time it is called. All three strings round-trip through a Parcel in
 * a fixed order.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchParam implements Parcelable {

    String id;
    String name;
    /**
     * Stored as raw JSON text so it can go into a Parcel as a plain string.
     */
    String jsonObject;

    public SearchParam(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Trims on every read. Because it calls trim on the field, id must be non-null before this,
     * equals or hashCode is called.
     */
    public String getId() {
        return id.trim();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name.trim();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when no text was set. Otherwise it parses a new object on each call. If parsing
     * fails, the stack trace is printed and an empty JSONObject is returned instead of throwing.
     */
    public JSONObject getJsonObject() {
        if(jsonObject == null)
            return null;
        JSONObject jsonObject = new JSONObject();
        try {
             jsonObject = new JSONObject(this.jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "SearchParam{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", jsonObject='" + jsonObject + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof  SearchParam)){
            return false;
        }
        SearchParam searchParam = (SearchParam)obj;
        // Both sides are compared after trimming, so an id of " 5 " with name "Roads" equals an id
        // of "5" with name "roads".
        return getName().equalsIgnoreCase( searchParam.getName()) && getId().equals(searchParam.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the trimmed id. This stays consistent with equals, because equal objects
        // always have equal trimmed ids, while objects that differ only in name share a hash.
        return getId().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, name, jsonObject must match the reads in the Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.jsonObject);
    }

    protected SearchParam(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.jsonObject = in.readString();

    }

    public static final Parcelable.Creator<SearchParam> CREATOR = new Parcelable.Creator<SearchParam>() {
        @Override
        public SearchParam createFromParcel(Parcel source) {
            return new SearchParam(source);
        }

        @Override
        public SearchParam[] newArray(int size) {
            return new SearchParam[size];
        }
    };
}
