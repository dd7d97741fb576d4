package com.calsanix.aaplichwadi.model;

import java.io.Serializable;

/**
 * District of a zone, read from the zone JSON. Serializable so that a zone's list can travel in an
 * Intent to the second screens.
 */
public class MHDistrict implements Serializable {

    private int id;
    private String districtName;

    public int getId() {
        return id;
    }

    public String getDistrictName() {
        return districtName;
    }
}
