/*
 * Mutable holder for one property card entry's eight text values. Plain getter and setter pairs
 * store and return each value as given, with no checks, so unset fields read as null.
 */
package com.calsanix.aaplichwadi.model;

public class PropertyCardDetails {

    /**
     * The first three fields share their names with FerfarDetails, but the two classes have no
     * common type, so values must be copied between them field by field.
     */
    private String ferfarNumber;
    private String ferfarType;
    private String ferfarDate;
    /**
     * Kept as text like ferfarDate; nothing here parses it or checks that it falls after
     * ferfarDate.
     */
    private String lastDate;
    private String bhuNumber;
    private String aavakNumber;
    private String applicationDepartment;
    private String applicationNumber;

    public String getAavakNumber() {
        return aavakNumber;
    }

    public void setAavakNumber(String aavakNumber) {
        this.aavakNumber = aavakNumber;
    }

    public String getFerfarNumber() {
        return ferfarNumber;
    }

    public void setFerfarNumber(String ferfarNumber) {
        this.ferfarNumber = ferfarNumber;
    }

    public String getFerfarType() {
        return ferfarType;
    }

    public void setFerfarType(String ferfarType) {
        this.ferfarType = ferfarType;
    }

    public String getFerfarDate() {
        return ferfarDate;
    }

    public void setFerfarDate(String ferfarDate) {
        this.ferfarDate = ferfarDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getBhuNumber() {
        return bhuNumber;
    }

    public void setBhuNumber(String bhuNumber) {
        this.bhuNumber = bhuNumber;
    }

    public String getApplicationDepartment() {
        return applicationDepartment;
    }

    public void setApplicationDepartment(String applicationDepartment) {
        this.applicationDepartment = applicationDepartment;
    }

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String applicationNumber) {
        this.applicationNumber = applicationNumber;
    }
}
