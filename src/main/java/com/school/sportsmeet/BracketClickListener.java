/*
 * Shared click listener for BracketActivity's two plain buttons; each instance stores which action
 * it triggers.
 */
package com.school.sportsmeet;

import android.view.View;

public final class BracketClickListener implements View.OnClickListener {
    public final int kind;
    public final BracketActivity activity;

    public BracketClickListener(BracketActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 finishes the activity; every other value is treated as a refresh, so any non-zero
        // kind reloads.
        switch (kind) {
            case 0:
                this.activity.finish();
                break;
            default:
                this.activity.load();
                break;
        }
    }
}
