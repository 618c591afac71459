/*
 * Window that hosts a PXInappDialog view and keeps it on screen across payment updates. The
 * constructor builds the view, sets a transparent background, sizes the window and shows it. Later
 * calls forward to the view. f_dismissed records an explicit Dismiss: show is then skipped, and
 * the wifi and double-connection display methods rebuild a fresh view before showing again. The
 * constructor values kept in fields are reused for that rebuild.
 */
package fr.jalrevan.pxinapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/* Dialog for PXInapp
 */
public class PXInappPaymentDialog extends Dialog {
    private PXInappDialog    dialog;
    private PXInapp.UICallback dialogcallback;
    /**
     * Set only by Dismiss and cleared after a rebuild. While it is true, update and the
     * constructor do not call show.
     */
    private boolean          f_dismissed;
    private Context          context;
    private int              productid;
    /**
     * dialogmode, dialogmode2 and skinmode are stored only so the view can be rebuilt with the
     * same settings.
     */
    private int              dialogmode;
    private int              dialogmode2;
    private int              skinmode;

    public PXInappPaymentDialog(Context context, int productid, int code, PXInapp.UICallback dialogcallback, String parameter, int dialogmode,
                                int dialogmode2, int skinmode){
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // Both gradient colours are fully transparent ARGB, so only the hosted view is drawn.
        GradientDrawable gradientd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { 0x00000000, 0x00000000 } );
        gradientd.setCornerRadius(0);
        window.setBackgroundDrawable(gradientd);
        this.f_dismissed = false;
        this.dialogmode = dialogmode;
        this.dialogmode2 = dialogmode2;
        this.skinmode = skinmode;

        // Start
        this.dialogcallback = dialogcallback;
        this.productid      = productid;
        this.context        = context;
        // The view gets this window as its owner, so it can call back into Dismiss and the other
        // public methods.
        dialog              = new PXInappDialog(this.context, this, this.productid, code, dialogcallback, parameter, dialogmode, dialogmode2, skinmode);
        // Forward back button to the dialog
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                // Only ACTION_DOWN is forwarded, so one press reaches the view once and not again
                // on key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            PXInappPaymentDialog.this.dialog.onBackPressed();
                            break;
                    }
                }
                // Returning false does not consume the key; setCancelable(false) is what stops the
                // default back handling from closing the window.
                return false;
            }
        });
        // disable cancel
        this.setCancelable(false);
        this.setContentView(dialog);
        // Code 2 passes width -1, which is WindowManager.LayoutParams.MATCH_PARENT; every other
        // code uses the view's WRootDialog width.
        if (code==2)
            windowsUpdate(dialog.decxWin, dialog.decyWin, -1);
        else
            windowsUpdate(dialog.decxWin, dialog.decyWin, dialog.WRootDialog);
        // Skips show if Dismiss was already called during the setup above.
        if (!f_dismissed)
            this.show();
    }

    /**
     * Moves the window down by decy from its current y, truncated to int: y 0 and decy 12.7 give
     * 12. Width is truncated the same way, and height always wraps content.
     */
    protected void windowsUpdate(float decx, float decy, float width){
        Window window = this.getWindow();
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps every other window setting and changes only
        // y, width and height.
        wl.copyFrom(window.getAttributes());
        // using screen coordinates
        wl.y = wl.y + (int)decy;
        // width and height
        wl.width = (int)width;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }

    public void displayContinue(int productid){
        dialog.displayContinue(productid);
    }

    /**
     * If the window was dismissed, the old view is destroyed and a fresh one is built with product
     * -1 and code -1, then shown; the message is then shown in whichever view is current.
     */
    public void displayDesactivationWifi(){
        if (f_dismissed){
            destroy();
            // The new view replaces the old one as content; the rebuild always uses the
            // WRootDialog width, never the -1 width that code 2 gives in the constructor.
            dialog = new PXInappDialog(context, this, -1, -1, dialogcallback, null, dialogmode, dialogmode2, skinmode);
            f_dismissed = false;
            this.setCancelable(false);
            this.setContentView(dialog);
            windowsUpdate(dialog.decxWin, dialog.decyWin, dialog.WRootDialog);
            this.show();
        }
        dialog.displayDesactivationWifi();
    }

    /**
     * When getDialogMode returns 0, the whole window is dismissed instead, so the next display
     * call rebuilds it.
     */
    public void closeDesactivationWifi(){
        if (dialog.getDialogMode()!=0)
            dialog.closeDesactivationWifi();
        else
            Dismiss();
    }

    /**
     * Same rebuild-then-display pattern as displayDesactivationWifi, for the double-connection
     * message.
     */
    public void displayActivationDblCnx(){
        if (f_dismissed){
            destroy();
            dialog = new PXInappDialog(context, this, -1, -1, dialogcallback, null, dialogmode, dialogmode2, skinmode);
            f_dismissed = false;
            this.setCancelable(false);
            this.setContentView(dialog);
            windowsUpdate(dialog.decxWin, dialog.decyWin, dialog.WRootDialog);
            this.show();
        }
        dialog.displayActivationDblCnx();
    }

    public void closeActivationDblCnx(){
        if (dialog.getDialogMode()!=0)
            dialog.closeActivationDblCnx();
        else
            Dismiss();
    }

    /**
     * Passes the looked-up product and the result to the view, then shows the window again unless
     * it was dismissed or the one-time error suppression applies.
     */
    public void update(int productID, int result){
        dialog.onPayment(PXInapp.getInappProduct(productID), result);
        if (result==PXInapp.PAYMENT_ERROR && dialog.nodisperrsend){ // dont display the dialog again if -3
            // Reset so the suppression covers a single error; the next error shows the window
            // again.
            dialog.nodisperrsend = false;
        } else {
            if (!f_dismissed)
                this.show();
        }
    }

    /**
     * Leaves dialog null, so any forwarding method throws NullPointerException until a display
     * method rebuilds the view, which it does only while f_dismissed is true.
     */
    public void destroy(){
        dialog.Destroy();
        dialog = null;
    }

    /**
     * Replaces Dialog's default back handling, which would cancel the window, with the view's
     * Cancel.
     */
    public void onBackPressed(){
        dialog.Cancel();
    }

    /**
     * The flag is set before dismiss, so later update calls skip show and the display methods know
     * to rebuild.
     */
    public void Dismiss(){
         f_dismissed = true;
        dismiss();
    }
}
