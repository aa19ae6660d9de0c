/*
 * Models one leave application as Gson reads it from the JSON keys in the annotations, and offers
 * display-ready values: readable and abbreviated leave types, spelled-out half-day codes, and
 * null-free strings for most text fields. leaveBalanceStr and profilePic can also be set by
 * callers after parsing. The Parcel methods write and read seventeen values in the same order;
 * verified is not among them, so after unparcelling it is null and getVerified reports "0".
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinia.android.helper.Utils;
import com.google.gson.annotations.SerializedName;

public class Leave implements Parcelable {

    @SerializedName("leave_ID")
    String id;
    @SerializedName("leave_type")
    String leaveType;
    @SerializedName("half_day")
    String dayType;
    @SerializedName("on_or_from")
    String startDate;
    @SerializedName("to")
    String endDate;
    /**
     * days is a primitive int, so a record whose JSON lacks this key keeps 0.
     */
    @SerializedName("no_of_days")
    int days;
    @SerializedName("application")
    String attachmentUrl;
    @SerializedName("status")
    String status;
    @SerializedName("designation")
    String designation;
    @SerializedName("block_panchayat")
    String panchayat;
    @SerializedName("excluded_dates")
    String excludedDates;
    @SerializedName("user_name")
    String userName;
    @SerializedName("leave_sanctioning_authority")
    String leaveSanctioningAuthority;
    @SerializedName("first_name")
    String firstName;
    @SerializedName("last_name")
    String lastName;
    @SerializedName("verified")
    String verified;

    /**
     * Has no SerializedName, so Gson fills it only when the JSON has a key matching the field's
     * own name; otherwise it stays null until setLeaveBalanceStr is called.
     */
    String leaveBalanceStr;
    @SerializedName("profile_pic")
    String profilePic;

    public Leave() {
    }

    public String getId() {
        return id;
    }

    public String getLeaveTypeReadable() {
        return Utils.beautifyString(leaveType);
    }

    public String getLeaveType() {
        return leaveType;
    }

    /**
     * Builds a two-letter code from the first letters of the first two underscore-separated parts,
     * uppercased: "casual_leave" gives "CL". The input must be non-null and hold at least two
     * non-empty parts, or split or substring throws; parts after the second are ignored.
     */
    public static String getLeaveTypeInShort(String leaveType) {
        String[] leaveTypeArr = leaveType.split("_");
        return leaveTypeArr[0].substring(0, 1).toUpperCase() + leaveTypeArr[1].substring(0, 1).toUpperCase();
    }

    public String getDayType() {
        // Starts from "NA", which is returned when the stored code is null or the literal text
        // "null"; "FN" and "AN" become "Fore Noon" and "After Noon", and any other code is
        // returned unchanged.
        String dayTypeStr = "NA";

        if (dayType == null || dayType.equals("null"))
            return dayTypeStr;

        dayTypeStr = dayType;
        if (dayType.equals("FN"))
            dayTypeStr = "Fore Noon";
        else if (dayType.equals("AN"))
            dayTypeStr = "After Noon";

        return dayTypeStr;
    }


    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getDays() {
        return days;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    /**
     * status, designation, excludedDates, the sanctioning authority, panchayat and both name parts
     * all map null to an empty string, so display code can use them directly.
     */
    public String getStatus() {
        if (status == null)
            return "";

        return status;
    }

    public String getDesignation() {
        return designation == null ? "" : designation;
    }

    public String getExcludedDates() {
        return excludedDates == null ? "" : excludedDates;
    }

    public String getUserName() {
        return userName;
    }

    public String getLeaveSanctioningAuthority() {
        return leaveSanctioningAuthority == null ? "" : leaveSanctioningAuthority;
    }

    public String getPanchayat() {
        return panchayat == null ? "" : panchayat;
    }

    /**
     * Joins the two null-safe name parts with one space, so a record with neither name yields a
     * single space rather than null or an empty string.
     */
    public String getName() {
        return getFirstName() + " " + getLastName();
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public String getLeaveBalanceStr() {
        return leaveBalanceStr;
    }

    public void setLeaveBalanceStr(String leaveBalanceStr) {
        this.leaveBalanceStr = leaveBalanceStr;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * Reports only whether verified is present: null gives "0" and any stored string, including
     * "0", gives "1".
     */
    public String getVerified() {
        return verified == null ? "0" : "1";
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    @Override
    public String toString() {
        return "Leave{" +
                "id='" + id + '\'' +
                ", leaveType='" + leaveType + '\'' +
                ", dayType='" + dayType + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", days=" + days +
                ", attachmentUrl='" + attachmentUrl + '\'' +
                ", status='" + status + '\'' +
                ", designation='" + designation + '\'' +
                ", panchayat='" + panchayat + '\'' +
                ", excludedDates='" + excludedDates + '\'' +
                ", userName='" + userName + '\'' +
                ", leaveSanctioningAuthority='" + leaveSanctioningAuthority + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", leaveBalanceStr='" + leaveBalanceStr + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values go out in declaration order without verified; the Parcel constructor must read the
     * same sequence, with days taken by readInt as the sixth value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.leaveType);
        dest.writeString(this.dayType);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeInt(this.days);
        dest.writeString(this.attachmentUrl);
        dest.writeString(this.status);
        dest.writeString(this.designation);
        dest.writeString(this.panchayat);
        dest.writeString(this.excludedDates);
        dest.writeString(this.userName);
        dest.writeString(this.leaveSanctioningAuthority);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.leaveBalanceStr);
        dest.writeString(this.profilePic);
    }

    protected Leave(Parcel in) {
        this.id = in.readString();
        this.leaveType = in.readString();
        this.dayType = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.days = in.readInt();
        this.attachmentUrl = in.readString();
        this.status = in.readString();
        this.designation = in.readString();
        this.panchayat = in.readString();
        this.excludedDates = in.readString();
        this.userName = in.readString();
        this.leaveSanctioningAuthority = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.leaveBalanceStr = in.readString();
        this.profilePic = in.readString();
    }

    public static final Creator<Leave> CREATOR = new Creator<Leave>() {
        @Override
        public Leave createFromParcel(Parcel source) {
            return new Leave(source);
        }

        @Override
        public Leave[] newArray(int size) {
            return new Leave[size];
        }
    };
}
