package com.calsanix.aaplichwadi.model;

import java.util.ArrayList;

/**
 * Revenue division with its districts, as the zone JSON (resources or the site) gives it.
 */
public class MHZone {

    private int id;
    private String zoneName;
    private String zoneNameEnglish;
    private String zoneDetails;
    private ArrayList<MHDistrict> districts;

    public int getId() {
        return id;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNameEnglish() {
        return zoneNameEnglish;
    }

    public String getZoneDetails() {
        return zoneDetails;
    }

    public ArrayList<MHDistrict> getDistricts() {
        return districts;
    }
}
