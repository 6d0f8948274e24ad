/*
 * Shared click listener for MainActivity's logout button and its navigation tiles. One instance is
 * made per button, each with its own kind, and every click is forwarded to a static method of
 * MainActivity.
 */
package com.school.sportsmeet;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 4 map to logout, events, check-in, bracket and results in that order; 5 or
        // any larger value opens announcements.
        switch (kind) {
            case 0:
                MainActivity.onLogoutRequested(this.activity, view);
                break;
            case 1:
                MainActivity.openEvents(this.activity, view);
                break;
            case 2:
                MainActivity.openCheckin(this.activity, view);
                break;
            case 3:
                MainActivity.openBracket(this.activity, view);
                break;
            case 4:
                MainActivity.openResults(this.activity, view);
                break;
            default:
                MainActivity.openAnnouncements(this.activity, view);
                break;
        }
    }
}
