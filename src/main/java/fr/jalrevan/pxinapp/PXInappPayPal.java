/*
 * Starts a native connect call with an integer value on a background AsyncTask, wrapped by an
 * Activity. Connect posts the task start to the UI thread, and doInBackground unboxes the value
 * and calls ppconnect. The outcome is stored only in the task's own fields.
 */
package fr.jalrevan.pxinapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

class PXInappPayPal {
    private Activity activity;

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    private PXInappPayPal(Context context) {
        activity = (Activity)context;
    }

    private native int ppinit();

    private native int ppconnect(int value);

    private void Connect(int value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The int is boxed into params[0] and unboxed again in doInBackground; execute is
                // called from the posted Runnable because it must run on the main thread.
                new PXInappPayPalConnect().execute(value, null, null);
            }
        });
    }

    private class PXInappPayPalConnect extends AsyncTask<Object, Object, Object> {
        int value;
        boolean bsucced=false;
        @Override
        protected Object doInBackground(Object... params) {
            value=(Integer)params[0];
            try {
                // Only a strictly positive result counts as success, so 0 fails here, unlike the
                // non-negative check in PXInappExt1.
                if (ppconnect(value)>0) {
                    bsucced=true;
                }
            } catch (Exception e) {
                bsucced=false;
                System.err.println("Log" + e);
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Native code library failed to load.\n" + e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
        }
    }
}
