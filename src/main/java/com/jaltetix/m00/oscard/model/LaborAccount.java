/*
 * Carries a worker's labor account record between the server's JSON and the app, with identity,
 * contact, emergency and training fields. The identity fields, firstTrainingDate and createDate
 * have getters only, so they keep the values parsing gave them. The blood type, contact, emergency
 * and retraining fields also have setters, so the app can change them before the object is written
 * back.
 */
package com.jaltetix.m00.oscard.model;

import java.util.Date;

/**
 * Labor account as the server sends it (JSON string "laborAccount", dates "yyyy-MM-dd"). It is
 * stored back with toJson, so every field the server sends is kept. The *Encode fields hold the
 * values as the server gives them.
 */
public class LaborAccount {
    /**
     * account, name, photo, uuid and gender have no setters, so nothing in this class changes them
     * after parsing.
     */
    private String account;
    private String name;
    // File id of the head shot, the last part of the viewLaborPhoto URL.
    private String photo;
    private String uuid;
    // "M", "F" or "O".
    private String gender;
    // A, B, O, AB, RA, RD or N.
    private String bloobType;
    /**
     * No decoding or encoding happens here: getters return the stored text and setters replace it
     * as given.
     */
    private String emailEncode;
    private String contactMobileTelEncode;
    private String contactCounty;
    private String contactAddressEncode;
    /**
     * Only the first emergency contact has fields here, with both a name and a phone that can be
     * set.
     */
    private String emergencyName1;
    private String emergencyPhone1;
    /**
     * Has no setter, unlike reTrainingBeginDate, so it keeps the parsed date.
     */
    private Date firstTrainingDate;
    private Date reTrainingBeginDate;
    private Date createDate;

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getUuid() {
        return uuid;
    }

    public String getGender() {
        return gender;
    }

    public String getBloobType() {
        return bloobType;
    }

    /**
     * Any string is accepted; nothing here checks it against the listed codes.
     */
    public void setBloobType(String bloobType) {
        this.bloobType = bloobType;
    }

    public String getEmailEncode() {
        return emailEncode;
    }

    public void setEmailEncode(String emailEncode) {
        this.emailEncode = emailEncode;
    }

    public String getContactMobileTelEncode() {
        return contactMobileTelEncode;
    }

    public void setContactMobileTelEncode(String contactMobileTelEncode) {
        this.contactMobileTelEncode = contactMobileTelEncode;
    }

    public String getContactCounty() {
        return contactCounty;
    }

    public void setContactCounty(String contactCounty) {
        this.contactCounty = contactCounty;
    }

    public String getContactAddressEncode() {
        return contactAddressEncode;
    }

    public void setContactAddressEncode(String contactAddressEncode) {
        this.contactAddressEncode = contactAddressEncode;
    }

    public String getEmergencyName1() {
        return emergencyName1;
    }

    public void setEmergencyName1(String emergencyName1) {
        this.emergencyName1 = emergencyName1;
    }

    public String getEmergencyPhone1() {
        return emergencyPhone1;
    }

    public void setEmergencyPhone1(String emergencyPhone1) {
        this.emergencyPhone1 = emergencyPhone1;
    }

    public Date getFirstTrainingDate() {
        return firstTrainingDate;
    }

    public Date getReTrainingBeginDate() {
        return reTrainingBeginDate;
    }

    public void setReTrainingBeginDate(Date reTrainingBeginDate) {
        this.reTrainingBeginDate = reTrainingBeginDate;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
