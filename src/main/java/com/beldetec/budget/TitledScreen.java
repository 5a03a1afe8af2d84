/*
 * Contract for a pager screen: menu resource, title, visibility, activity attachment, sheet
 * listener and swipeability.
 */
package com.beldetec.budget;

import android.app.Activity;

import com.beldetec.budget.browse.SyncRecord;

public interface TitledScreen {

    int getMenuResId();

    String getTitle();

    void setUserVisible(boolean isVisibleToUser);

    void attachActivity(Activity activity);

    void setSheetListener(SyncRecord syncRecord);

    boolean isSwipeable();

}
