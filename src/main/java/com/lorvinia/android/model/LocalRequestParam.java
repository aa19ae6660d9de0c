/*
 * Pairs an endpoint string with its request parameters and the time the pair was built, so the
 * pair can be passed between components as a Parcelable. The parameters travel through the Parcel
 * as a Serializable and are cast back to MyRequestParams on read.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinia.android.custom.MyRequestParams;

import java.util.Date;

public class LocalRequestParam implements Parcelable {
    String endpoint;
    MyRequestParams reqParam;
    long createdOn;

    public LocalRequestParam() {
    }

    public LocalRequestParam(String endpoint, MyRequestParams reqParam) {
        this.endpoint = endpoint;
        this.reqParam = reqParam;
        // createdOn is the construction time in milliseconds since the epoch; the no-argument
        // constructor leaves it 0 and the other fields null.
        this.createdOn = new Date().getTime();
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public MyRequestParams getReqParam() {
        return reqParam;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.endpoint);
        // writeSerializable here and the cast in the Parcel constructor must stay paired; the
        // three values are written and read in the order endpoint, parameters, timestamp.
        dest.writeSerializable(this.reqParam);
        dest.writeLong(this.createdOn);
    }

    protected LocalRequestParam(Parcel in) {
        this.endpoint = in.readString();
        this.reqParam = (MyRequestParams) in.readSerializable();
        this.createdOn = in.readLong();
    }

    public static final Creator<LocalRequestParam> CREATOR = new Creator<LocalRequestParam>() {
        @Override
        public LocalRequestParam createFromParcel(Parcel source) {
            return new LocalRequestParam(source);
        }

        @Override
        public LocalRequestParam[] newArray(int size) {
            return new LocalRequestParam[size];
        }
    };
}
