/*
 * Immutable holder for one drawer entry: an item type code, a string resource, a normal icon and a
 * selected-state icon, all as ints. `create` is a static factory that forwards its arguments to
 * the constructor unchanged.
 */
package com.jalbebex.loop.ui.gallery;

public class DrawerActionItem {
    public static final String TAG = "LoopUI." + DrawerActionItem.class.getSimpleName();

    private final int mType;
    private final int mStringRes;
    private final int mIconRes;
    private final int mSelectRes;

    /**
     * Argument order is type, icon, selected icon, string. This differs from the field order, so
     * callers must follow the parameters rather than the fields.
     */
    public DrawerActionItem(int type, int icon, int selectIcon,int string) {
        mType = type;
        mStringRes = string;
        mIconRes = icon;
        mSelectRes = selectIcon;
    }

    public static DrawerActionItem create(int type, int icon,int selectIcon, int string) {
        return new DrawerActionItem(type, icon,selectIcon, string);
    }

    public int getStringRes() {
        return mStringRes;
    }

    public int getIconRes() {
        return mIconRes;
    }

    public int getType() {
        return mType;
    }

    public int getSelectRes() {
        return mSelectRes;
    }
}
