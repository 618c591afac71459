package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the get optin check Function
 */
class PXInappAirFunc_GetOptinCheck implements FREFunction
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
            // Returns -100 when create() reported -114, before any native call is made.
            freobject = FREObject.newObject(ctx.getoptincheck());
        }
        catch (Exception e)
        {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        return (freobject);
    };
};
