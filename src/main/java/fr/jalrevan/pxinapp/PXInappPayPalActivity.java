/*
 * Activity whose lifecycle drives native code. Loading the class loads the pxinapp library.
 * onCreate asks native code to initialise and closes on failure. onDestroy releases native state.
 * The first activity result is handed to native code before the activity finishes itself.
 */
package fr.jalrevan.pxinapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class PXInappPayPalActivity extends Activity {
    // Load Native
    static {
        try {
            System.loadLibrary("pxinapp");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }

    private native int ppinitactivity();
    private native int ppdestroytactivity();
    private native int pperror();
    private native int onactivityresult(int requestCode, int resultCode, Intent data);
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A negative init result reports pperror and then closes the activity; onDestroy still
        // runs and calls ppdestroytactivity.
        if (ppinitactivity()<0) {
            pperror();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ppdestroytactivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Native code sees the result before super and finish, and any result, whatever its code,
        // closes the activity.
        onactivityresult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
