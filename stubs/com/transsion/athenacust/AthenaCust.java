package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for the analytics client: not an analytics service. submit() logs the event name, the
 * tid and the bundle's keys and values under the tag "AthenaCust", so that a run or a test can read
 * what was reported.
 */
public class AthenaCust {

    public static final String TAG = "AthenaCust";

    private final String event;
    private final long tid;
    private Bundle params = new Bundle();

    public AthenaCust(String event, long tid) {
        this.event = event;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle params, Bundle extra) {
        this.params = params;
        return this;
    }

    /** Logs "event tid key=value ..." with the keys in order. */
    public void submit() {
        StringBuilder line = new StringBuilder(event).append(' ').append(tid);
        for (String key : new TreeSet<>(params.keySet())) {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, line.toString());
    }
}
