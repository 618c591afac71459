/*
 * Returns the context's getpromoendtime value wrapped as an FREObject; args is ignored.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_GetPromoEndTime implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			result = FREObject.newObject(CTX.getpromoendtime());
		}
		catch (Exception e)
		{
			// On any exception the result stays at its initial null and only the message is
			// logged.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}

}
