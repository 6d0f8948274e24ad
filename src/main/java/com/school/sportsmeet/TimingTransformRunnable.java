/*
 * Wraps a TimingActivity and a TextureView so that a transform step can be posted as a Runnable;
 * kind 0 picks the after-attach step, and every other value picks the on-layout step.
 */
package com.school.sportsmeet;

import android.view.TextureView;

// Runs one of TimingActivity's texture view callbacks, chosen by kind.
public final class TimingTransformRunnable implements Runnable {
    public final int kind;
    public final TimingActivity activity;
    public final TextureView view;

    public TimingTransformRunnable(TimingActivity activity, TextureView view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: activity.applyTransformAfterAttach(view); break;
            default: activity.applyTransformOnLayout(view); break;
        }
    }
}
