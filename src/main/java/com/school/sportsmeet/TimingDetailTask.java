/*
 * A Runnable holding an activity and a heat detail, so one class can post either of two
 * TimingActivity methods. Mode 0 applies the detail, and every other value saves the
 * results.
 */
package com.school.sportsmeet;

/** 按 mode 分派到 TimingActivity 的回调。 */
public final class TimingDetailTask implements Runnable {
    public final int mode; // 0 = applyHeatDetail; 其他 = saveResults
    public final TimingActivity activity;
    public final HeatDetail detail;
    public TimingDetailTask(TimingActivity activity, HeatDetail detail, int mode) {
        this.mode = mode; this.activity = activity; this.detail = detail;
    }
    @Override
    public final void run() {
        if (mode == 0) activity.applyHeatDetail(detail);
        else activity.saveResults(detail);
    }
}
