/*
 * Wraps the context's getpromostarttime value for the caller; the args array is not consulted.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_GetPromoStartTime implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			result = FREObject.newObject(CTX.getpromostarttime());
		}
		catch (Exception e)
		{
			// Failures are logged with the exception message and the caller sees null rather than
			// an error.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}
}
