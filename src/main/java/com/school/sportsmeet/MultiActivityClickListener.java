/*
 * Serves clicks for CheckinActivity, EventsActivity, MainActivity and ResultsActivity through one
 * class. The owner and payload slots are stored as Object and cast in onClick according to kind.
 * The caller must therefore pair each kind with the exact types its target expects.
 */
package com.school.sportsmeet;

import android.view.View;

import data.DataRepository;

public final class MultiActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public MultiActivityClickListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns at once; kind 6 or any value not listed reaches the default and goes
        // to ResultsActivity.onChipClicked.
        switch (kind) {
            case 0:
                CheckinActivity.onDetailCheckAllClick((CheckinActivity) this.owner, (HeatDetail) this.payload, view);
                return;
            case 1:
                CheckinActivity.onLaneCheckinClick((CheckinActivity) this.owner, (Lane) this.payload, view);
                return;
            case 2:
                CheckinActivity.onHeatClick((CheckinActivity) this.owner, (MyHeat) this.payload, view);
                return;
            case 3:
                EventsActivity.openHeats((EventsActivity) this.owner, (SportEvent) this.payload, view);
                return;
            case 4:
                // Here the roles flip: owner must be the DataRepository and payload the
                // EventsActivity, the reverse of cases 0 to 3 and 5; the default branch uses the
                // same flipped order.
                EventsActivity.onChipClick((DataRepository) this.owner, (EventsActivity) this.payload, view);
                return;
            case 5:
                MainActivity.openCategory((MainActivity) this.owner, (CategoryCount) this.payload, view);
                return;
            default:
                ResultsActivity.onChipClicked((DataRepository) this.owner, (ResultsActivity) this.payload, view);
        }
    }
}
