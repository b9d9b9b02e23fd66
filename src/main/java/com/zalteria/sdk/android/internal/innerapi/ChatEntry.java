/*
 * Holds one chat's id, creation and update times, title, description and archived flag. Only the
 * title and description can change after construction.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.main.contacts.ContactFavorites;

public class ChatEntry {
    private String description;
    private String title;
    private long updatedAt;
    private long createdAt;
    private long id;
    private boolean archived;

    /**
     * Arguments come in the order id, createdAt, updatedAt, title, description, archived, which
     * differs from the field order, so callers must match this signature exactly.
     */
    public ChatEntry(long id, long createdAt, long updatedAt, String title, String description, boolean archived) {
        this.id = id;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.title = title;
        this.description = description;
        this.archived = archived;
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;

    }
    public long getCreatedAt() {
        return createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Passes the creation time to ContactFavorites.isFavoriteId and returns its answer unchanged;
     * this entry stores no other expiry state.
     */
    public boolean isExpired() {
        return ContactFavorites.isFavoriteId(this.createdAt);
    }
}
