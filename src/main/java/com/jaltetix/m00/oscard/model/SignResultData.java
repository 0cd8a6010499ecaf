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
    private String memberName;
    // Seconds between two location reports.
    private long positionReturnTime;
    private Date workEndTime;
    // The site's beacons; null when the server sends none.
    private List<SiteBeacon> beaconList;

    public Date getInoutTime() {
        return inoutTime;
    }

    public void setInoutTime(Date inoutTime) {
        this.inoutTime = inoutTime;
    }

    public String getCsId() {
        return csId;
    }

    public void setCsId(String csId) {
        this.csId = csId;
    }

    public String getCsName() {
        return csName;
    }

    public void setCsName(String csName) {
        this.csName = csName;
    }

    public String getInorout() {
        return inorout;
    }

    public void setInorout(String inorout) {
        this.inorout = inorout;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public long getPositionReturnTime() {
        return positionReturnTime;
    }

    public void setPositionReturnTime(long positionReturnTime) {
        this.positionReturnTime = positionReturnTime;
    }

    public Date getWorkEndTime() {
        return workEndTime;
    }

    public void setWorkEndTime(Date workEndTime) {
        this.workEndTime = workEndTime;
    }

    public List<SiteBeacon> getBeaconList() {
        return beaconList;
    }

    public void setBeaconList(List<SiteBeacon> beaconList) {
        this.beaconList = beaconList;
    }
}
