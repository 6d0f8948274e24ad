/*
 * Shared click listener for HeatsActivity's two buttons; the kind stored at construction picks
 * between closing the screen and opening collection.
 */
package com.school.sportsmeet;

import android.view.View;

public final class HeatsClickListener implements View.OnClickListener {
    public final int kind;
    public final HeatsActivity activity;

    public HeatsClickListener(HeatsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 finishes the activity through finishOnClick; any other value opens collection.
        switch (kind) {
            case 0:
                HeatsActivity.finishOnClick(this.activity, view);
                break;
            default:
                HeatsActivity.openCollectFromClick(this.activity, view);
                break;
        }
    }
}
