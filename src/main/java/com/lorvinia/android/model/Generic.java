/*
 * Carries a general-purpose list row: display strings, icon references, flags, an optional int
 * resource and an untyped Object slot the caller can attach. Callers pick one of four constructors
 * for the text fields and set the rest through setters before passing the row on. Parcelling
 * writes fifteen values in a fixed order that the Parcel constructor reads back one for one; the
 * object field is not among them, so a copy rebuilt from a Parcel has it null.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Generic implements Parcelable {

    /**
     * jsonObject holds text rather than a parsed object, so it can be written to a Parcel as a
     * plain string.
     */
    String title, subtitle, desc, desc2, status, status2, jsonObject;
    String icon1, icon2, textIcon;
    boolean isVerfied, isOffline, borderIcon1;
    /**
     * Any object can be attached here; it lives only in memory and goes through neither
     * writeToParcel nor toString.
     */
    Object object;
    /**
     * titleResid starts at -1 and keeps that value unless the three-argument constructor or
     * setTitleResid replaces it; borderIcon1Color starts at 0.
     */
    int titleResid = -1, borderIcon1Color;

    public Generic(String title) {
        this.title = title;
    }

    public Generic(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public Generic(String title, String subtitle, int titleResid) {
        this.title = title;
        this.subtitle = subtitle;
        this.titleResid = titleResid;
    }

    public Generic(String title, String subtitle, String desc, String status) {
        this.title = title;
        this.subtitle = subtitle;
        this.desc = desc;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getStatus() {
        return status;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getIcon1() {
        return icon1;
    }

    public void setIcon1(String icon1) {
        this.icon1 = icon1;
    }

    public String getIcon2() {
        return icon2;
    }

    public void setIcon2(String icon2) {
        this.icon2 = icon2;
    }

    public String getTextIcon() {
        return textIcon;
    }

    public void setTextIcon(String textIcon) {
        this.textIcon = textIcon;
    }

    public boolean isVerfied() {
        return isVerfied;
    }

    public void setVerfied(boolean verfied) {
        isVerfied = verfied;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Among the description and status getters, only desc2 maps null to an empty string; desc,
     * status and status2 return null as stored.
     */
    public String getDesc2() {
        return desc2 == null ? "" : desc2;
    }

    public void setDesc2(String desc2) {
        this.desc2 = desc2;
    }

    public String getStatus2() {
        return status2;
    }

    public void setStatus2(String status2) {
        this.status2 = status2;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public int getTitleResid() {
        return titleResid;
    }

    public void setTitleResid(int titleResid) {
        this.titleResid = titleResid;
    }

    public boolean isBorderIcon1() {
        return borderIcon1;
    }

    public int getBorderIcon1Color() {
        return borderIcon1Color;
    }

    public void setBorderIcon1Color(int borderIcon1Color) {
        this.borderIcon1Color = borderIcon1Color;
    }

    public void setBorderIcon1(boolean borderIcon1) {
        this.borderIcon1 = borderIcon1;
    }

    /**
     * Covers the strings and the two state flags but leaves out titleResid, the border fields and
     * object, so log output does not show them.
     */
    @Override
    public String toString() {
        return "Generic{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", desc='" + desc + '\'' +
                ", desc2='" + desc2 + '\'' +
                ", status='" + status + '\'' +
                ", status2='" + status2 + '\'' +
                ", jsonObject='" + jsonObject + '\'' +
                ", icon1='" + icon1 + '\'' +
                ", icon2='" + icon2 + '\'' +
                ", textIcon='" + textIcon + '\'' +
                ", isVerfied=" + isVerfied +
                ", isOffline=" + isOffline +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.desc);
        dest.writeString(this.desc2);
        dest.writeString(this.status);
        dest.writeString(this.status2);
        dest.writeString(this.jsonObject);
        dest.writeString(this.icon1);
        dest.writeString(this.icon2);
        dest.writeString(this.textIcon);
        // Each boolean goes out as one byte, 1 for true and 0 for false; the Parcel constructor
        // turns any nonzero byte back into true.
        dest.writeByte(this.isVerfied ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOffline ? (byte) 1 : (byte) 0);
        // titleResid sits between the two flag bytes and the border fields; the constructor must
        // read an int at the same position or every value after it is misread.
        dest.writeInt(this.titleResid);
        dest.writeByte(this.borderIcon1 ? (byte) 1 : (byte) 0);
        dest.writeInt(this.borderIcon1Color);
    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them; for example the
     * eleventh value read is the isVerfied byte, so a new write anywhere needs the matching read
     * at the same position.
     */
    protected Generic(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.desc = in.readString();
        this.desc2 = in.readString();
        this.status = in.readString();
        this.status2 = in.readString();
        this.jsonObject = in.readString();
        this.icon1 = in.readString();
        this.icon2 = in.readString();
        this.textIcon = in.readString();
        this.isVerfied = in.readByte() != 0;
        this.isOffline = in.readByte() != 0;
        this.titleResid = in.readInt();
        this.borderIcon1 = in.readByte() != 0;
        this.borderIcon1Color = in.readInt();
    }

    public static final Creator<Generic> CREATOR = new Creator<Generic>() {
        @Override
        public Generic createFromParcel(Parcel source) {
            return new Generic(source);
        }

        @Override
        public Generic[] newArray(int size) {
            return new Generic[size];
        }
    };
}
