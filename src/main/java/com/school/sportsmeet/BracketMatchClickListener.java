/*
 * Routes a click on a bracket match row to BracketActivity, together with the match that row was
 * built for, so the handler knows which pairing was chosen.
 */
package com.school.sportsmeet;

import android.view.View;

public final class BracketMatchClickListener implements View.OnClickListener {
    public final int kind;
    public final BracketActivity activity;
    public final BracketRepo.Match match;

    public BracketMatchClickListener(BracketActivity activity, BracketRepo.Match match, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.match = match;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 0 confirms a win for B; every other value, including 1, is treated as a win-A
        // click, so an unexpected kind still produces a result call.
        switch (kind) {
            case 0:
                this.activity.confirmWin(this.match, this.match.getAthleteB(), this.match.getBName());
                break;
            default:
                this.activity.confirmWin(this.match, this.match.getAthleteA(), this.match.getAName());
                break;
        }
    }
}
