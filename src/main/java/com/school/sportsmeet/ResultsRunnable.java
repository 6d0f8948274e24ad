/*
 * One Runnable class covers two argument-less ResultsActivity calls: loading the categories and
 * reloading the results.
 */
package com.school.sportsmeet;

public final class ResultsRunnable implements Runnable {
    public final int kind;
    public final ResultsActivity activity;

    public ResultsRunnable(ResultsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 loads the categories; every other value reloads the results.
        switch (kind) {
            case 0:
                this.activity.loadCategories();
                break;
            default:
                this.activity.loadResults();
                break;
        }
    }
}
