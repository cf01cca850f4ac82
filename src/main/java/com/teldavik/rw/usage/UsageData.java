/*
 * Bundles usage figures for a date range: day labels, personal and community int series, and their
 * averages. Fields are final, but the arrays are kept as passed, so changes to them by the caller
 * show through here.
 */
package com.teldavik.rw.usage;

import java.util.Arrays;

public class UsageData {

    public final String startRange, endRange;
    public final String[] daysOfWeek;
    public final int[] personal;
    public final int[] community;
    public final int personalAvg;
    public final int communityAvg;

    public UsageData(String startRange, String endRange, String[] daysOfWeek, int[] personal,
                     int[] community, int personalAvg, int communityAvg) {
        this.startRange = startRange;
        this.endRange = endRange;
        this.daysOfWeek = daysOfWeek;
        this.personal = personal;
        this.community = community;
        this.personalAvg = personalAvg;
        this.communityAvg = communityAvg;
    }

    /**
     * Debug text only; it leaves out startRange and endRange.
     */
    @Override
    public String toString() {
        return UsageData.class.getName() + "@" + hashCode() + " : \n"
               + "\tdates : " + Arrays.toString(daysOfWeek) + "\n"
               + "\tpersonal : " + Arrays.toString(personal) + "\n"
               + "\tcommunity : " + Arrays.toString(community) + "\n"
               + "\tpersonalAvg : " + personalAvg + "\n"
               + "\tcommunityAvg : " + communityAvg;
    }
}
