/*
 * Holds only the uuid of one site beacon, set from parsed data.
 */
package com.jaltetix.m00.oscard.model;

/**
 * A beacon of a work site. uuid is compared with a ranged beacon's first id, so it is lower case
 * with dashes.
 */
public class SiteBeacon {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
