/*
 * Defers a TimingActivity call that takes one long value. The kind set at construction decides
 * whether it posts a local start, posts a start signal or shows the sync offset.
 */
package com.school.sportsmeet;

public final class TimingTimeRunnable implements Runnable {
    public final int kind;
    public final TimingActivity activity;
    public final long time;

    public TimingTimeRunnable(TimingActivity activity, long time, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.time = time;
    }

    @Override
    public final void run() {
        // time is passed unchanged to whichever method kind selects: 0 goes to postLocalStart, 1
        // to postStartSignal, and any other value to showSyncOffset.
        switch (kind) {
            case 0:
                this.activity.postLocalStart(this.time);
                break;
            case 1:
                this.activity.postStartSignal(this.time);
                break;
            default:
                this.activity.showSyncOffset(this.time);
                break;
        }
    }
}
