package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the Check ProductId Function
 */
class PXInappAirFunc_CheckProductId implements FREFunction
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
			// The int is later narrowed to short in checkproductid.
			freobject = FREObject.newObject(ctx.checkproductid(args[0].getAsInt()));
		}
		catch (Exception e)
		{
			Log.i("PXInappAirFunc", e.getMessage());
		}
		return (freobject);
	};
};
