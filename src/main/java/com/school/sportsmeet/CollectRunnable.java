/*
 * One Runnable class covers CollectActivity's two background jobs, loading and saving all entries,
 * and an integer picks between them.
 */
package com.school.sportsmeet;

public final class CollectRunnable implements Runnable {
    public final int kind;
    public final CollectActivity activity;

    public CollectRunnable(CollectActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 runs loadInBackground; every other value runs saveAllInBackground.
        switch (kind) {
            case 0:
                this.activity.loadInBackground();
                break;
            default:
                this.activity.saveAllInBackground();
                break;
        }
    }
}
