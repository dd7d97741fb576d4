/*
 * Holds one taluka's code and name as text, and also offers the code as an int.
 */
package com.calsanix.aaplichwadi.model;

public class MHTaluka {

    private String Tahsilcode;
    private String Tahsilname;

    public String getTahsilcode() {
        return Tahsilcode;
    }

    public void setTahsilcode(String tahsilcode) {
        Tahsilcode = tahsilcode;
    }

    public String getTahsilname() {
        return Tahsilname;
    }

    public void setTahsilname(String tahsilname) {
        Tahsilname = tahsilname;
    }

    /**
     * Trims before parsing, so " 12 " gives 12; a null code throws NullPointerException, and
     * non-digit text throws NumberFormatException.
     */
    public int getTahsilCodeInt() {
        return Integer.parseInt(Tahsilcode.trim());
    }
}
