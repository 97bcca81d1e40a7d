package com.garletia.tcat.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Lines added to a log file since the length the client last knew, and the file's new length.
 */
public class FollowedFile implements Serializable {
    /**
     * This is the file's new length, to be sent on the next request. For example, if the client
     * knew 1000 bytes and the file grew to 1200, lines holds those 200 bytes and this becomes
     * 1200.
     */
    private long lastKnownLength;
    private List<String> lines;

    public FollowedFile() {
    }

    public long getLastKnownLength() {
        return lastKnownLength;
    }

    public void setLastKnownLength(long lastKnownLength) {
        this.lastKnownLength = lastKnownLength;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }
}
