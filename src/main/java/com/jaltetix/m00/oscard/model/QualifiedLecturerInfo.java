/*
 * Holds a lecturer application: its review status, service place, resume, the reason given on
 * disapproval and the attached files. status, servicePlace and resume can be changed; uuid and
 * disapprovedReason have getters only and keep the parsed values.
 */
package com.jaltetix.m00.oscard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Qualified lecturer data (JSON string "qualifiedLecturerInfo").
 */
public class QualifiedLecturerInfo {
    private String uuid;
    // "P", "E", "Y" or "N".
    private String status;
    private String servicePlace;
    private String resume;
    private String disapprovedReason;
    /**
     * Starts as an empty list rather than null, and callers add to the list it returns.
     */
    private List<FileUploadMeta> files = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getServicePlace() {
        return servicePlace;
    }

    public void setServicePlace(String servicePlace) {
        this.servicePlace = servicePlace;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getDisapprovedReason() {
        return disapprovedReason;
    }

    /**
     * Returns the field itself rather than a copy, so whatever callers add becomes part of this
     * object.
     */
    public List<FileUploadMeta> getFiles() {
        return files;
    }
}
