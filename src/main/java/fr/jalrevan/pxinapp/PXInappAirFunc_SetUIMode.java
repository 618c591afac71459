/*
 * Bridges the AIR setuimode function: reads the first argument as an int, passes it to the
 * context's setuimode and wraps the returned int.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_SetUIMode implements FREFunction {
    // public function setuimode(uimode:int):int;
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            retval = FREObject.newObject(ctx.setuimode(args[0].getAsInt()));
        } catch (Exception e) {
            Log.i("PXInappAirCtx", e.getMessage());
        }
        return retval;
    }
}
