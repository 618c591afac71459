/*
 * Calls the context's resetondialogvaluea, which takes no arguments, and returns its value wrapped
 * for ActionScript.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_ResetDialogValue implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			result = FREObject.newObject(CTX.resetondialogvaluea());
		}
		catch (Exception e)
		{
			// Any exception is logged and the result stays null.
			Log.i("PXInappAirFunc", e.getMessage());
		}
		
		return result;
	}

}
