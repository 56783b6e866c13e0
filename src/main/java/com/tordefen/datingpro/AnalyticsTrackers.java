/*
 * A process-wide singleton created by initialize and read through getInstance, which returns null
 * until initialize has run. get creates a target's tracker on its first request and returns that
 * same tracker afterwards. Both levels are synchronized, so concurrent callers share one instance
 * and one tracker per target.
 */
package com.tordefen.datingpro;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the analytics tracker of each target.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    /**
     * Repeated calls keep the first instance.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers();
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            mTrackers.put(target, new Tracker());
        }
        return mTrackers.get(target);
    }
}
