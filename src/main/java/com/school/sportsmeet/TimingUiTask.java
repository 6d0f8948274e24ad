/*
 * Runnable that shows its stored message as a toast on its TimingActivity, whichever value which
 * holds.
 */
package com.school.sportsmeet;

public final class TimingUiTask implements Runnable {
    public final int which;
    public final TimingActivity activity;
    public final String message;

    public TimingUiTask(TimingActivity activity, String message, int which) {
        this.which = which;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // 0, 1 and any other value all show the message through toast.
        switch (this.which) {
            case 0:
                this.activity.toast(this.message);
                return;
            case 1:
                this.activity.toast(this.message);
                return;
            default:
                this.activity.toast(this.message);
                return;
        }
    }
}
