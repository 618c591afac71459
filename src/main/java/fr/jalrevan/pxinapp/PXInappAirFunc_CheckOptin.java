package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// -----------------------------------------------------------------------------
/**
 *	@brief Class related to the check optin Function
 */
class PXInappAirFunc_CheckOptin implements FREFunction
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
        FREObject ret = null;

        try
        {
            // Needs an int and a bool argument; a missing or wrongly typed argument makes the call
            // return null.
            ret = FREObject.newObject(ctx.checkoptina(args[0].getAsInt(), args[1].getAsBool()));
        }
        catch (Exception e)
        {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        return (ret);
    };
};
