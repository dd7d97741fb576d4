/*
 * Plain pair of text values, E_Tahsilcode and E_Tahsilname, set and read through unchecked
 * accessors; unlike MHTaluka, it has no numeric form of the code.
 */
package com.calsanix.aaplichwadi.model;

public class MHTalukaMojni {
    private String E_Tahsilcode;
    private String E_Tahsilname;

    public String getE_Tahsilname() {
        return E_Tahsilname;
    }

    public void setE_Tahsilname(String e_Tahsilname) {
        this.E_Tahsilname = e_Tahsilname;
    }

    public String getE_Tahsilcode() {
        return E_Tahsilcode;
    }

    public void setE_Tahsilcode(String e_Tahsilcode) {
        this.E_Tahsilcode = e_Tahsilcode;
    }
}
