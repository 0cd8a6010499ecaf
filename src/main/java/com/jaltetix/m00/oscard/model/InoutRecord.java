/*
 * Plain holder for one in/out entry: a name, a Date timestamp and a status string, each read and
 * written through its own getter and setter with no checks or defaults.
 */
package com.jaltetix.m00.oscard.model;

import java.util.Date;

public class InoutRecord {
    private String csName;
    private Date inoutTime;
    private String status;

    public String getCsName() {
        return csName;
    }

    public void setCsName(String csName) {
        this.csName = csName;
    }

    public Date getInoutTime() {
        return inoutTime;
    }

    public void setInoutTime(Date inoutTime) {
        this.inoutTime = inoutTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
