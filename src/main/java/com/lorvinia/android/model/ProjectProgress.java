/*
 * Holds one progress report for a project, with every value kept as a String filled by Gson from
 * the keys in the annotations. Most getters return the raw field. getPhysicalProgress is
 * different: it rewrites its own field to a bare number before returning it, so what toString and
 * writeToParcel emit depends on whether it has been called. verified is the only field with a
 * setter. writeToParcel and the Parcel constructor move the 15 fields in one shared order, and
 * CREATOR lets Android rebuild instances.
 */
package com.lorvinia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProjectProgress implements Parcelable {

    @SerializedName("project_id")
    String projectId;

    @SerializedName("physical_progress")
    String physicalProgress;

    @SerializedName("total_payment_release_till_date")
    String totalPaymentReleased;

    @SerializedName("last_payment_release_date")
    String lastPaymentRelease;

    @SerializedName("reporting_date")
    String reportingDate;

    @SerializedName("financial_year_ID")
    String financialYearId;

    @SerializedName("financial_year")
    String financialYear;

    @SerializedName("project_progress_ID")
    String projectProgressId;

    @SerializedName("project_progress_name")
    String projectProgressName;

    @SerializedName("project_progress_banner_image")
    String projectProgressBannerImage;

    @SerializedName("verified")
    String verified;

    @SerializedName("project_inspection_status")
    String projectInspectionStatus;


    @SerializedName("sector")
    String sector;

    @SerializedName("sector_ID")
    String sectorId;

    @SerializedName("status")
    String status;



    public String getProjectId() {
        return projectId;
    }

    /**
     * Normalizes the stored value in place, not just the returned copy. null becomes "0", and
     * every '%' is removed, so "45%" becomes "45" and "4%5%" becomes "45". A value without '%' is
     * returned unchanged, and "" stays "". Because the field is overwritten, a later toString or
     * writeToParcel sends the stripped value, and calling the getter again returns the same
     * result.
     */
    public String getPhysicalProgress() {
        if(physicalProgress == null) {
            physicalProgress = "0";
        }else if (physicalProgress.contains("%")){
            physicalProgress = physicalProgress.replace("%","");
        }
        return physicalProgress;
    }

    public String getTotalPaymentReleased() {
        return totalPaymentReleased;
    }

    public String getLastPaymentRelease() {
        return lastPaymentRelease;
    }

    public String getReportingDate() {
        return reportingDate;
    }

    public String getFinancialYearId() {
        return financialYearId;
    }

    public String getFinancialYear() {
        return financialYear;
    }

    public String getProjectProgressId() {
        return projectProgressId;
    }

    public String getProjectProgressName() {
        return projectProgressName;
    }

    public String getProjectProgressBannerImage() {
        return projectProgressBannerImage;
    }

    public String getVerified() {
        return verified;
    }

    /**
     * The only mutator on this model, so a caller can change the verified value after Gson has
     * filled it.
     */
    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getProjectInspectionStatus() {
        return projectInspectionStatus;
    }

    public String getSector() {
        return sector;
    }

    public String getSectorId() {
        return sectorId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * No-argument constructor used for Gson; fields stay null until the JSON values are applied.
     */
    public ProjectProgress() {
    }

    @Override
    public String toString() {
        return "ProjectProgress{" +
                "projectId='" + projectId + '\'' +
                ", physicalProgress='" + physicalProgress + '\'' +
                ", totalPaymentReleased='" + totalPaymentReleased + '\'' +
                ", lastPaymentRelease='" + lastPaymentRelease + '\'' +
                ", reportingDate='" + reportingDate + '\'' +
                ", financialYearId='" + financialYearId + '\'' +
                ", financialYear='" + financialYear + '\'' +
                ", projectProgressId='" + projectProgressId + '\'' +
                ", projectProgressName='" + projectProgressName + '\'' +
                ", projectProgressBannerImage='" + projectProgressBannerImage + '\'' +
                ", verified='" + verified + '\'' +
                ", projectInspectionStatus='" + projectInspectionStatus + '\'' +
                ", sector='" + sector + '\'' +
                ", sectorId='" + sectorId + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. physicalProgress is
        // written as it currently stands, so it is either raw or normalized depending on whether
        // getPhysicalProgress ran first.
        dest.writeString(this.projectId);
        dest.writeString(this.physicalProgress);
        dest.writeString(this.totalPaymentReleased);
        dest.writeString(this.lastPaymentRelease);
        dest.writeString(this.reportingDate);
        dest.writeString(this.financialYearId);
        dest.writeString(this.financialYear);
        dest.writeString(this.projectProgressId);
        dest.writeString(this.projectProgressName);
        dest.writeString(this.projectProgressBannerImage);
        dest.writeString(this.verified);
        dest.writeString(this.projectInspectionStatus);
        dest.writeString(this.sector);
        dest.writeString(this.sectorId);
        dest.writeString(this.status);
    }

    /**
     * Reads the 15 strings back in the order writeToParcel wrote them. Any null written is read
     * back as null.
     */
    protected ProjectProgress(Parcel in) {
        this.projectId = in.readString();
        this.physicalProgress = in.readString();
        this.totalPaymentReleased = in.readString();
        this.lastPaymentRelease = in.readString();
        this.reportingDate = in.readString();
        this.financialYearId = in.readString();
        this.financialYear = in.readString();
        this.projectProgressId = in.readString();
        this.projectProgressName = in.readString();
        this.projectProgressBannerImage = in.readString();
        this.verified = in.readString();
        this.projectInspectionStatus = in.readString();
        this.sector = in.readString();
        this.sectorId = in.readString();
        this.status = in.readString();
    }

    /**
     * Android calls createFromParcel to unparcel a ProjectProgress, and newArray to allocate an
     * empty typed array.
     */
    public static final Creator<ProjectProgress> CREATOR = new Creator<ProjectProgress>() {
        @Override
        public ProjectProgress createFromParcel(Parcel source) {
            return new ProjectProgress(source);
        }

        @Override
        public ProjectProgress[] newArray(int size) {
            return new ProjectProgress[size];
        }
    };
}
