/*
 * Defers a list-bearing call into ResultsActivity, either to render the results or to apply the
 * loaded categories.
 */
package com.school.sportsmeet;

import java.util.List;

public final class ResultsListRunnable implements Runnable {
    public final int kind;
    public final ResultsActivity activity;
    public final List list;

    public ResultsListRunnable(ResultsActivity activity, List list, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.activity.render(this.list);
                break;
            default:
                this.activity.applyCategories(this.list);
                break;
        }
    }
}
