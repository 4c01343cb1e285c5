/*
 * Orders two devices that report a side into a left slot and a right slot, using each device's
 * product bundle. All the work happens once, in the constructor, and the getters then return the
 * chosen devices. Both devices, their bundles and their reported sides must be non-null, or the
 * constructor fails.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.util.Log;

public class LeftRightPair {
    public final static String TAG = "LoopUI." + LeftRightPair.class.getSimpleName();

    public interface Sidedness {
        Side getSide();
    }

    public static enum Side {
        Left, Right, Unknown
    }

    Device<? extends Sidedness> mLeftDevice;
    Device<? extends Sidedness> mRightDevice;

    /**
     * Starts with the arguments in order and swaps only when a side says so. Left+Right keeps the
     * order, while Right+Left, Unknown+Left and Right+Unknown swap. Left+Unknown, Unknown+Right
     * and any two equal sides, such as Unknown+Unknown, keep the order.
     */
    public LeftRightPair(Device<? extends Sidedness> d1, Device<? extends Sidedness> d2) {
        mLeftDevice = d1;
        mRightDevice = d2;
        final Side firstSide = d1.productBundle.getSide();
        final Side secondSide = d2.productBundle.getSide();
        if (!firstSide.equals(secondSide)) {
            if (firstSide == Side.Unknown || secondSide == Side.Unknown) {
                Log.d(TAG, "Determining sides: Somewhat messy case, one side is unknown");
                // Only the known side decides the outcome: a known Left in second place, or a
                // known Right in first place, is moved.
                if (firstSide.equals(Side.Unknown) && secondSide.equals(Side.Left)) {
                    mLeftDevice = d2;
                    mRightDevice = d1;
                } else if (secondSide.equals(Side.Unknown) && firstSide.equals(Side.Right)) {
                    mLeftDevice = d2;
                    mRightDevice = d1;
                }
            } else {
                Log.d(TAG, "Determining sides: Nice case, we know the sides of each unit");
                if (firstSide.equals(Side.Right)) {
                    // Swap so the right unit ends up on the right
                    mLeftDevice = d2;
                    mRightDevice = d1;
                }
            }
        } else {
            Log.d(TAG, "Determining sides: can't tell anything");
        }
    }

    public Device<? extends Sidedness> getLeftDevice() {
        return mLeftDevice;
    }

    public Device<? extends Sidedness> getRightDevice() {
        return mRightDevice;
    }
}
