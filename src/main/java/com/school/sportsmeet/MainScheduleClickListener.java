/*
 * Click listener for a schedule row on MainActivity. It carries the ScheduleItem so that the
 * handler can open check-in or timing for that entry.
 */
package com.school.sportsmeet;

import android.view.View;

public final class MainScheduleClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final ScheduleItem item;

    public MainScheduleClickListener(MainActivity activity, ScheduleItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 opens check-in for the item; every other value opens timing for the same item.
        switch (kind) {
            case 0:
                this.activity.openScheduleCheckin(this.item);
                break;
            default:
                this.activity.openScheduleTiming(this.item);
                break;
        }
    }
}
