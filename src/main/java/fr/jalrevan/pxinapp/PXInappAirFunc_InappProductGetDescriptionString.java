/*
 * Fetches a description string through the context's getinappproductdescriptionstring for the int
 * first argument and returns it wrapped, or null when absent.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_InappProductGetDescriptionString implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			String returnedObject = CTX.getinappproductdescriptionstring(args[0].getAsInt());
			// A null description skips newObject and the caller gets a null FREObject.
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
			// Errors from reading the argument or from the lookup are logged, and null is
			// returned.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}
}
