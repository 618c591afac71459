/*
 * Takes no arguments, calls PXInappAirCtx.startcodeui and hands its int result back to
 * ActionScript as an FREObject.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_StartCodeUI implements FREFunction
{
    // public function startcodeui():int
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            retval = FREObject.newObject(ctx.startcodeui());
        } catch (Exception e) {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        // Null when startcodeui or the wrapping throws; the failure is visible only in the log.
        return retval;
    }
}
