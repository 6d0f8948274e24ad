/*
 * Serves clicks for CheckinActivity, EventsActivity, MainActivity and ResultsActivity through one
 * class. The owner and payload slots are stored as Object and cast in onClick according to kind.
 * The caller must therefore pair each kind with the exact types its target expects.
 */
package com.school.sportsmeet;

import android.view.View;

import kotlin.jvm.functions.Function0;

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
                ((CheckinActivity) this.owner).checkAll((HeatDetail) this.payload);
                return;
            case 1:
                ((CheckinActivity) this.owner).doCheckin(((Lane) this.payload).getAthleteId());
                return;
            case 2:
                ((CheckinActivity) this.owner).onHeatClick((MyHeat) this.payload);
                return;
            case 3:
                ((EventsActivity) this.owner).openHeats((SportEvent) this.payload);
                return;
            case 4:
                // Here the roles flip: owner must be the chip's onClick function and payload the
                // EventsActivity, the reverse of cases 0 to 3 and 5; the default branch uses the
                // same flipped order.
                ((EventsActivity) this.payload).onChipClick((Function0) this.owner);
                return;
            case 5:
                ((MainActivity) this.owner).openCategory((CategoryCount) this.payload);
                return;
            default:
                ((ResultsActivity) this.payload).onChipClicked((Function0) this.owner);
        }
    }
}
