/*
 * Describes one uploaded file by its server id, its preview, its extension and the name to show.
 * Only fileId and photo_base64 have setters, so extension and showName hold whatever the object
 * was built with and stay null otherwise.
 */
package com.jaltetix.m00.oscard.model;

/**
 * An uploaded file. photo_base64 is a local cache of the preview, null until it is fetched.
 */
public class FileUploadMeta {
    private String fileId;
    private String photo_base64;
    // File type without the dot, for example "jpg".
    private String extension;
    private String showName;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPhoto_base64() {
        return photo_base64;
    }

    public void setPhoto_base64(String photo_base64) {
        this.photo_base64 = photo_base64;
    }

    public String getExtension() {
        return extension;
    }

    public String getShowName() {
        return showName;
    }
}
