/*
 * Wraps one UsageData so it can travel as a single event object.
 */
package com.teldavik.rw.usage;

public class UsageDataEvent {


    private UsageData mUsageData;

    public UsageDataEvent(UsageData usage) {
        mUsageData = usage;
    }

    public UsageData getUsageData() {
        return mUsageData;
    }
}
