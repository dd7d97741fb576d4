/*
 * Plain holder for a village code and name, both kept as text with no checks or numeric
 * conversion, so either stays null until its setter runs.
 */
package com.calsanix.aaplichwadi.model;

public class MHVillage {

    private String Villagecode;
    private String Villagename;

    public String getVillagecode() {
        return Villagecode;
    }

    public void setVillagecode(String villagecode) {
        Villagecode = villagecode;
    }

    public String getVillagename() {
        return Villagename;
    }

    public void setVillagename(String villagename) {
        Villagename = villagename;
    }
}
