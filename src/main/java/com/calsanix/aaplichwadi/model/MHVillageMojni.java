/*
 * Plain holder for E_Villagecode and E_Villagename, both kept as unchecked text; it mirrors
 * MHVillage, with differently named fields and accessors.
 */
package com.calsanix.aaplichwadi.model;

public class MHVillageMojni {
    private String E_Villagecode;
    private String E_Villagename;

    public String getE_Villagename() {
        return E_Villagename;
    }

    public void setE_Villagename(String e_Villagename) {
        this.E_Villagename = e_Villagename;
    }

    public String getE_Villagecode() {
        return E_Villagecode;
    }

    public void setE_Villagecode(String e_Villagecode) {
        this.E_Villagecode = e_Villagecode;
    }
}
