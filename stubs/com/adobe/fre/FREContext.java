/*
 * Stand-in for the Adobe AIR runtime's FREContext (no registry serves the AIR SDK). Only the
 * members that PXInapp's extension calls are here, plus setActivity, through which the host (the
 * AIR runtime, here the example) hands the context its Activity.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
}
