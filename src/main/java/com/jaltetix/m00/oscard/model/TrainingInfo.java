/*
 * Data holder for one training entry: an id, date, hours, organizer, name and a retraining marker.
 * compareTo orders entries by date, so a sorted list runs oldest first.
 */
package com.jaltetix.m00.oscard.model;

import java.util.Date;

public class TrainingInfo implements Comparable<TrainingInfo> {
    private String trId;
    private Date trDate;
    private String trHr;
    private String organizer;
    private String trName;
    /**
     * Kept as a string rather than a boolean, so no value is checked or converted here.
     */
    private String isReTrainingRecord;

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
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

    public String getIsReTrainingRecord() {
        return isReTrainingRecord;
    }

    public void setIsReTrainingRecord(String isReTrainingRecord) {
        this.isReTrainingRecord = isReTrainingRecord;
    }

    @Override
    public int compareTo(TrainingInfo trainingInfo) {
        // Orders ascending by trDate, so an entry dated earlier sorts before a later one. A null
        // date on either side throws NullPointerException.
        return this.getTrDate().compareTo(trainingInfo.getTrDate());
    }
}
