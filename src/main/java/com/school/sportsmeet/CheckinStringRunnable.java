/*
 * Defers a single-string call into CheckinActivity for four different targets: two error displays,
 * a plain message, and loading a heat's detail by the given text.
 */
package com.school.sportsmeet;

public final class CheckinStringRunnable implements Runnable {
    public final int kind;
    public final CheckinActivity activity;
    public final String text;

    /**
     * The two-argument form fixes kind at 2, so it always builds a loadHeatDetail call that takes
     * text as its argument.
     */
    public CheckinStringRunnable(CheckinActivity activity, String text) {
        this.kind = 2;
        this.activity = activity;
        this.text = text;
    }

    public CheckinStringRunnable(CheckinActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kinds 0, 1 and 2 are explicit; 3 or any other value falls to showListError.
        switch (kind) {
            case 0:
                this.activity.showDetailError(this.text);
                break;
            case 1:
                this.activity.toast(this.text);
                break;
            case 2:
                this.activity.loadHeatDetail(this.text);
                break;
            default:
                this.activity.showListError(this.text);
                break;
        }
    }
}
