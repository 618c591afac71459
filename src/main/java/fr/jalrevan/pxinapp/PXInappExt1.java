/*
 * Runs a native connect call on a background AsyncTask and then reports the outcome back to native
 * code on the main thread. Connect posts the task start to the UI thread. doInBackground records
 * whether imconnect succeeded, and onPostExecute turns that into one call to imsuccess or imerror.
 */
package fr.jalrevan.pxinapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/* This class manage logic of inapp with native layer
 */
public class PXInappExt1 {
    private Activity activity;

    private native int imconnect();

    private native int imerror();

    private native int iminit();

    private native int imsuccess();

    /**
     * The context must be an Activity; any other Context makes this cast throw ClassCastException.
     */
    private PXInappExt1(Context context) {
        activity = (Activity)context;
    }

    /* Direct mode Infomedia
     */
    private void Connect() {
        // The task is started from a Runnable posted to the main thread, because AsyncTask.execute
        // must be called there; the 0 argument is never read by doInBackground.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PXInappInfomediaConnect().execute(0, null, null);
            }
        });    
    }
    
    /* AsyncTask for Connect
     */
    private class PXInappInfomediaConnect extends AsyncTask<Object, Object, Object> {
        boolean bsucced=false;
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Any non-negative result counts as success: 0 succeeds, -1 fails.
                if (imconnect()>=0)
                    bsucced=true;

            } catch (Exception e) {
                System.err.println("Log" + e);
            } catch (UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
                // either failure leaves bsucced false.
                System.err.println("Native code library failed to load.\n" + e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground, so the field written in the background
            // is read here and one of imsuccess or imerror is reported.
            if (bsucced)
                imsuccess();
            else
                imerror();
        }
    }
}
