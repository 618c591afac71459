/*
 * Forwards two integer error codes to PXInappAirCtx.updatedialogformiddlewarea and always returns
 * null, since the ActionScript side expects void.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_UpdateDialogForMiddleware implements FREFunction {
    // public function updatedialogformiddlewarea(infomedia_error:int, orange_error:int):void;
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            // Both arguments are read before the call, so if either one is null or not an integer,
            // the update is skipped entirely.
            ctx.updatedialogformiddlewarea(args[0].getAsInt(), args[1].getAsInt());
        } catch (Exception e) {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        return retval;
    }
}
