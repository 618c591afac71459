/*
 * Calls the context's pause and hands nothing back to ActionScript.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_Pause implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		PXInappAirCtx CTX = ((PXInappAirCtx)context);
		
		try
		{
			CTX.pause();
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		// No value is produced, so null is returned after both success and a logged exception.
		return null;
	}
}
