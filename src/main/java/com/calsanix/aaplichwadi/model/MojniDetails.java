/*
 * Mutable holder for one mojni record's six text values, set and read through plain accessors
 * without checks, so unset fields read as null.
 */
package com.calsanix.aaplichwadi.model;

public class MojniDetails {
    /**
     * Kept as text; nothing in this class checks its format or builds an address from it.
     */
    private String downloadId;
    private String mojniNumber;
    private String landOwner;
    private String applicantName;
    /**
     * Both dates stay in whatever text form the setter received, and nothing here parses or
     * compares them.
     */
    private String registrationDate;
    private String mojniDate;

    public String getLandOwner() {
        return landOwner;
    }

    public void setLandOwner(String landOwner) {
        this.landOwner = landOwner;
    }

    public String getApplicantName() {
        return applicantName;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getMojniDate() {
        return mojniDate;
    }

    public void setMojniDate(String mojniDate) {
        this.mojniDate = mojniDate;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getMojniNumber() {
        return mojniNumber;
    }

    public void setMojniNumber(String mojniNumber) {
        this.mojniNumber = mojniNumber;
    }
}
