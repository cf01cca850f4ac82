package com.teldavik.rw.optimizer.sliding;

/**
 * An activity whose content sits in a SlidingView, above a panel that slides into view.
 */
public interface Sliding {
    SlidingView getSlidingView();
}
