package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the CheckDRM Function
 */
class PXInappAirFunc_CheckDRM implements FREFunction
{
	/**
	 *	@brief Call the Function
	 *	@param context Context
	 *	@param args Arguments
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		PXInappAirCtx ctx = (PXInappAirCtx) context;

		try
		{
			// The DRM result reaches the DRMCallback, so this call returns null.
			ctx.checkdrm();
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		return (null);
	};
};
