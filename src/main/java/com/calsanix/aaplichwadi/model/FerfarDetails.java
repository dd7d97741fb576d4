/*
 * Mutable holder for one ferfar record's seven text values. Each value is reached through a plain
 * getter and setter pair with no checks, so any field may be null or empty until it is set.
 */
package com.calsanix.aaplichwadi.model;

public class FerfarDetails {

    private String ferfarNumber;
    private String ferfarType;
    /**
     * Both dates are kept as the text given to the setter, and nothing here parses, formats or
     * orders them, so callers that compare dates must parse them first.
     */
    private String ferfarDate;
    private String noticeDate;
    /**
     * Held as text rather than a number, so leading zeros or suffixes stay as given.
     */
    private String surveyGutNumber;
    private String applicationDepartment;
    private String applicationNumber;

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

    public String getNoticeDate() {
        return noticeDate;
    }

    public void setNoticeDate(String noticeDate) {
        this.noticeDate = noticeDate;
    }

    public String getSurveyGutNumber() {
        return surveyGutNumber;
    }

    public void setSurveyGutNumber(String surveyGutNumber) {
        this.surveyGutNumber = surveyGutNumber;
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
