/*
 * Represents one project as Gson reads it: strings for id, name, banner and category, a nested
 * ProjectInfo from the "others" key, and arrays of progress entries and comments. Getters replace
 * a missing category with an empty string and missing arrays with new empty arrays, so callers can
 * iterate without null checks. Parcelling writes the nested object with writeParcelable, the
 * arrays with writeTypedArray and the strings plainly, and the Parcel constructor reads them back
 * in the same order using the nested types' CREATORs and class loader.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Project implements Parcelable {

    @SerializedName("others")
    ProjectInfo projectInfo;
    @SerializedName("project_ID")
    String projectId;
    @SerializedName("project_name")
    String name;
    @SerializedName("project_banner_image")
    String bannerImage;
    @SerializedName("project_progress_array")
    ProjectProgress[] projectProgressArray;
    @SerializedName("comments_array")
    ProjectComment[] projectCommentArray;
    @SerializedName("project_category")
    String category;
    /**
     * Has no SerializedName and is filled through setJsonObject; it and category are parcelled but
     * toString omits both.
     */
    String jsonObject;

    public Project() {
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public ProjectProgress[] getProjectProgressArray() {
        // When the field is null a new zero-length array is made on each call, so anything written
        // into the returned array is not kept on the project.
        return projectProgressArray == null ? new ProjectProgress[0] : projectProgressArray;
    }

    public ProjectComment[] getProjectCommentArray() {
        return projectCommentArray == null ? new ProjectComment[0] : projectCommentArray;
    }

    public String getCategory() {
        return category == null ? "" : category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "Project{" +
                "projectInfo=" + projectInfo +
                ", projectId=" + projectId +
                ", name='" + name + '\'' +
                ", bannerImage='" + bannerImage + '\'' +
                ", projectProgressArray=" + Arrays.toString(projectProgressArray) +
                ", projectCommentArray=" + Arrays.toString(projectCommentArray) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.projectInfo, flags);
        dest.writeString(this.projectId);
        dest.writeString(this.name);
        dest.writeString(this.bannerImage);
        // A null array goes into the Parcel as a length marker of -1 and createTypedArray turns it
        // back into null, which the getters then report as empty.
        dest.writeTypedArray(this.projectProgressArray, flags);
        dest.writeTypedArray(this.projectCommentArray, flags);
        dest.writeString(this.category);
        dest.writeString(this.jsonObject);
    }

    protected Project(Parcel in) {
        // readParcelable is given ProjectInfo's class loader so it can find the class when
        // rebuilding the nested object.
        this.projectInfo = in.readParcelable(ProjectInfo.class.getClassLoader());
        this.projectId = in.readString();
        this.name = in.readString();
        this.bannerImage = in.readString();
        this.projectProgressArray = in.createTypedArray(ProjectProgress.CREATOR);
        this.projectCommentArray = in.createTypedArray(ProjectComment.CREATOR);
        this.category = in.readString();
        this.jsonObject = in.readString();
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel source) {
            return new Project(source);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
