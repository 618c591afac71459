/*
 * Forwards an integer skin mode to PXInappAirCtx.setskinmode and returns its int result, wrapped
 * for ActionScript.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_SetSkinMode implements FREFunction {
    // public function setskinmode(skinmode:int):int;
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            // On any exception retval stays null, so ActionScript gets null rather than an int.
            retval = FREObject.newObject(ctx.setskinmode(args[0].getAsInt()));
        } catch (Exception e) {
            // The log tag here is PXInappAirCtx, while the sibling functions use PXInappAirFunc.
            Log.i("PXInappAirCtx", e.getMessage());
        }
        return retval;
    }
}
