package com.calsanix.aaplichwadi.model;

import java.io.Serializable;

/**
 * One entry of the property card lists: a region, a district, an office or a village. Each list
 * fills only its own code and name pair.
 */
public class PropertyCard implements Serializable {

    private String regioncode;
    private String regionname;
    private String distcode;
    private String distname;
    private String officecode;
    private String officename;
    private String villagecode;
    private String villagename;

    public String getRegioncode() {
        return regioncode;
    }

    public String getRegionname() {
        return regionname;
    }

    public String getDistcode() {
        return distcode;
    }

    public String getDistname() {
        return distname;
    }

    public String getOfficecode() {
        return officecode;
    }

    public String getOfficename() {
        return officename;
    }

    public String getVillagecode() {
        return villagecode;
    }

    public String getVillagename() {
        return villagename;
    }
}
