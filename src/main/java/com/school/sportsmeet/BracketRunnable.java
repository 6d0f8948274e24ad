/*
 * One Runnable class covers two argument-less BracketActivity callbacks, and an integer picks
 * between them.
 */
package com.school.sportsmeet;

public final class BracketRunnable implements Runnable {
    public final int kind;
    public final BracketActivity activity;

    public BracketRunnable(BracketActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 reports a finished save; every other kind runs runPendingLoad instead.
        switch (kind) {
            case 0:
                this.activity.onSaveSucceeded();
                break;
            default:
                this.activity.runPendingLoad();
                break;
        }
    }
}
