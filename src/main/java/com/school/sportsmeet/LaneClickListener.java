/*
 * Each lane view gets one instance that forwards the click with the lane's number to
 * TimingActivity. Mode 0 selects the lane, and every other value assigns it.
 */
package com.school.sportsmeet;

import android.view.View;

/** lane 点击监听器：按 mode 转发到 TimingActivity 的 selectLane / assignLatestTo。 */
public final class LaneClickListener implements View.OnClickListener {
    public final int mode; // 0 = selectLane; 其他 = assignLatestTo
    public final TimingActivity activity;
    public final Lane lane;
    public LaneClickListener(TimingActivity activity, Lane lane, int mode) {
        this.mode = mode; this.activity = activity; this.lane = lane;
    }
    @Override
    public final void onClick(View v) {
        if (mode == 0) activity.selectLane(lane.getLaneNo());
        else activity.assignLatestTo(lane.getLaneNo());
    }
}
