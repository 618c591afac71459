/*
 * Reads the first argument as an int, passes it to the context's getp4 and returns that value
 * wrapped as an FREObject.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_GetP4 implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			result = FREObject.newObject(CTX.getp4(args[0].getAsInt()));
		}
		catch (Exception e)
		{
			// Any exception, an empty args array included, is only logged, so the caller receives
			// null.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}

}
