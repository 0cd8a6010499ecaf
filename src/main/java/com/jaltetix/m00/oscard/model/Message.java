/*
 * Holds one server message with its publish date, title, body and attachments, all read-only here.
 * compareTo orders messages by publishDate, oldest first, so sorting a list of them puts the
 * newest last.
 */
package com.jaltetix.m00.oscard.model;

import java.util.Date;
import java.util.List;

/**
 * A message from the server. files is null when the message has no attachments.
 */
public class Message implements Comparable<Message> {
    private Date publishDate;
    private String title;
    private String content;
    private List<FileUploadMeta> files;

    public Date getPublishDate() {
        return publishDate;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<FileUploadMeta> getFiles() {
        return files;
    }

    /**
     * Sorts by publishDate in ascending order. Both messages must have publishDate set, or this
     * throws NullPointerException.
     */
    @Override
    public int compareTo(Message message) {
        return this.getPublishDate().compareTo(message.getPublishDate());
    }
}
