/*
 * Bundles up to four untyped arguments with an integer selector, so one Runnable class can stand
 * in for four different deferred calls into AnnouncementActivity, CheckinActivity and
 * LoginActivity. The constructor only stores the values. run() casts each slot back to the type
 * its target method takes. The argument order given at construction must therefore match the
 * chosen kind exactly, or a ClassCastException is raised when the task runs rather than when it is
 * built.
 */
package com.school.sportsmeet;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

public final class ActivityActionRunnable implements Runnable {
    /**
     * Selects the target in run(): 0, 1 and 2 each have their own case, and any other value, such
     * as 3, falls through to runLogin.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ActivityActionRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AnnouncementActivity.renderAnnouncements((LinearLayout) this.first, (TextView) this.second, (List) this.third, (AnnouncementActivity) this.fourth);
                break;
            case 1:
                ((CheckinActivity) this.first).reportBulkResult((Integer) this.second, (Integer) this.third, (HeatDetail) this.fourth);
                break;
            case 2:
                LoginActivity.saveAndOpenMain((String) this.first, (String) this.second, (String) this.third, (LoginActivity) this.fourth);
                break;
            default:
                // In this branch first and second must be Strings, third the LoginActivity and
                // fourth the MaterialButton; the activity sits third here but fourth in case 2.
                LoginActivity.runLogin((String) this.first, (String) this.second, (LoginActivity) this.third, (MaterialButton) this.fourth);
                break;
        }
    }
}
