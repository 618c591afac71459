/*
 * Fetches the promo description string from the context and returns it wrapped, or null when the
 * context returns no string.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_GetPromoDescription implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			String returnedObj = CTX.getpromodescription();
			// A null string never reaches newObject; the caller gets a null FREObject directly.
			if (returnedObj != null)
			{
				result = FREObject.newObject(returnedObj);
			}
			else
			{
				result = null;
			}
		}
		catch (Exception e)
		{
			// An exception from the context or from wrapping leaves result at null.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}

}
