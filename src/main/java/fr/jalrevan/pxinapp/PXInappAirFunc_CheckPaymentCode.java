package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the CheckPaymentCode Function
 */
class PXInappAirFunc_CheckPaymentCode implements FREFunction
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
			String s = null;
			// A null ActionScript argument is passed on as a Java null instead of being converted
			// to a string.
			if (args[0] != null)
				s = args[0].getAsString();
			freobject = FREObject.newObject(ctx.checkpaymentcode(s));
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		return (freobject);
	};
};
