/*
 * Read-only result of a site check-in or check-out: the time, the site id and name, the direction,
 * the report interval, the end of the work day and the site's beacons. No setters exist, so every
 * value comes from parsing.
 */
package com.jaltetix.m00.oscard.model;

import java.util.Date;
import java.util.List;

/**
 * Result of a QR check-in or check-out (JSON string "resultData", dates "yyyy-MM-dd HH:mm:ss").
 */
public class SignResultData {
    private Date inoutTime;
    private String csId;
    private String csName;
    // "I" for check-in; any other value is a check-out.
    private String inorout;
    // Seconds between two location reports.
    private long positionReturnTime;
    private Date workEndTime;
    // The site's beacons; null when the server sends none.
    private List<SiteBeacon> beaconList;

    public Date getInoutTime() {
        return inoutTime;
    }

    public String getCsId() {
        return csId;
    }

    public String getCsName() {
        return csName;
    }

    public String getInorout() {
        return inorout;
    }

    public long getPositionReturnTime() {
        return positionReturnTime;
    }

    public Date getWorkEndTime() {
        return workEndTime;
    }

    public List<SiteBeacon> getBeaconList() {
        return beaconList;
    }
}
