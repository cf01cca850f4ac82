/*
 * Applies one set of view updates to two possible targets: a RemoteViews and the views of the
 * given fragment's activity. Each setter writes to whichever targets are non-null and returns
 * this, so calls can be chained. A null fragment, or one whose getActivity() is null, leaves only
 * the RemoteViews path.
 */
package com.teldavik.rw.optimizer.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

public class ViewAdapter
{
	private Activity mActivity = null;
	private RemoteViews mViews = null;

	public ViewAdapter(Fragment fragment, RemoteViews views)
	{
		if (fragment != null)
		{
			mActivity = fragment.getActivity();
		}
		mViews = views;
	}

	public ViewAdapter setImageViewResource(int viewId, int srcId)
	{
		if (mViews != null)
		{
			mViews.setImageViewResource(viewId, srcId);
		}
		if (mActivity != null)
		{
			// When an activity is present, viewId must exist in its layout and have the cast type,
			// because the result of findViewById is used directly in every setter.
			ImageView image = (ImageView) mActivity.findViewById(viewId);
			image.setImageResource(srcId);
		}
		return this;
	}

	public ViewAdapter setViewVisibility(int viewId, int visibility)
	{
		if (mViews != null)
		{
			mViews.setViewVisibility(viewId, visibility);
		}
		if (mActivity != null)
		{
			View view = mActivity.findViewById(viewId);
			view.setVisibility(visibility);
		}
		return this;
	}

	public ViewAdapter setTextViewText(int viewId, String text)
	{
		if (mViews != null)
		{
			mViews.setTextViewText(viewId, text);
		}
		if (mActivity != null)
		{
			TextView view = (TextView) mActivity.findViewById(viewId);
			view.setText(text);
		}
		return this;
	}

	public ViewAdapter setOnClickIntent(final Context context,
			int viewId, final Intent intent)
	{
		if (mViews != null)
		{
			// Request code 0 with FLAG_UPDATE_CURRENT means equal intents share one PendingIntent,
			// whose extras are replaced by those of the latest call.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mViews.setOnClickPendingIntent(viewId, pendingIntent);
		}
		if (mActivity != null)
		{
			View view = mActivity.findViewById(viewId);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// setFlags replaces any flags already on the intent; NEW_TASK lets the given
					// context, which need not be an Activity, start it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		}
		return this;
	}
	
	public ViewAdapter setProgressBarProgress(int viewId, int progress)
	{
		if (mViews != null)
		{
			// RemoteViews invokes ProgressBar methods by name, so "setProgress", "setMax" and
			// "setIndeterminate" must match the real method names.
			mViews.setInt(viewId, "setProgress", progress);
		}
		if (mActivity != null)
		{
			ProgressBar bar = (ProgressBar) mActivity.findViewById(viewId);
			bar.setProgress(progress);
		}
		return this;
	}
	
	
	public ViewAdapter setProgressBarMax(int viewId, int max)
	{
		if (mViews != null)
		{
			mViews.setInt(viewId, "setMax", max);
		}
		if (mActivity != null)
		{
			ProgressBar bar = (ProgressBar) mActivity.findViewById(viewId);
			bar.setMax(max);
		}
		return this;
	}
	
	
	public ViewAdapter setProgressBarIndeterminate(int viewId, boolean indeterminate)
	{
		if (mViews != null)
		{
			mViews.setBoolean(viewId, "setIndeterminate", indeterminate);
		}
		if (mActivity != null)
		{
			ProgressBar bar = (ProgressBar) mActivity.findViewById(viewId);
			bar.setIndeterminate(indeterminate);
		}
		return this;
	}
	
	
	
}
