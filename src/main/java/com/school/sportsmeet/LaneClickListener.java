/*
 * Each lane view gets one instance that forwards the click, the lane and the clicked view to a
 * TimingActivity static method. Mode 0 selects the lane, and every other value assigns it.
 */
package com.school.sportsmeet;

import android.view.View;

/** lane 点击监听器：按 mode 转发到 TimingActivity 的静态方法。 */
public final class LaneClickListener implements View.OnClickListener {
    public final int mode; // 0 = onSelectLaneClick; 其他 = onAssignLaneClick
    public final TimingActivity activity;
    public final Lane lane;
    public LaneClickListener(TimingActivity activity, Lane lane, int mode) {
        this.mode = mode; this.activity = activity; this.lane = lane;
    }
    @Override
    public final void onClick(View v) {
        if (mode == 0) TimingActivity.onSelectLaneClick(activity, lane, v);
        else TimingActivity.onAssignLaneClick(activity, lane, v);
    }
}
