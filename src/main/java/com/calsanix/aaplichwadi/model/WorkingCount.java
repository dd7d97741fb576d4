package com.calsanix.aaplichwadi.model;

/**
 * The record stored under working_count in the database: how often the site was seen failing.
 */
public class WorkingCount {

    private int id;
    private int count;

    public WorkingCount(int id, int count) {
        this.id = id;
        this.count = count;
    }
}
