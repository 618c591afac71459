/*
 * Passes an integer id and an optional string code to PXInappAirCtx.startintegratedui and returns
 * its int result, wrapped for ActionScript.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_StartIntegratedUI implements FREFunction
{
    // public function startintegratedui(id:int, code:String):int
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            // The id must be a valid integer; otherwise nothing is started and null is returned.
            int id       = args[0].getAsInt();
            String code = null;
            // The code is optional: a null second argument is passed on as a null string.
            if(args[1] != null){
                code = args[1].getAsString();
            }
            retval = FREObject.newObject(ctx.startintegratedui(id,code));
        } catch (Exception e) {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        return retval;
    }
}
