/*
 * Takes no arguments, calls PXInappAirCtx.starttcui and returns its int result to ActionScript as
 * an FREObject.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_StartTCUI implements FREFunction
{
    // public function starttcui():int
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            retval = FREObject.newObject(ctx.starttcui());
        } catch (Exception e) {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        // Null when starttcui or the wrapping throws; the exception is only logged.
        return retval;
    }
}
