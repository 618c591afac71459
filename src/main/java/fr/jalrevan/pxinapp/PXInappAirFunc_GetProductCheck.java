/*
 * Wraps the context's getproductcheck value for ActionScript; the args array is never read.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_GetProductCheck implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			result = FREObject.newObject(CTX.getproductcheck());
		}
		catch (Exception e)
		{
			// Errors are logged under the shared tag and the method falls back to returning null.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}
}
