/*
 * Activity that shows a PXInappDialog for one product and passes payment results to it. onCreate
 * registers a broadcast receiver for its own action string, reads product and code extras, and
 * sets the dialog as content. Each broadcast looks up the product by id and calls
 * dialog.onPayment. onDestroy unregisters the receiver and destroys the dialog.
 */
package fr.jalrevan.pxinapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

public class PXInappPaymentActivity extends Activity {
    // Bundle keys
    public static final String EXTRA_CODE       = "PXInappCode";
    public static final String EXTRA_PRODUCT    = "PXInappProduct";
    private PXInappDialog dialog;
    private Receiver receiver;
    /**
     * Broadcasts sent to a receiver registered without a Handler arrive on the main thread, the
     * same thread that runs onCreate, so dialog is already set when onReceive runs.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, and -1 is also passed on as the product id when
            // inappProductID is absent.
            int result = intent.getIntExtra("result", -1);
            int productID = intent.getIntExtra("inappProductID", -1);
            dialog.onPayment(PXInapp.getInappProduct(productID), result);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("PXInapp");

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // IntentFilter of the broadcastreceiver
        IntentFilter intentfilter = new IntentFilter("fr.jalrevan.pxinapp.PXInappPaymentActivity");
        receiver = new Receiver();
        // Registered here and unregistered in onDestroy; the pair must stay matched, or the
        // activity leaks its receiver.
        registerReceiver(receiver,intentfilter);

        // get parameters
        int productid = getIntent().getIntExtra(EXTRA_PRODUCT, -1);
        // Without extras, the product id is -1 and the code is 0.
        int code      = getIntent().getIntExtra(EXTRA_CODE, 0);

        // Create a dialog
        dialog = new PXInappDialog(this, this, productid, code);
        
        setContentView(dialog);
    }

    @Override
    public void onDestroy()
    {
        // The null check and the reset make a second unregister impossible, since unregistering
        // twice would throw IllegalArgumentException.
        if (receiver!=null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Destroy is called before super.onDestroy, while the dialog reference is still valid.
        dialog.Destroy();
        dialog = null;
        super.onDestroy();
    }
}
