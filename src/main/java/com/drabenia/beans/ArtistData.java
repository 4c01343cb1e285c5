/*
 * Holds one equaliser preset entry for the list: a display name, a gain array, a background
 * resource id and a selection flag, which starts false and is the only field that can change.
 */
package com.drabenia.beans;

public class ArtistData {
    private String typeName;
    private float[] gains;
    private int typeBackgroundResId;
    private boolean isSelected;

    public ArtistData( String typeName, float[] gains, int typeBackgroundResId) {
        this.typeName = typeName;
        // The array is stored as given, not copied, so the caller and getGains share the same
        // array.
        this.gains = gains;
        this.typeBackgroundResId = typeBackgroundResId;
        this.isSelected = false;
    }

    public String getTypeName() {
        return typeName;
    }

    public float[] getGains() {
        return gains;
    }

    public int getTypeBackgroundResId() {
        return typeBackgroundResId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
