/*
 * Holds one comment record whose fields Gson fills from the JSON keys named in each
 * @SerializedName, and exposes them through read-only getters. It also implements Parcelable, so
 * an instance can travel between Android components. writeToParcel writes the ten strings in a
 * fixed order, and the Parcel constructor reads them back in that same order. Android rebuilds
 * single instances and arrays through CREATOR.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProjectComment implements Parcelable {

    /**
     * The JSON keys differ from the Java field names, so renaming a field is harmless but changing
     * an annotation value changes which JSON key fills it.
     */
    @SerializedName("comment_post_title")
    String projectName;

    @SerializedName("comment_post_ID")
    String projectId;

    @SerializedName("comment_ID")
    String commentId;

    @SerializedName("commenter_name")
    String commentName;

    @SerializedName("commenter_address")
    String commentAddress;

    @SerializedName("commenter_mobilenumber")
    String userMobile;

    @SerializedName("commenter_email")
    String userEmail;

    @SerializedName("commenter_comment")
    String userComment;

    @SerializedName("comment_date")
    String commentDate;

    @SerializedName("comment_image")
    String image;

    public String getProjectName() {
        return projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getCommentName() {
        return commentName;
    }

    public String getCommentAddress() {
        return commentAddress;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserComment() {
        return userComment;
    }

    public String getCommentDate() {
        return commentDate;
    }

    public String getImage() {
        return image;
    }

    /**
     * No-argument constructor that Gson can use before it sets the annotated fields; every field
     * starts as null.
     */
    public ProjectComment() {
    }

    @Override
    public String toString() {
        // projectId and commentId are printed without surrounding quotes, unlike the other fields.
        return "ProjectComment{" +
                "projectName='" + projectName + '\'' +
                ", projectId=" + projectId +
                ", commentId=" + commentId +
                ", commentName='" + commentName + '\'' +
                ", commentAddress='" + commentAddress + '\'' +
                ", userMobile='" + userMobile + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", userComment='" + userComment + '\'' +
                ", commentDate='" + commentDate + '\'' +
                ", image='" + image + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings are positional, so this write order must match the read order in the
        // Parcel constructor exactly; adding a field means adding it at the same position in both
        // places.
        dest.writeString(this.projectName);
        dest.writeString(this.projectId);
        dest.writeString(this.commentId);
        dest.writeString(this.commentName);
        dest.writeString(this.commentAddress);
        dest.writeString(this.userMobile);
        dest.writeString(this.userEmail);
        dest.writeString(this.userComment);
        dest.writeString(this.commentDate);
        dest.writeString(this.image);

    }

    /**
     * Reads the ten strings in the order writeToParcel wrote them; a null that was written comes
     * back as null.
     */
    protected ProjectComment(Parcel in) {
        this.projectName = in.readString();
        this.projectId = in.readString();
        this.commentId = in.readString();
        this.commentName = in.readString();
        this.commentAddress = in.readString();
        this.userMobile = in.readString();
        this.userEmail = in.readString();
        this.userComment = in.readString();
        this.commentDate = in.readString();
        this.image = in.readString();
    }

    /**
     * Android uses this creator to unparcel instances; newArray only allocates an array of nulls
     * of the given size.
     */
    public static final Parcelable.Creator<ProjectComment> CREATOR = new Parcelable.Creator<ProjectComment>() {
        @Override
        public ProjectComment createFromParcel(Parcel source) {
            return new ProjectComment(source);
        }

        @Override
        public ProjectComment[] newArray(int size) {
            return new ProjectComment[size];
        }
    };
}
