/*
 * Defers a single-string call into ResultsActivity, either showing a toast or fetching results for
 * the given text.
 */
package com.school.sportsmeet;

public final class ResultsStringRunnable implements Runnable {
    public final int kind;
    public final ResultsActivity activity;
    public final String text;

    /**
     * The activity-first order fixes kind 0, so the text is shown as a toast.
     */
    public ResultsStringRunnable(ResultsActivity activity, String text) {
        this.kind = 0;
        this.activity = activity;
        this.text = text;
    }

    /**
     * The text-first order fixes kind 1, and the text becomes the argument to fetchResults;
     * swapping the arguments therefore changes the action.
     */
    public ResultsStringRunnable(String text, ResultsActivity activity) {
        this.kind = 1;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.activity.showToast(this.text);
                break;
            default:
                this.activity.fetchResults(this.text);
                break;
        }
    }
}
