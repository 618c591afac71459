/*
 * Bridges the ActionScript setlanguage call to the extension context. It reads an optional string
 * argument, passes it to PXInappAirCtx.setlanguage and wraps the int result in an FREObject.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFunc_SetLanguage implements FREFunction
{
    // public function setlanguage(language:String):int
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject retval = null;
        PXInappAirCtx ctx = (PXInappAirCtx) context;
        try {
            String lang = null;
            // A null first argument reaches setlanguage as a null string instead of failing in
            // getAsString.
            if (args[0] != null) {
                lang = args[0].getAsString();
            }
            retval = FREObject.newObject(ctx.setlanguage(lang));
        } catch (Exception e) {
            Log.i("PXInappAirFunc", e.getMessage());
        }
        // Stays null when reading the argument, the context call or the wrapping throws; the
        // exception is only logged.
        return retval;
    }
}
