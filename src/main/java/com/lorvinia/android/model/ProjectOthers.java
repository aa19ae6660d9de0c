/*
 * Wraps the single JSON field project_cost. It round-trips that value through a Parcel, with
 * writeToParcel and the Parcel constructor each handling one string, and Android rebuilds
 * instances through CREATOR.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProjectOthers implements Parcelable {

    @SerializedName("project_cost")
    String projectCost;



    /**
     * No-argument constructor that Gson can use; projectCost stays null until the JSON sets it.
     */
    public ProjectOthers() {
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.projectCost);

    }

    protected ProjectOthers(Parcel in) {

        // Reads the only string that writeToParcel wrote, so the two must stay in step if fields
        // are added.
        this.projectCost = in.readString();
    }

    public static final Parcelable.Creator<ProjectOthers> CREATOR = new Parcelable.Creator<ProjectOthers>() {
        @Override
        public ProjectOthers createFromParcel(Parcel source) {
            return new ProjectOthers(source);
        }

        @Override
        public ProjectOthers[] newArray(int size) {
            return new ProjectOthers[size];
        }
    };
}
