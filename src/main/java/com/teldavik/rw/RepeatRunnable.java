package com.teldavik.rw;

import android.os.Handler;
import android.util.Log;

/**
 * A runnable that can be made to execute itself repeatedly via a handler.
 */
public abstract class RepeatRunnable implements Runnable {

    private static final String TAG = RepeatRunnable.class.getSimpleName();
    private Handler mHandler;
    private long mStartDelay = 1000l;
    private long mDelayTick = 1000l;
    private int mDelayIncFactor = 2;
    private long mMaxDelay = 60000l;
    private int mMaxRuns = 20;
    private int mNumRuns = 0;

    public RepeatRunnable(Handler handler) {
        mHandler = handler;
    }

    public void start() {
        debug("starting in " + mStartDelay + " msec");
        // The first exec happens after the start delay; that wait is not counted as a run.
        mHandler.postDelayed(this, mStartDelay);
    }

    /**
     * @param msec the initial delay before the runnable gets called the first time
     * @return this object
     */
    public RepeatRunnable setStartDelay(long msec) {
        mStartDelay = msec;
        return this;
    }

    /**
     * @param msec the base delay from which the subsequent start delays will be computed
     * @return this object
     */
    public RepeatRunnable setDelayIncFactor(int factor) {
        mDelayIncFactor = factor;
        return this;
    }

    /**
     * @param msec the base delay from which the subsequent repeat delays will be computed
     * @return this object
     */
    public RepeatRunnable setDelayTick(long msec) {
        mDelayTick = msec;
        return this;
    }

    /**
     * @param msec the maximum possible delay between runnable calls (stops incrementing after here)
     * @return this object
     */
    public RepeatRunnable setMaxDelay(long msec) {
        mMaxDelay = msec;
        return this;
    }

    /**
     * @param num the maximum number of times to attempt to run exec without success, at which
     *            time we will stop attempting to run anymore
     * @return this object
     */
    public RepeatRunnable setMaxRuns(int num) {
        mMaxRuns = num;
        return this;
    }

    /**
     * Call from whichever thread we're executing on so that no more runs will be attempted
     */
    public void cancel() {
        debug("cancel");
        mMaxRuns = 0;
    }

    /**
     * @return true if no further repeat runs should be attempted, false otherwise
     */
    protected abstract boolean exec();

    @Override
    public void run() {
        // cancel() only zeroes the run limit, so a callback already posted still fires once and
        // stops here. Only failed execs count against the limit.
        if (mNumRuns >= mMaxRuns) {
            debug("stopping");
        }
        else {
            debug("exec");
            if (!exec()) {
                // The post-increment makes the first repeat wait exactly one tick (factor^0). With
                // the defaults the waits are 1000, 2000, 4000, 8000, 16000 and 32000 ms, then
                // 60000 ms from the seventh repeat on, since 64000 exceeds the cap.
                long d = computeDelay(mNumRuns++);
                debug("running again in " + d + " msec");
                mHandler.postDelayed(this, d);
            }
            else {
                debug("exec returned true - stopping");
            }
        }
    }

    // delay grows as tick * factor^run, capped at the maximum delay
    private long computeDelay(int run) {
        // For large run counts the double exceeds the long range and the cast saturates at
        // Long.MAX_VALUE, so the cap below still applies.
        long d = (long)(mDelayTick * Math.pow(mDelayIncFactor, run));
        return Math.min(d, mMaxDelay);
    }

    private void debug(String s) {
        if (Common.dbg()) {
            Log.d(TAG, s);
        }
    }
}
