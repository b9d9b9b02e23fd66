/*
 * Mutable id and name pair that StorageApi returns for chat groups.
 */
package com.zalteria.sdk.android.internal.innerapi;

public class ChatRecord {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
