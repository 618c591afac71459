/*
 * Looks up a discount string through the context's getinapppdiscountstring using the int first
 * argument, returning it wrapped or null when none exists.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_InappProductDiscountString implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			String returnedObject = CTX.getinapppdiscountstring(args[0].getAsInt());
			// Only a non-null string is wrapped; null from the context becomes a null FREObject
			// without calling newObject.
			if (returnedObject != null)
			{
				result = FREObject.newObject(returnedObject);
			}
			else
			{
				result = null;
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and null is returned.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}
}
