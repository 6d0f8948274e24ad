/*
 * Defers a message-bearing call into BracketActivity, so one Runnable class serves both the load
 * and the save error paths and is chosen by kind.
 */
package com.school.sportsmeet;

public final class BracketStringRunnable implements Runnable {
    public final int kind;
    public final BracketActivity activity;
    public final String message;

    public BracketStringRunnable(BracketActivity activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // Kind 0 hands the text to showLoadError; any other value shows the same text as a
        // toast.
        switch (kind) {
            case 0:
                this.activity.showLoadError(this.message);
                break;
            default:
                this.activity.toast(this.message);
                break;
        }
    }
}
