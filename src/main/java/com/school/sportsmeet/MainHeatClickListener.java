/*
 * Click listener for a heat in MainActivity's task list. It carries the MyHeat and opens either
 * check-in or the task for it.
 */
package com.school.sportsmeet;

import android.view.View;

public final class MainHeatClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final MyHeat heat;

    /**
     * The activity-first argument order selects kind 0, the check-in path.
     */
    public MainHeatClickListener(MainActivity activity, MyHeat heat) {
        this.kind = 0;
        this.activity = activity;
        this.heat = heat;
    }

    /**
     * The heat-first order selects kind 1, which opens the task itself. The two overloads differ
     * only in parameter order, so swapping the arguments changes the action.
     */
    public MainHeatClickListener(MyHeat heat, MainActivity activity) {
        this.kind = 1;
        this.heat = heat;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                this.activity.openMyTaskCheckin(this.heat);
                break;
            default:
                this.activity.openMyTask(this.heat);
                break;
        }
    }
}
