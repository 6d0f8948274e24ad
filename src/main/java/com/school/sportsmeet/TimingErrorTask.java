/*
 * A Runnable holding an activity and an exception, so one class can post either error display in
 * TimingActivity. Mode 0 shows the fire error, and every other value shows the upload failure.
 */
package com.school.sportsmeet;

/** 按 mode 分派到 TimingActivity 的错误回调。 */
public final class TimingErrorTask implements Runnable {
    public final int mode; // 0 = showFireError; 其他 = showUploadFailure
    public final TimingActivity activity;
    public final Exception error;
    public TimingErrorTask(TimingActivity activity, Exception error, int mode) {
        this.mode = mode; this.activity = activity; this.error = error;
    }
    @Override
    public final void run() {
        if (mode == 0) activity.showFireError(error);
        else activity.showUploadFailure(error);
    }
}
