/*
 * One Runnable class covers two argument-less CheckinActivity callbacks, and an integer picks
 * between them.
 */
package com.school.sportsmeet;

public final class CheckinRunnable implements Runnable {
    public final int kind;
    public final CheckinActivity activity;

    public CheckinRunnable(CheckinActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 reports a successful check-in; any other value reloads the user's heats through
        // loadMyHeats.
        switch (kind) {
            case 0:
                this.activity.onCheckinSucceeded();
                break;
            default:
                this.activity.loadMyHeats();
                break;
        }
    }
}
