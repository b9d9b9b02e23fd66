/*
 * Holds one contact's id, label, lookup key and favorite and hidden flags as mutable fields with
 * no checks; toString exposes the label so an entry can be shown directly as text.
 */
package com.zalteria.sdk.android;

public class ContactEntry {
    protected long id;
    protected String label;
    protected String lookupKey;
    protected boolean favorite;

    /**
     * Private, unlike the protected fields above, so subclasses reach it only through isHidden and
     * setHidden.
     */
    private boolean hidden;

    public ContactEntry() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Deprecated
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        // Never returns null: a null label gives "", and the lookup key is not used.
        return label == null ? "" : label;
    }
}
