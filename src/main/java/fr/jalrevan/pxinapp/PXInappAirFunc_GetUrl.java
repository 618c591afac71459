/*
 * Reads an optional string from the first argument, passes it or null to the context's geturl and
 * wraps the result.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_GetUrl implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			String CPUPMSG = null;
			
			// A null first element is forwarded as a null string instead of calling getAsString on
			// it; an empty args array still throws and is caught.
			if(args[0] != null)
			{
				CPUPMSG = args[0].getAsString();
			}
			
			result = FREObject.newObject(CTX.geturl(CPUPMSG));
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}
}
