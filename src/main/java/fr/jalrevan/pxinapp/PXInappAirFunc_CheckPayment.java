package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the CheckPayment Function
 */
class PXInappAirFunc_CheckPayment implements FREFunction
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
			// A missing first argument or a failed int conversion is logged and null is returned.
			freobject = FREObject.newObject(ctx.checkpayment(args[0].getAsInt()));
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		return (freobject);
	};
};
