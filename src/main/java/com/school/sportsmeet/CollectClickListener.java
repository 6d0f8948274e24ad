/*
 * Shared click listener for CollectActivity's back, save and add-attempt buttons; an integer
 * stored at construction selects the action.
 */
package com.school.sportsmeet;

import android.view.View;

public final class CollectClickListener implements View.OnClickListener {
    public final int kind;
    public final CollectActivity activity;

    public CollectClickListener(CollectActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 goes back and 1 saves; any other value, such as 2, adds an attempt, so an unexpected
        // kind never does nothing.
        switch (kind) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                this.activity.saveAll();
                break;
            default:
                this.activity.addAttempt();
                break;
        }
    }
}
