/*
 * Holds one notice as Gson parses it from the department and notice JSON keys named on each field:
 * two ids, the department name, title, content, a banner image and a download link. All seven
 * values are strings with plain getters, and the class is a Parcelable whose writeToParcel and
 * Parcel constructor move them in one fixed order.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Notice implements Parcelable {

    /**
     * deptId and noticeId are strings, so Gson keeps whatever text the JSON gives; toString prints
     * them without quotes, unlike the other string fields.
     */
    @SerializedName("department_ID")
    String deptId;
    @SerializedName("department")
    String dept;
    @SerializedName("notice_ID")
    String noticeId;
    @SerializedName("notice_title")
    String title;
    @SerializedName("notice_content")
    String content;
    @SerializedName("notice_banner_image")
    String bannerImage;
    @SerializedName("downloadable_link")
    String downloadLink;

    /**
     * The only public constructor, leaving every field null until Gson or a Parcel fills it.
     */
    public Notice() {
    }

    public String getDeptId() {
        return deptId;
    }

    public String getDept() {
        return dept;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    @Override
    public String toString() {
        return "Notice{" +
                "deptId=" + deptId +
                ", dept='" + dept + '\'' +
                ", noticeId=" + noticeId +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", bannerImage='" + bannerImage + '\'' +
                ", downloadLink='" + downloadLink + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order deptId, dept, noticeId, title, content, bannerImage, downloadLink must
        // equal the read order in the Parcel constructor, because a Parcel stores values by
        // position only.
        dest.writeString(this.deptId);
        dest.writeString(this.dept);
        dest.writeString(this.noticeId);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.bannerImage);
        dest.writeString(this.downloadLink);
    }

    protected Notice(Parcel in) {
        this.deptId = in.readString();
        this.dept = in.readString();
        this.noticeId = in.readString();
        this.title = in.readString();
        this.content = in.readString();
        this.bannerImage = in.readString();
        this.downloadLink = in.readString();
    }

    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel source) {
            return new Notice(source);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
