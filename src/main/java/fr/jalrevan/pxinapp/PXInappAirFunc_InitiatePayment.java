/*
 * Calls the context's initiatepayment with the int from the first argument and wraps its return
 * value for ActionScript.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_InitiatePayment implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			result = FREObject.newObject(CTX.initiatepayment(args[0].getAsInt()));
		}
		catch (Exception e)
		{
			// If reading the argument or the call throws, the message is logged and null is
			// returned.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}
	
}
