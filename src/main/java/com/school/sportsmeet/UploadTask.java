/*
 * Runnable with two constructors, each of which fixes kind. It defers either a CollectActivity
 * heat-load callback or a TimingActivity video upload, keeping the activity, two payload values
 * and an int.
 */
package com.school.sportsmeet;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public final class UploadTask implements Runnable {
    public final int kind;
    public final AppCompatActivity activity;
    public final Object payload;
    /**
     * Typed Serializable so that it can hold either the video File or the HashMap; run() casts it
     * back according to kind.
     */
    public final Serializable extra;
    public final int number;

    /**
     * Sets kind 1: payload is a String, extra is the video File, and number is passed unchanged to
     * sendVideoUpload.
     */
    public UploadTask(TimingActivity activity, String payload, File video, int number) {
        this.kind = 1;
        this.activity = activity;
        this.payload = payload;
        this.extra = video;
        this.number = number;
    }

    /**
     * Sets kind 0: payload is a List and extra is a HashMap, and both are passed with number to
     * onHeatLoaded.
     */
    public UploadTask(CollectActivity activity, int number, List payload, HashMap extra) {
        this.kind = 0;
        this.activity = activity;
        this.number = number;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((CollectActivity) this.activity).onHeatLoaded(this.number, (List) this.payload, (HashMap) this.extra);
                break;
            default:
                ((TimingActivity) this.activity).sendVideoUpload((String) this.payload, (File) this.extra, this.number);
                break;
        }
    }
}
