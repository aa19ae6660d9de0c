/*
 * Holds one designation record that Gson fills from the JSON keys named in the annotations, and
 * lets it move between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor move the five strings in one fixed order, and CREATOR hands that constructor to the
 * framework.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Designation implements Parcelable {

    @SerializedName("designation_ID")
    String id;
    @SerializedName("designation_order")
    String order;
    @SerializedName("designation_title")
    String name;
    @SerializedName("designation_content")
    String content;
    @SerializedName("designation_banner_image")
    String image;

    /**
     * Builds a partial record with only id and name; order, content and image stay null until Gson
     * or a Parcel fills them.
     */
    public Designation(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getOrder() {
        return order;
    }

    /**
     * Maps a missing title to an empty string so callers can display or compare it without a null
     * check; the other getters return null as stored.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "Designation{" +
                "id='" + id + '\'' +
                ", order='" + order + '\'' +
                ", name='" + name + '\'' +
                ", content='" + content + '\'' +
                ", image='" + image + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, order, name, content, image must match the reads in the Parcel
        // constructor exactly, because a Parcel keeps no field names; moving one write shifts
        // every later value on read.
        dest.writeString(this.id);
        dest.writeString(this.order);
        dest.writeString(this.name);
        dest.writeString(this.content);
        dest.writeString(this.image);
    }

    public Designation() {
    }

    protected Designation(Parcel in) {
        this.id = in.readString();
        this.order = in.readString();
        this.name = in.readString();
        this.content = in.readString();
        this.image = in.readString();
    }

    public static final Creator<Designation> CREATOR = new Creator<Designation>() {
        @Override
        public Designation createFromParcel(Parcel source) {
            return new Designation(source);
        }

        @Override
        public Designation[] newArray(int size) {
            return new Designation[size];
        }
    };
}
