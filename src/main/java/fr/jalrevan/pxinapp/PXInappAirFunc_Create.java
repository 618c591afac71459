package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the Create Function
 */
class PXInappAirFunc_Create implements FREFunction
{
	/**
	 *	@brief Call the Function
	 *	@param context Context
	 *	@param args Arguments
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		PXInappAirCtx ctx = (PXInappAirCtx) context;
		FREObject freobject = null;

		try
		{
			String str = null;
			// A null server is allowed and passed on as null; the protocol and debug arguments
			// must be present.
			if (args[0] != null)
				str = args[0].getAsString();
			freobject = FREObject.newObject(ctx.create
					(
					str,
					args[1].getAsInt(),
					args[2].getAsBool()
					));
		}
		catch (Exception e)
		{
			// Unlike the other functions this logs under the "PXInappAirCtx" tag.
			Log.i("PXInappAirCtx", e.getMessage());
		}
		return (freobject);
	};
};
