/*
 * Shared click listener for CheckinActivity's back, manual-entry toggle and search buttons,
 * selected by an integer fixed at construction.
 */
package com.school.sportsmeet;

import android.view.View;

public final class CheckinClickListener implements View.OnClickListener {
    public final int kind;
    public final CheckinActivity activity;

    public CheckinClickListener(CheckinActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 goes back, 1 toggles manual entry, and every other value, such as 2, runs the search.
        switch (kind) {
            case 0:
                this.activity.onBackClick();
                break;
            case 1:
                this.activity.onToggleManualClick();
                break;
            default:
                this.activity.onSearchClick();
                break;
        }
    }
}
