/*
 * Holds one project's details as Gson fills them from JSON, keeping every value, including
 * coordinates and money amounts, as a raw String. Several getters swap a missing value for a
 * default: coordinates become numbers with 0.0 for missing, department and scheme become "",
 * status becomes "N/A" and verified becomes "0". These defaults exist only in the getters, so
 * toString and the Parcel methods see the raw values, nulls included. writeToParcel and the Parcel
 * constructor move 24 strings in one shared order, and CREATOR lets Android rebuild instances from
 * a Parcel.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProjectInfo implements Parcelable {


    /**
     * Kept as text; getLatitude and getLongitude turn these into doubles when read.
     */
    @SerializedName("latitude")
    String latitude;

    @SerializedName("longitude")
    String longitude;

    @SerializedName("department_ID")
    String deptId;

    @SerializedName("department")
    String department;


    @SerializedName("scheme_ID")
    String schemeId;

    @SerializedName("scheme")
    String scheme;

    @SerializedName("sector_ID")
    String sectorId;

    @SerializedName("sector")
    String sector;

    @SerializedName("financial_year_ID")
    String financialYearId;

    @SerializedName("financial_year")
    String financialYear;

    @SerializedName("estimated_value")
    String estimatedValue;

    @SerializedName("project_cost")
    String projectCost;

    @SerializedName("date_of_agreement")
    String agreementDate;

    @SerializedName("date_of_completion")
    String completionDate;

    @SerializedName("name_of_contractor")
    String contractorName;

    @SerializedName("address_of_contractor")
    String contractorAddress;

    @SerializedName("mobile_number_of_contractor")
    String contractorMobile;

    @SerializedName("remarks")
    String remarks;

    @SerializedName("status")
    String status;

    @SerializedName("grievance_registered")
    String grievanceRegistered;

    @SerializedName("grievance_disposed")
    String grievanceDisposed;

    @SerializedName("start_time")
    String startTime;

    @SerializedName("revised_date_of_completion")
    String revisedCompletionDate;

    @SerializedName("verified")
    String verified;




    /**
     * A missing (null) or empty string yields 0.0. Any other value is parsed, so it must be numeric
     * or parseDouble throws NumberFormatException. For example, "23.5" gives 23.5.
     */
    public double getLatitude() {

        if (latitude == null || latitude.isEmpty()) {
            return 0.0;
        }
        return Double.parseDouble(latitude);
    }

    /**
     * Follows the same rule as getLatitude: missing or empty gives 0.0, and other values must parse
     * as a double.
     */
    public double getLongitude() {
        if (longitude == null || longitude.isEmpty()) {
            return 0.0;
        }
        return Double.parseDouble(longitude);
    }

    public String getDeptId() {
        return deptId;
    }

    /**
     * A null department reads as an empty string, so callers can display it without a null check;
     * an empty JSON value also comes through as "".
     */
    public String getDepartment() {
        if(department == null)
            return "";
        else
            return department;
    }

    public String getSchemeId() {
        return schemeId;
    }

    /**
     * Same rule as getDepartment: null becomes "", and any other value, including whitespace, is
     * returned unchanged.
     */
    public String getScheme() {
        if(scheme == null)
            return "";
        else
            return scheme;

    }

    public String getSectorId() {
        return sectorId;
    }

    public String getSector() {
        return sector;
    }

    public String getFinancialYearId() {
        return financialYearId;
    }

    public String getFinancialYear() {
        return financialYear;
    }

    public String getEstimatedValue() {
        return estimatedValue;
    }

    public String getProjectCost() {
        return projectCost;
    }

    public String getAgreementDate() {
        return agreementDate;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public String getContractorName() {
        return contractorName;
    }

    public String getContractorAddress() {
        return contractorAddress;
    }

    public String getContractorMobile() {
        return contractorMobile;
    }

    public String getRemarks() {
        return remarks;
    }

    /**
     * A missing status reads as "N/A" rather than null. Because the field itself stays null, a
     * Parcel round trip keeps it null, and this getter still returns "N/A" afterwards.
     */
    public String getStatus() {
        if(status == null)
            return "N/A";
        else
            return status;

    }

    public String getGrievanceRegistered() {
        return grievanceRegistered;
    }

    public String getGrievanceDisposed() {
        return grievanceDisposed;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getRevisedCompletionDate() {
        return revisedCompletionDate;
    }

    /**
     * A missing verified value reads as "0"; any other string, such as "1", is returned as stored.
     */
    public String getVerified() {
        return verified == null?"0":verified;
    }

    /**
     * No-argument constructor for Gson; all fields start as null until the JSON is applied.
     */
    public ProjectInfo() {
    }

    @Override
    public String toString() {
        // Prints the raw fields, so nulls show as "null" rather than the getter defaults; verified
        // is not included in the output.
        return "ProjectInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", deptId=" + deptId +
                ", department='" + department + '\'' +
                ", schemeId=" + schemeId +
                ", scheme='" + scheme + '\'' +
                ", sectorId=" + sectorId +
                ", sector='" + sector + '\'' +
                ", financialYearId=" + financialYearId +
                ", financialYear='" + financialYear + '\'' +
                ", estimatedValue='" + estimatedValue + '\'' +
                ", projectCost='" + projectCost + '\'' +
                ", agreementDate='" + agreementDate + '\'' +
                ", completionDate='" + completionDate + '\'' +
                ", contractorName='" + contractorName + '\'' +
                ", contractorAddress='" + contractorAddress + '\'' +
                ", contractorMobile='" + contractorMobile + '\'' +
                ", remarks='" + remarks + '\'' +
                ", status='" + status + '\'' +
                ", grievanceRegistered='" + grievanceRegistered + '\'' +
                ", grievanceDisposed='" + grievanceDisposed + '\'' +
                ", startTime='" + startTime + '\'' +
                ", revisedCompletionDate='" + revisedCompletionDate + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all 24 fields, verified included, in a fixed order. The Parcel constructor must
        // read them in exactly this order, because Parcel values carry no names and one shifted
        // field would misassign every field after it.
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.deptId);
        dest.writeString(this.department);
        dest.writeString(this.schemeId);
        dest.writeString(this.scheme);
        dest.writeString(this.sectorId);
        dest.writeString(this.sector);
        dest.writeString(this.financialYearId);
        dest.writeString(this.financialYear);
        dest.writeString(this.estimatedValue);
        dest.writeString(this.projectCost);
        dest.writeString(this.agreementDate);
        dest.writeString(this.completionDate);
        dest.writeString(this.contractorName);
        dest.writeString(this.contractorAddress);
        dest.writeString(this.contractorMobile);
        dest.writeString(this.remarks);
        dest.writeString(this.status);
        dest.writeString(this.grievanceRegistered);
        dest.writeString(this.grievanceDisposed);
        dest.writeString(this.startTime);
        dest.writeString(this.revisedCompletionDate);
        dest.writeString(this.verified);
    }

    /**
     * Mirrors writeToParcel field by field. For example, the 19th string read is status and the
     * 24th is verified, matching their write positions.
     */
    protected ProjectInfo(Parcel in) {
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.deptId = in.readString();
        this.department = in.readString();
        this.schemeId = in.readString();
        this.scheme = in.readString();
        this.sectorId = in.readString();
        this.sector = in.readString();
        this.financialYearId = in.readString();
        this.financialYear = in.readString();
        this.estimatedValue = in.readString();
        this.projectCost = in.readString();
        this.agreementDate = in.readString();
        this.completionDate = in.readString();
        this.contractorName = in.readString();
        this.contractorAddress = in.readString();
        this.contractorMobile = in.readString();
        this.remarks = in.readString();
        this.status = in.readString();
        this.grievanceRegistered = in.readString();
        this.grievanceDisposed = in.readString();
        this.startTime = in.readString();
        this.revisedCompletionDate = in.readString();
        this.verified = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild a ProjectInfo, and newArray to allocate an array
     * of nulls of the requested size.
     */
    public static final Parcelable.Creator<ProjectInfo> CREATOR = new Parcelable.Creator<ProjectInfo>() {
        @Override
        public ProjectInfo createFromParcel(Parcel source) {
            return new ProjectInfo(source);
        }

        @Override
        public ProjectInfo[] newArray(int size) {
            return new ProjectInfo[size];
        }
    };
}
