/*
 * Runnable that forwards its stored message and activity to one of three static TimingActivity
 * methods, chosen by which.
 */
package com.school.sportsmeet;

public final class TimingUiTask implements Runnable {
    public final int which;
    public final TimingActivity activity;
    public final String message;

    public TimingUiTask(TimingActivity timingActivity, String str, int i) {
        this.which = i;
        this.activity = timingActivity;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 goes to lambda$onCreate$2 and 1 to lambda$showLoadError$5; any other value goes to
        // lambda$showUploadSuccess$4.
        switch (this.which) {
            case 0:
                TimingActivity.lambda$onCreate$2(this.activity, this.message);
                return;
            case 1:
                TimingActivity.lambda$showLoadError$5(this.activity, this.message);
                return;
            default:
                TimingActivity.lambda$showUploadSuccess$4(this.activity, this.message);
                return;
        }
    }
}
