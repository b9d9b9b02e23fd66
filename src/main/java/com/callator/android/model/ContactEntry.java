package com.callator.android.model;

/**
 * A favourite: a row of the old database's favorites table.
 */
public class ContactEntry {
    public long id;
    public long contactId;
    public String name;
    public String number;
    private boolean favorite = true;

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * An entry saved with false is removed from the favourites.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        return name != null ? name : number;
    }
}
