/*
 * Data holder for one retraining entry: an id, date, hours, organizer, name, import status and a
 * list of file metadata. compareTo orders entries by date, so a list of them sorts oldest first.
 */
package com.jaltetix.m00.oscard.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReTrainingInfo implements Comparable<ReTrainingInfo> {
    private String uuid;
    private Date trDate;
    private String trHr;
    private String organizer;
    private String trName;
    private String importStatus;
    /**
     * Starts as an empty list, so getFiles returns a list that can be added to until setFiles
     * swaps in another reference, which may be null.
     */
    private List<FileUploadMeta> files = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getTrDate() {
        return trDate;
    }

    public void setTrDate(Date trDate) {
        this.trDate = trDate;
    }

    public String getTrHr() {
        return trHr;
    }

    public void setTrHr(String trHr) {
        this.trHr = trHr;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getTrName() {
        return trName;
    }

    public void setTrName(String trName) {
        this.trName = trName;
    }

    public String getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(String importStatus) {
        this.importStatus = importStatus;
    }

    public List<FileUploadMeta> getFiles() {
        return files;
    }

    public void setFiles(List<FileUploadMeta> files) {
        this.files = files;
    }

    @Override
    public int compareTo(ReTrainingInfo reTrainingInfo) {
        // Orders ascending by trDate through Date.compareTo. A null date on either side throws
        // NullPointerException, so every entry needs a date before a list is sorted.
        return this.getTrDate().compareTo(reTrainingInfo.getTrDate());
    }
}
