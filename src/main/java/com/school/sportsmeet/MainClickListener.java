/*
 * Shared click listener for MainActivity's logout button and its navigation tiles. One instance is
 * made per button, each with its own kind; logout goes to MainActivity.confirmLogout and every
 * tile starts its screen on MainActivity.
 */
package com.school.sportsmeet;

import android.content.Intent;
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
                this.activity.confirmLogout();
                break;
            case 1:
                this.activity.startActivity(new Intent(this.activity, EventsActivity.class));
                break;
            case 2:
                this.activity.startActivity(new Intent(this.activity, CheckinActivity.class));
                break;
            case 3:
                this.activity.startActivity(new Intent(this.activity, BracketActivity.class));
                break;
            case 4:
                this.activity.startActivity(new Intent(this.activity, ResultsActivity.class));
                break;
            default:
                this.activity.startActivity(new Intent(this.activity, AnnouncementActivity.class));
                break;
        }
    }
}
