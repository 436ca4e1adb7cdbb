/*
 * Holds one call-history record as a plain mutable bean: an id, a type string, the number, a name,
 * a timestamp and a duration. Each field has a getter and a setter with no checks or conversion,
 * so values are stored exactly as the caller gives them.
 */
package com.evvitix.i91phone;

/**
 * One row of the call history table, as CallHistoryDataSource reads and writes it.
 */
public class CallHistoryEntry {
    private long id;
    private String type;
    private String number;
    private String name;
    private long timestamp;
    private long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
