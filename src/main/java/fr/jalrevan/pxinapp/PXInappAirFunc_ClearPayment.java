package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the ClearPayment Function
 */
class PXInappAirFunc_ClearPayment implements FREFunction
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
			// The value is narrowed to short before it reaches PXInapp.
			freobject = FREObject.newObject(ctx.clearpayment(args[0].getAsInt()));
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		return (freobject);
	};
};
