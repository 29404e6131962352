/*
 * Value pair of a custody name and a custody type for one bottom-menu entry, both set once in the
 * constructor, plus a style enum.
 */
package com.cynenix.mirhythm.view.dialog;

public class BottomMenuItem {

    private String mCustodyName;
    private String mCustodyType;

    public BottomMenuItem(String custodyName, String custodyType) {
        mCustodyName = custodyName;
        mCustodyType = custodyType;
    }

    public String getCustodyName() {
        return mCustodyName;
    }

    public String getCustodyType() {
        return mCustodyType;
    }

    public void setBottomMenuItemStyle(BottomMenuItemStyle bottomMenuItemStyle) {

    }

    /**
     * The two display states a menu entry can have.
     */
    public enum BottomMenuItemStyle {
        COMMON,
        SELECTED
    }

}
