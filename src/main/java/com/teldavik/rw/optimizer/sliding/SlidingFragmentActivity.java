package com.teldavik.rw.optimizer.sliding;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity whose content is held by one SlidingView, so a panel can be put behind it.
 */
public class SlidingFragmentActivity extends FragmentActivity implements Sliding {
    private SlidingView mSlidingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingView = new SlidingView(this);
    }

    /**
     * The layout becomes the sliding view's content, and the sliding view the window's.
     */
    @Override
    public void setContentView(int layoutResID) {
        mSlidingView.setContent(getLayoutInflater().inflate(layoutResID, null));
        super.setContentView(mSlidingView);
    }

    @Override
    public SlidingView getSlidingView() {
        return mSlidingView;
    }
}
