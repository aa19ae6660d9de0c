/*
 * Describes one menu entry: a display name, an icon reference, an endpoint, a post-type slug read
 * by Gson from "post_type", a pagination flag and an optional int resource. It moves between
 * components as a Parcelable whose write and read orders must match.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Menu implements Parcelable {

    String name, icon, endpoint;
    /**
     * pagination has no setter or constructor argument, so it is set only by Gson from a
     * "pagination" key or by a Parcel; otherwise it stays false.
     */
    boolean pagination;
    @SerializedName("post_type")
    String slug;
    /**
     * resId stays -1 unless the five-argument constructor supplies one; toString leaves it out.
     */
    int resId = -1;

    public Menu() {
    }

    public Menu(String name, String icon, String endpoint, String slug) {
        this.name = name;
        this.icon = icon;
        this.endpoint = endpoint;
        this.slug = slug;
    }

    public Menu(String name, String icon, String endpoint, String slug, int resId) {
        this.name = name;
        this.icon = icon;
        this.endpoint = endpoint;
        this.slug = slug;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean isPagination() {
        return pagination;
    }

    public String getSlug() {
        return slug;
    }

    public int getResId() {
        return resId;
    }

    @Override
    public String toString() {
        return "Menu{" +
                "name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", pagination=" + pagination +
                ", slug='" + slug + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.endpoint);
        // The wire order is name, icon, endpoint, pagination byte, resId, slug, which differs from
        // the field declaration order; the Parcel constructor reads this same sequence, so both
        // must change together.
        dest.writeByte(this.pagination ? (byte) 1 : (byte) 0);
        dest.writeInt(this.resId);
        dest.writeString(this.slug);
    }

    protected Menu(Parcel in) {
        this.name = in.readString();
        this.icon = in.readString();
        this.endpoint = in.readString();
        this.pagination = in.readByte() != 0;
        this.resId = in.readInt();
        this.slug = in.readString();
    }

    public static final Creator<Menu> CREATOR = new Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel source) {
            return new Menu(source);
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };
}
