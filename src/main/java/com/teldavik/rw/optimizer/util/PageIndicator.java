/*
 * Page indicator contract: it receives a ViewPager's page-change callbacks, binds to a pager
 * (optionally at a start page) and accepts a further page-change listener.
 */
package com.teldavik.rw.optimizer.util;

import android.support.v4.view.ViewPager;

public interface PageIndicator
  extends ViewPager.OnPageChangeListener
{
  public void setViewPager(ViewPager view);
  
  public void setCurrentItem(int item);
  
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
  
  public void notifyDataSetChanged();
  
  public void setViewPager(ViewPager view, int initialPosition);
}
