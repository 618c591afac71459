/*
 * Passes the ActionScript integer argument to PXInappAirCtx.setresult and always returns null to
 * ActionScript.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_SetResult implements FREFunction {
    // public function setresult(result:int):void;
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            // A null or non-integer first argument throws here, so setresult is skipped and only a
            // log line remains.
            ctx.setresult(args[0].getAsInt());
        } catch (Exception e) {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        return null;
    }
}
