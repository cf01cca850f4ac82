package com.teldavik.rw.optimizer.util;

import android.support.v4.view.ViewPager;

/**
 * Ties a page indicator to a ViewPager. It also hears page changes, so the pager can forward its
 * events here.
 */
public abstract interface PageIndicator
  extends ViewPager.OnPageChangeListener
{
  public abstract void setViewPager(ViewPager paramViewPager);
  
  public abstract void setCurrentItem(int paramInt);
  
  public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener paramOnPageChangeListener);
  
  public abstract void notifyDataSetChanged();
  
  public abstract void setViewPager(ViewPager paramViewPager, int paramInt);
}
