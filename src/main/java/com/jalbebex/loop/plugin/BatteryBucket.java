/*
 * Holds one battery capacity range together with a float representation, and tests whether a
 * capacity falls inside that range.
 */
package com.jalbebex.loop.plugin;

/**
 * Each battery bucket is made up of:
 * Lower Limit, Upper Limit, Representation
 *
 */
public class BatteryBucket {

    private int mLowerLimit;
    private int mUpperLimit;
    private float mRepresentation;

    public BatteryBucket(int mLowerLimit, int mUpperLimit, float mRepresentation) {
        this.mLowerLimit = mLowerLimit;
        this.mUpperLimit = mUpperLimit;
        this.mRepresentation = mRepresentation;
    }

    public int getLowerLimit() {
        return mLowerLimit;
    }

    public int getUpperLimit() {
        return mUpperLimit;
    }

    public float getRepresentation() {
        return mRepresentation;
    }

    /**
     * The lower bound is exclusive and the upper inclusive. For (20, 50), 20 is outside while 21
     * and 50 are inside, so buckets (0, 20) and (20, 50) never overlap.
     */
    public boolean isInBucket(int capacity) {
        if (capacity > mLowerLimit && capacity <= mUpperLimit) {
            return true;
        }
        return false;
    }
}
