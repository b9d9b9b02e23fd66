/*
 * Holds counters for a transfer, with setters that normalise input: a negative count, offset or
 * size becomes 0 and a null name becomes "", so setSize(-1) stores 0. The timestamp is stored
 * unchecked, and getName returns null until setName runs.
 */
package com.zalteria.sdk.android;

public class TransferStats {
    private int count;

    private String name;

    private long offset;

    private long size;

    private long timestamp;

    public String getName() {
        return this.name;
    }

    public void setCount(int count) {
        this.count = count < 0 ? 0 : count;
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        this.name = name;
    }

    public void setOffset(long offset) {
        if (offset < 0) {
            offset = 0;
        }
        this.offset = offset;
    }

    public void setSize(long size) {
        if (size < 0) {
            size = 0;
        }
        this.size = size;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
