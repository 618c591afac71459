package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the Check Unlock Function
 */
class PXInappAirFunc_CheckUnlock implements FREFunction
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
		FREObject freobject = null;

		try
		{
			// If create() returned -114, the result is -100 no matter what the arguments are.
			freobject = FREObject.newObject(ctx.checkunlock(args[0].getAsInt(), args[1].getAsBool()));
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		return (freobject);
	};
};
