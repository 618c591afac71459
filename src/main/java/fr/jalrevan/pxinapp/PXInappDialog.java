/*
 * Builds and runs a multi-page in-app payment dialog as a RelativeLayout, drawing one page at a
 * time (buy, terms, code entry, progress, result and error screens) into the inner layout mainrl.
 * The constructor picks skin colours, InitSkin0 turns the reference sizes into pixels, and init
 * creates the shared code field and chooses the first page; the constructor then attaches mainrl
 * and may switch page again. The field curpage is the shared state read by BuildPage, onTouch,
 * Cancel and onBackPressed, and every button is matched by identity against bt0, bt1 and bt2,
 * which each page rebinds. Outcomes go both to the optional PXInapp.UICallback and to native
 * methods. Results that arrive through onPayment set the Activity result and move to an outcome
 * page.
 */
package fr.jalrevan.pxinapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Serves as the touch listener of every button it creates, so one onTouch handles all pages. As
 * the PaymentCallback it receives results in onPayment, which can replace whatever page is
 * showing.
 */
class PXInappDialog extends RelativeLayout implements PXInapp.PaymentCallback, View.OnTouchListener {

    /**
     * Each value except eUnknown's default path maps to one Page builder in BuildPage. eSend,
     * ePaymentInProgress and eDrmInProgress carry no buttons of their own, so back presses and
     * touches on them are ignored or do nothing.
     */
    public enum ePage {
        eBuy,
        eBuyWithCode,
        eBuyWithoutCode,
        eCGV,
        eCheck,
        eCode,
        ePaymentInProgress,
        eDrmInProgress,
        ePaymentOk,
        eSend,
        eSendImpossible,
        eInsufficientCredit,
        ePromoNotAvailable,
        eContinueWithPaypal,
        eDesactivationWifi,
        eActivationDoubleCnx,
        ePermissions,
        eErrWifi,
        eUnknown
    }

    /**
     * The native methods below are implemented in the library loaded by the static block. Callers
     * here ignore the return values of the yes/no, setondialog, setonpaymenterror, seterrorqueued
     * and continue methods; only gettext, getpxinappdpi, isnofaop, initiate and getcanal return
     * something that could be used.
     */
    private native int desactivationwifiyes();

    private native int desactivationwifino();

    private native int activationdblcnxyes();

    private native int activationdblcnxno();

    /**
     * Receives the same result code as dialogcallback.onUI in almost every branch: +1 on a
     * confirmed success, and -1 to -8 for the various cancel and error exits.
     */
    private native int setondialog(int productid, int resultCode);

    private native int setonpaymenterror(int productid, int deverror);

    private native int seterrorqueued(int productid, int deverror);

    /**
     * A positive value replaces the device xdpi and ydpi in InitSkin0. Zero or a negative value
     * falls back to the display metrics.
     */
    private native int getpxinappdpi();

    /**
     * PageBuy and PageCheck add the payment-method line only when this returns 0 for the current
     * product.
     */
    private native int isnofaop(int productid);

    private native int continueyes(int productid);

    private native int continueno(int productid);

    /**
     * Looks up a UI string by one of the CFINGAME_TXT_ID constants below. PageBuyWithCode treats a
     * null result as "text missing" and falls back to the simpler page.
     */
    private native String gettext(int textid);

    /**
     * startPayment reads the result: -1 means in progress, -116 means already paid, -120 means the
     * wifi error page, and any other negative value means send impossible. Zero or more leaves the
     * current page in place.
     */
    private native int initiate(int productid);

    private native int getcanal();

    /**
     * W, H and the size fields after them start in reference units. InitSkin0 converts them in
     * place to pixels, so it must run exactly once; a second run would divide and scale the
     * already converted values again. W is the pixel width given to mainrl and is read by
     * ButtonCross.
     */
    public float W = 816;
    private float H = 493;
    private float heightbottom = 243;
    private float heighttop = 340;
    private float scalewindow = 0.85f;
    /**
     * Initialised from W's reference value, since W is declared and initialised first. SKIN_12B
     * widens it so the close cross fits, InitSkin0 compares it to the screen width to pick the
     * shrink factor, and it is handed to the host dialog in PageCGVExit.
     */
    public float WRootDialog = W;
    /**
     * Window offsets passed to the host dialog's windowsUpdate. They stay 0 except for SKIN_12B,
     * which sets them in pixels after InitSkin0 has run.
     */
    public float decxWin = 0;
    public float decyWin = 0;

    /**
     * Inner padding of mainrl, also reused as the bottom padding under titles and as the width of
     * the spacer between two side-by-side buttons.
     */
    private float padding = 42;
    private float paddingtitreerror = 8;

    /**
     * Text sizes and paddings in reference units, later in pixels. sizebtacheter is the height
     * shared by every button, whatever its colour.
     */
    private float sizetitre = 54;
    private float sizebtacheter = 70;
    private float sizetitrebtblanc = 46;
    private float padtitrebtblanc = 2;
    private float padtitrebtbleu = 3;
    private float sizetitreoperateur = 30;
    private float padtitreoperateur = 12;
    private float sizetitrebtvert = 43;
    private float padtitrebtvert = 5;
    private float sizebtcgvgris = 344;
    private float sizetitrebtgris = 43;
    private float padtitrebtgris = 5;
    /**
     * radiusbtcross is the radius of the round close button, and radiuscross is half the length of
     * each arm of the cross drawn inside it. Their difference is the gap between the circle's edge
     * and the cross.
     */
    private float radiusbtcross = 47;
    private float radiuscross = 20;
    private float crosswidth = 5;
    private float radiuscorner = 8;

    /**
     * dialogmode 0 makes onPayment close on any result, makes startPayment queue failures through
     * seterrorqueued, and makes PageCode close once a code validates. dialogmode2 0 makes eSend
     * start the payment and close at once; together with enablecode -1, a value of 0 or 1 skips
     * the buy page.
     */
    private int dialogmode = 2;
    private int dialogmode2 = 2;
    /**
     * Default SKIN_12E, but the second constructor always overwrites it, and
     * PXInapp.isParam2ConfX can force it to SKIN_12B.
     */
    private int skinmode = SKIN_12E;
    /**
     * Set when the user declines (continue-no, wifi-no, double-connection-no). While set,
     * onPayment does not show the send-impossible page for result -3. PageBuy and PageCheck reset
     * it for the next attempt.
     */
    public boolean nodisperrsend;
    /**
     * 1 opens the code page, 2 shows only the terms page (closing it ends the dialog), 3 and 4
     * open the wifi and double-connection prompts, and -1 jumps to the confirm or send step.
     */
    private int enablecode;
    /**
     * When true, the grey cancel button is not added next to the terms button, and the grey button
     * gets the fixed width sizebtcgvgris instead of half the row.
     */
    private boolean disablecancelbt = false;
    private boolean disableoperatortxt = false;
    /**
     * ARGB colours and typeface styles that the constructor's skin switch may override before any
     * page is built.
     */
    private int couleurfond = 0xFFFFFFFF;
    private int couleurtitre = 0xFF5B5B5B;
    private int txtypefacetitre = Typeface.NORMAL;
    private int txtypefaceoperator = Typeface.ITALIC;
    /**
     * Outline width used by TextViewStroke, scaled with the other widths in InitSkin0.
     */
    private float txstroketitrewidth = 4;
    private float btstrokesize = 0;
    private int couleurbtstroke = 0;
    /**
     * TextViewStroke draws an outline only when couleurtxtstroke is non-zero, which among the
     * skins here only SKIN_11B sets. btstrokesize and couleurbtstroke feed the GradientDrawable
     * stroke of every button.
     */
    private float txtstrokesize = 0;
    private int couleurtxtstroke = 0;
    private int bttypefacebuy = Typeface.BOLD;
    private int couleurbtbuy1 = 0xFFADD847;
    private int couleurbtbuy2 = 0xFF77BE2B;
    private int bttypefacevert = Typeface.NORMAL;
    private int bttypefacecgv = Typeface.NORMAL;
    private int couleurbtcgv1 = 0xFFAEAEAE;
    private int couleurbtcgv2 = 0xFF787878;
    private int couleurtxtcgv = 0xFFFFFFFF;
    private int bttypefaceerror = Typeface.BOLD;
    private int couleurbterror1 = 0xFF47ADD8;
    private int couleurbterror2 = 0xFF2B77BE;
    private int couleurbtcross = 0xFF858585;

    /**
     * Ids passed to the native gettext. Several pages reuse ids whose names do not match the page,
     * for example PageBuyWithCode reads ERRFAILED, BTN_ENTERSMSCODE and ERRTIMEOUT.
     */
    private static final int CFINGAME_TXT_ID_UI_BTN_CONFIRMPAYMENT = 40;
    private static final int CFINGAME_TXT_ID_UI_BTN_CGV = 41;
    private static final int CFINGAME_TXT_ID_UI_BTN_BACK = 42;
    private static final int CFINGAME_TXT_ID_UI_BTN_OK = 43;
    private static final int CFINGAME_TXT_ID_UI_BTN_VALID_SMSCODE = 44;
    private static final int CFINGAME_TXT_ID_UI_BTN_ENTERSMSCODE = 45;
    private static final int CFINGAME_TXT_ID_UI_BTN_RETRY = 46;
    private static final int CFINGAME_TXT_ID_UI_PAIMENTDETAILS = 47;
    private static final int CFINGAME_TXT_ID_UI_PAYMENTMETHOD = 48;
    private static final int CFINGAME_TXT_ID_UI_INPROGRESS = 49;
    private static final int CFINGAME_TXT_ID_UI_PAYMENTOK = 50;
    private static final int CFINGAME_TXT_ID_UI_ENTERSMSCODE = 51;
    private static final int CFINGAME_TXT_ID_UI_CODESMSGUIDE = 52;
    private static final int CFINGAME_TXT_ID_UI_ERRSEND = 53;
    private static final int CFINGAME_TXT_ID_UI_ERRCREDIT = 54;
    private static final int CFINGAME_TXT_ID_UI_ERRPAYMENT = 55;
    private static final int CFINGAME_TXT_ID_UI_ERRNOPROMO = 56;
    private static final int CFINGAME_TXT_ID_UI_ERRFAILED = 57;
    private static final int CFINGAME_TXT_ID_UI_ERRTIMEOUT = 58;
    private static final int CFINGAME_TXT_ID_UI_ERRCODE = 59;
    private static final int CFINGAME_TXT_ID_UI_PAYPALFALLBACK = 60;
    private static final int CFINGAME_TXT_ID_UI_ERRCODEUSED = 61;
    private static final int CFINGAME_TXT_ID_UI_ERRPERMISSIONS = 62;
    private static final int CFINGAME_TXT_ID_UI_ERRWIFI = 63;
    private static final int CFINGAME_TXT_ID_UI_CONFIRMDETAILS = 64;
    private static final int CFINGAME_TXT_ID_UI_BTN_CONFIRM = 65;
    private static final int CFINGAME_TXT_ID_UI_INPROGRESSFREE = 67;
    private static final int CFINGAME_TXT_ID_UI_PAYMENTOKFREE = 68;
    private static final int CFINGAME_TXT_ID_UI_DESACTIVWIFI = 70;
    private static final int CFINGAME_TXT_ID_UI_INPROGRESS2 = 71;
    private static final int CFINGAME_TXT_ID_UI_ACTIVDBLCNX = 76;

    private static final int CFINGAME_TXT_ID_PRODUITS = 10000;


    /**
     * skinmode values. PXInapp.isParam2ConfX forces SKIN_12B, and PageBuy and PageCGVExit test
     * for it.
     */
    private static final int SKIN_10 = 1;
    private static final int SKIN_11A = 2;
    private static final int SKIN_11B = 3;
    private static final int SKIN_12A = 4;
    private static final int SKIN_12B = 5;
    private static final int SKIN_12C = 6;
    private static final int SKIN_12D = 7;
    private static final int SKIN_12E = 8;

    private static final int SKIN_13A = 10;

    private static final int SKIN_14 = 11;

    private static final int SKIN_15 = 12;
    private static final int SKIN_16 = 13;
    private static final int SKIN_17 = 14;
    private static final int SKIN_18 = 15;

    /**
     * When dialog is non-null, ReturnToMenu dismisses it; otherwise it finishes activity.
     */
    private PXInappPaymentDialog dialog;
    private ePage curpage;
    private Activity activity;
    /**
     * Created once in init and reused by every code-entry page, so digits typed before a
     * validation attempt are still there when PageCode reads them.
     */
    private EditText edittext;
    private WebView webview;
    private RelativeLayout mainrl;
    private int productid;
    private PXInappProduct inappproduct;
    /**
     * Rebound by each page builder and nulled by Release. onTouch compares the touched view to
     * them by reference, so a button only counts while its page is current.
     */
    private Button bt0;
    private Button bt1;
    private Button bt2;
    /**
     * Shared by ButtonCross and ButtonStroke. Each sets the attributes it needs before use.
     */
    private Paint paint;
    private PXInapp.UICallback dialogcallback;
    private String customProductDescription;
    /**
     * Added straight to this view rather than to mainrl, so Release has to remove it separately.
     */
    private ButtonCross buttonCross;

    static {
        // A load failure is only printed. Any later native call, such as gettext in init, would
        // then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("pxinapp");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }

    /**
     * Horizontal conversion: divides a reference value by a fixed constant, and InitSkin0 then
     * multiplies the result by the horizontal dpi. Example: W = 816 gives about 1.844, and at 320
     * dpi about 590 px.
     */
    private float ConvWS4PhysicalSize(float value)
    {
        return value / 442.451f;
    }

    /**
     * Vertical counterpart with a different constant. Example: H = 493 gives about 1.122, and at
     * 320 dpi about 359 px.
     */
    private float ConvHS4PhysicalSize(float value)
    {
        return value / 439.351f;
    }

    /**
     * Also refreshes the inappproduct field as a side effect, which PageCheck relies on when it
     * discards the return value. A custom description passed to the constructor always wins over
     * the product's own text.
     */
    private String getDescriptionProduct(int productid) {
        inappproduct = PXInapp.getInappProduct(productid);
        if (inappproduct == null) {
            return null;
        }

        String productDescription = null;
        // Only skins 12D, 17 and 18 trim the text; they put the price on the buy button instead.
        // Example: "Pack 10 pour 0,99 €" with priceString "0,99 €" becomes "Pack 10". Everything
        // after the first match is removed, including any trailing text.
        if (skinmode == SKIN_12D || skinmode == SKIN_17 || skinmode == SKIN_18) {

            if (customProductDescription != null)
                productDescription = customProductDescription;
            else
                productDescription = inappproduct.descriptionString;

            // These skins show the price elsewhere, so it is cut from the description
            int indstr = productDescription.indexOf(" pour " + inappproduct.priceString);
            // The connectors " pour ", " por " and " for " are tried in that order, and only the
            // first one found together with the exact price string is cut. Without any match the
            // text is left whole.
            if (indstr >= 0) {
                productDescription = productDescription.substring(0, productDescription.indexOf(" pour "
                        + inappproduct.priceString));
            } else {
                indstr = productDescription.indexOf(" por " + inappproduct.priceString);
                if (indstr >= 0) {
                    productDescription = productDescription.substring(0, productDescription.indexOf(" por "
                            + inappproduct.priceString));
                } else {
                    indstr = productDescription.indexOf(" for " + inappproduct.priceString);
                    if (indstr >= 0) {
                        productDescription = productDescription.substring(0, productDescription.indexOf(" for "
                                + inappproduct.priceString));
                    }
                }
            }
        } else {
            if (customProductDescription != null)
                productDescription = customProductDescription;
            else
                productDescription = inappproduct.descriptionString;
        }

        return productDescription;
    }

    /**
     * Primary full-width button, built as a ButtonStroke, with its height fixed at sizebtacheter
     * and its text in the buy typeface.
     */
    private Button createButton(String msg) {
        Button bt = new ButtonStroke(getContext());
        bt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) sizebtacheter));

        bt.setText(msg);
        bt.setTypeface(Typeface.create(Typeface.DEFAULT, bttypefacebuy));
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizetitrebtblanc);
        bt.setTextColor(Color.WHITE);
        bt.setGravity(Gravity.CENTER);
        bt.setOnTouchListener(this);
        bt.setPadding(0, (int) padtitrebtblanc, 0, (int) padtitrebtblanc);

        if (skinmode == SKIN_13A) {
            // Gradient button over a translucent shadow layer
            int[] colors = {couleurbtbuy1, couleurbtbuy2};
            GradientDrawable g1 = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            g1.setCornerRadius(radiuscorner);
            g1.setStroke((int) btstrokesize, couleurbtstroke);
            int[] colors2 = {0x3F000000, 0x3F000000};
            GradientDrawable g2 = new GradientDrawable(Orientation.TOP_BOTTOM, colors2);
            g2.setCornerRadius(radiuscorner);
            g2.setStroke((int) btstrokesize, couleurbtstroke);
            Drawable[] d = new Drawable[]{g2,
                    g1};
            LayerDrawable ld2 = new LayerDrawable(d);
            // The shadow layer is inset 2 px from the top-left and the gradient 2 px from the
            // bottom-right, so a 2 px translucent dark band shows along the right and bottom
            // edges.
            ld2.setLayerInset(0, 2, 2, 0, 0);
            ld2.setLayerInset(1, 0, 0, 2, 2);
            bt.setBackgroundDrawable(ld2);
            bt.setShadowLayer(1, 0, 2, 0xFF000000);
        } else {
            int[] colors = {couleurbtbuy1, couleurbtbuy2};
            GradientDrawable g = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            g.setCornerRadius(radiuscorner);
            g.setStroke((int) btstrokesize, couleurbtstroke);
            bt.setBackgroundDrawable(g);
        }

        return bt;
    }

    /**
     * Single full-width button in the error colours, used by DialogError.
     */
    private Button createButtonBleu(String msg) {
        Button bt = new Button(getContext());
        bt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) sizebtacheter));

        bt.setText(msg);
        bt.setTypeface(Typeface.create(Typeface.DEFAULT, bttypefaceerror));
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizetitrebtblanc);
        bt.setTextColor(Color.WHITE);
        bt.setGravity(Gravity.CENTER);
        bt.setOnTouchListener(this);
        bt.setPadding(0, (int) padtitrebtbleu, 0, (int) padtitrebtbleu);

        int[] colors = {couleurbterror1, couleurbterror2};
        GradientDrawable g = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
        g.setCornerRadius(radiuscorner);
        g.setStroke((int) btstrokesize, couleurbtstroke);
        bt.setBackgroundDrawable(g);
        return bt;
    }

    private Button createButtonVert(String msg) {
        Button bt = new Button(getContext());
        // TableLayout.LayoutParams is a LinearLayout.LayoutParams, so the 0.5 weight makes two
        // such buttons share a horizontal row equally.
        bt.setLayoutParams(new TableLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) sizebtacheter, 0.5f));

        bt.setText(msg);
        bt.setTypeface(Typeface.create(Typeface.DEFAULT, bttypefacevert));
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizetitrebtvert);
        bt.setTextColor(Color.WHITE);
        bt.setGravity(Gravity.CENTER);
        bt.setOnTouchListener(this);
        bt.setPadding(0, (int) padtitrebtvert, 0, (int) padtitrebtvert);

        // Uses the buy colours, with the same layered shadow as createButton for SKIN_13A.
        if (skinmode == SKIN_13A) {
            int[] colors = {couleurbtbuy1, couleurbtbuy2};
            GradientDrawable g1 = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            g1.setCornerRadius(radiuscorner);
            g1.setStroke((int) btstrokesize, couleurbtstroke);
            int[] colors2 = {0x3F000000, 0x3F000000};
            GradientDrawable g2 = new GradientDrawable(Orientation.TOP_BOTTOM, colors2);
            g2.setCornerRadius(radiuscorner);
            g2.setStroke((int) btstrokesize, couleurbtstroke);
            Drawable[] d = new Drawable[]{g2,
                    g1};
            LayerDrawable ld2 = new LayerDrawable(d);
            ld2.setLayerInset(0, 2, 2, 0, 0);
            ld2.setLayerInset(1, 0, 0, 2, 2);
            bt.setBackgroundDrawable(ld2);
            bt.setShadowLayer(1, 0, 2, 0xFF000000);
        } else {
            int[] colors = {couleurbtbuy1, couleurbtbuy2};
            GradientDrawable g = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            g.setCornerRadius(radiuscorner);
            g.setStroke((int) btstrokesize, couleurbtstroke);
            bt.setBackgroundDrawable(g);
        }
        return bt;
    }

    /**
     * Grey secondary button for terms, cancel and back.
     */
    private Button createButtonGris(String msg) {
        Button bt = new Button(getContext());
        // With the cancel button hidden, the grey button stands alone, so it gets a fixed width
        // instead of a weighted half.
        if (disablecancelbt) {
            bt.setLayoutParams(new RelativeLayout.LayoutParams((int) sizebtcgvgris,
                    (int) sizebtacheter));
        } else {
            bt.setLayoutParams(new TableLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    (int) sizebtacheter, 0.5f));
        }
        bt.setText(msg);
        bt.setTypeface(Typeface.create(Typeface.DEFAULT, bttypefacecgv));
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizetitrebtgris);
        bt.setTextColor(couleurtxtcgv);
        bt.setGravity(Gravity.CENTER);
        bt.setOnTouchListener(this);
        bt.setPadding(0, (int) padtitrebtgris, 0, (int) padtitrebtgris);

        int[] colors = {couleurbtcgv1, couleurbtcgv2};
        GradientDrawable g = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
        g.setCornerRadius(radiuscorner);
        g.setStroke((int) btstrokesize, couleurbtstroke);
        bt.setBackgroundDrawable(g);
        return bt;
    }

    /**
     * Title text. The two-line minimum keeps the title block the same height for short messages,
     * and the bottom padding separates it from the buttons.
     */
    private TextView addText(String msg, int col, float txtsize) {
        TextView tv = new TextViewStroke(getContext());

        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        prm.setMargins(0, 0, 0, 0);

        tv.setLayoutParams(prm);
        tv.setText(msg);
        tv.setTextColor(col);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
        tv.setTypeface(Typeface.create(Typeface.DEFAULT, txtypefacetitre));
        tv.setPadding(0, 0, 0, (int) padding);
        tv.setIncludeFontPadding(false);
        tv.setMinLines(2);
        return tv;
    }

    /**
     * Payment-method line under the buy button, full width and centred, in the operator typeface
     * and size.
     */
    private TextView addTextOperator(String msg, int col, float txtsize) {
        TextView tv = new TextViewStroke(getContext());

        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        tv.setLayoutParams(prm);
        tv.setText(msg);
        tv.setTextColor(col);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
        tv.setTypeface(Typeface.create(Typeface.DEFAULT, txtypefaceoperator));
        tv.setPadding(0, (int) padtitreoperateur, 0, 0);
        tv.setMinLines(1);
        return tv;
    }

    /**
     * Calls init directly without InitSkin0 or the skin switch, so sizes stay at their reference
     * values on this path; mainrl is created before init and attached after it.
     */
    public PXInappDialog(Context context, PXInappPaymentActivity activity, int productid, int enablecode) {
        super(context);

        this.activity = activity;
        mainrl = new RelativeLayout(getContext());
        init(context, productid, enablecode, 0);
        addView(mainrl);
    }

    public PXInappDialog(Context context, PXInappPaymentDialog dialog, int productid, int enablecode,
                         PXInapp.UICallback dialogcallback, String customProductDescription, int dialogmode,
                         int dialogmode2, int skinmode) {
        super(context);

        // Order matters: the skin fields are set before InitSkin0, InitSkin0 scales before init,
        // and init builds the first page, which reads both colours and sizes.
        this.dialogmode = dialogmode;
        this.dialogmode2 = dialogmode2;
        this.skinmode = skinmode;
        this.nodisperrsend = false;

        this.dialog = dialog;
        this.dialogcallback = dialogcallback;
        this.customProductDescription = customProductDescription;

        // mainrl must exist before InitSkin0 and init, because they set its minimum height and
        // padding and every page adds its views into it.
        mainrl = new RelativeLayout(getContext());

        // This override ignores the skinmode argument and selects SKIN_12B, with the round close
        // button.
        if (PXInapp.isParam2ConfX())
            this.skinmode = SKIN_12B;

        switch (this.skinmode) {
            case SKIN_10:

                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_11A:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_11B:
                btstrokesize = 2.0f;
                couleurbtstroke = 0xFF000000;
                txtstrokesize = 2.0f;
                couleurtxtstroke = 0xFF000000;
                couleurfond = 0xFF66AADD;
                couleurtitre = 0xFFFFFFFF;
                couleurbtbuy1 = 0xFFF66B43;
                couleurbtbuy2 = 0xFFF04129;
                couleurbtcgv1 = 0xFFFFCC03;
                couleurbtcgv2 = 0xFFFFAA01;
                couleurbterror1 = 0xFFD294FF;
                couleurbterror2 = 0xFFB55AFF;
                txtypefacetitre = Typeface.BOLD;
                txtypefaceoperator = Typeface.BOLD_ITALIC;
                bttypefacebuy = Typeface.BOLD;
                bttypefacecgv = Typeface.BOLD;
                bttypefaceerror = Typeface.BOLD;
                bttypefacevert = Typeface.BOLD;
                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_12A:
            case SKIN_12C:
            case SKIN_12D:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                disablecancelbt = true;
                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_12B:
                disablecancelbt = true;

                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;

                // Leaves room for the close cross drawn outside the dialog
                WRootDialog = WRootDialog + (radiusbtcross - radiuscross) * 2;

                InitSkin0(context, productid, enablecode, 0);
                // Computed after InitSkin0, so they are in pixels. Example with reference values
                // 47 and 20: the gap is 27 units, about 19.5 px at 320 dpi with no shrink, so
                // decxWin ≈ 19.5 and decyWin ≈ -9.8.
                decxWin = radiusbtcross - radiuscross;
                decyWin = -(radiusbtcross - radiuscross) / 2;
                break;

            case SKIN_12E: {
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                disablecancelbt = true;
                disableoperatortxt = true;
                InitSkin0(context, productid, enablecode, 0);
                break;
            }

            case SKIN_13A: {
                couleurfond = 0xFFC2C2C2;
                couleurbtbuy1 = 0xFF00EA00;
                couleurbtbuy2 = 0xFF00A800;
                couleurbtcgv1 = 0xC2C2C2;
                couleurbtcgv2 = 0xC2C2C2;
                couleurtxtcgv = 0xFFFFFFFF;
                couleurtitre = 0xFF000000;
                disableoperatortxt = true;
                InitSkin0(context, productid, enablecode, 0);
                break;
            }

            case SKIN_14:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                disableoperatortxt = true;
                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_15:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                disablecancelbt = true;
                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_16:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                InitSkin0(context, productid, enablecode, 0);
                break;

            case SKIN_17:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                InitSkin0(context, productid, enablecode, 0);
                break;

            default:
                couleurbtcgv1 = 0xFFFFFFFF;
                couleurbtcgv2 = 0xFFFFFFFF;
                couleurtxtcgv = 0xFF5B5B5B;
                InitSkin0(context, productid, enablecode, 0);
                break;
        }
        // SKIN_13A gets a fixed light-to-grey gradient; all other skins get a flat couleurfond
        // fill. Both use the rounded corners.
        if (this.skinmode == SKIN_13A) {
            int[] colors = {0xFFFBFBFB, 0xFFB0B0B0};
            GradientDrawable g = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            g.setCornerRadius(radiuscorner);
            mainrl.setBackgroundDrawable(g);
        } else {
            int[] colors = {couleurfond, couleurfond};
            GradientDrawable g = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            g.setCornerRadius(radiuscorner);
            mainrl.setBackgroundDrawable(g);
        }
        // mainrl is W pixels wide and wraps its height. For SKIN_12B the top and left margins push
        // it down and right, so the cross, whose square is larger than its drawn arms, overhangs
        // the corner.
        LayoutParams prm = new RelativeLayout.LayoutParams((int) W, LayoutParams.WRAP_CONTENT);
        if (this.skinmode == SKIN_12B)
            prm.setMargins((int) decxWin, (int) (radiusbtcross - radiuscross), 0, 0);
        mainrl.setLayoutParams(prm);
        // In SKIN_12B the first page may already have added the cross to this view, so mainrl is
        // inserted at index 0 to be drawn first and keep the cross on top.
        if (this.skinmode == SKIN_12B) {
            addView(mainrl, 0);
        } else {
            addView(mainrl);
        }

        // These pages are chosen after mainrl is attached. For enablecode 2, init returned without
        // building a page, so the terms page is built only here.
        if (enablecode == 2)
            GotoPage(ePage.eCGV);
        else if (enablecode == 3)
            GotoPage(ePage.eDesactivationWifi);
        else if (enablecode == 4)
            GotoPage(ePage.eActivationDoubleCnx);
    }

    /**
     * The context must be an Activity, because of the cast. The first page is built here and
     * replaces nothing, since nothing has been drawn before.
     */
    private void init(Context context, int productid, int enablecode, int txtsize) {
        this.activity = (Activity) context;
        this.productid = productid;
        this.enablecode = enablecode;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Height of the whole view is the scaled H. mainrl sizes itself inside it.
        LayoutParams prm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) H);
        setLayoutParams(prm);

        mainrl.setPadding((int) padding, (int) padding, (int) padding, (int) padding);

        // Numeric code field: one centred line, a 6-character LengthFilter, and a 6-em width so
        // the box fits exactly that many digits.
        edittext = new EditText(getContext());
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        edittext.setTextColor(Color.BLACK);
        edittext.setGravity(Gravity.CENTER);
        edittext.setTypeface(tf);
        edittext.setHint(gettext(CFINGAME_TXT_ID_UI_CODESMSGUIDE));
        edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizetitre);
        edittext.setEms(6);
        edittext.setMaxEms(6);
        edittext.setMaxLines(1);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setPadding(0, 0, 0, 0);
        edittext.setGravity(Gravity.CENTER);
        edittext.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        GradientDrawable g = new GradientDrawable();
        g.setStroke(2, 0xFF000000);
        g.setCornerRadius(radiuscorner);
        g.setColor(0xFFF4F4F4);
        edittext.setBackgroundDrawable(g);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(6);
        edittext.setFilters(FilterArray);

        // Picks the opening page from enablecode, dialogmode2 and the native payment state.
        // Example with enablecode 0 and product 5: checkPayment returning -2 gives eBuy, 5 gives
        // the ok page (or an immediate close when PXInapp.isParamHideOk), -1 gives in progress,
        // and any other value, such as 7, gives eBuyWithCode.
        if (this.productid > 0) {
            this.inappproduct = PXInapp.getInappProduct(this.productid);

            // Direct purchase: skips the buy page and goes to the second confirmation when the
            // product needs it, otherwise straight to sending.
            if (this.enablecode == -1 && (dialogmode2 == 1 || dialogmode2 == 0))
            {
                if (PXInapp.isProduct2ConfSdk(this.productid))
                    GotoPage(ePage.eCheck);
                else
                    GotoPage(ePage.eSend);
            } else if (this.enablecode == -1 && this.inappproduct.isSilent) {
                GotoPage(ePage.eSend);
            } else {
                int pay = PXInapp.checkPayment(this.productid);
                if (this.enablecode == 1)
                    GotoPage(ePage.eCode);
                else if (this.enablecode == 2)
                    return;
                else if (pay == PXInapp.PAYMENT_NOT_CREATED)
                    GotoPage(ePage.eBuy);
                else if (pay == this.productid)
                    if (PXInapp.isParamHideOk())
                        ReturnToMenu();
                    else
                        GotoPage(ePage.ePaymentOk);
                else if (pay == PXInapp.PAYMENT_IN_PROGRESS)
                    GotoPage(ePage.ePaymentInProgress);
                else
                    GotoPage(ePage.eBuyWithCode);
            }
        } else {
            // Without a product id only the code page can open here. For any other enablecode no
            // page is built and curpage stays unset.
            if (this.enablecode == 1)
                GotoPage(ePage.eCode);
            else if (this.enablecode == 2)
                return;
        }
    }

    // Converts the reference sizes to inches, then to pixels, then shrinks them to fit the screen width
    private void InitSkin0(Context context, int productid, int enablecode, int txtsize) {
        W = ConvWS4PhysicalSize(W);
        H = ConvHS4PhysicalSize(H);
        WRootDialog = ConvWS4PhysicalSize(WRootDialog);
        heightbottom = ConvHS4PhysicalSize(heightbottom);
        heighttop = ConvHS4PhysicalSize(heighttop);
        padding = ConvHS4PhysicalSize(padding);
        sizetitre = ConvHS4PhysicalSize(sizetitre);
        sizebtacheter = ConvHS4PhysicalSize(sizebtacheter);
        sizetitrebtblanc = ConvHS4PhysicalSize(sizetitrebtblanc);
        padtitrebtblanc = ConvHS4PhysicalSize(padtitrebtblanc);
        sizetitreoperateur = ConvHS4PhysicalSize(sizetitreoperateur);
        padtitreoperateur = ConvHS4PhysicalSize(padtitreoperateur);
        sizetitrebtvert = ConvHS4PhysicalSize(sizetitrebtvert);
        padtitrebtvert = ConvHS4PhysicalSize(padtitrebtvert);
        sizebtcgvgris = ConvHS4PhysicalSize(sizebtcgvgris);
        sizetitrebtgris = ConvHS4PhysicalSize(sizetitrebtgris);
        padtitrebtgris = ConvHS4PhysicalSize(padtitrebtgris);
        padtitrebtbleu = ConvHS4PhysicalSize(padtitrebtbleu);
        radiuscorner = ConvHS4PhysicalSize(radiuscorner);
        radiusbtcross = ConvWS4PhysicalSize(radiusbtcross);
        radiuscross = ConvWS4PhysicalSize(radiuscross);
        crosswidth = ConvWS4PhysicalSize(crosswidth);
        btstrokesize = ConvWS4PhysicalSize(btstrokesize);
        txtstrokesize = ConvWS4PhysicalSize(txtstrokesize);
        txstroketitrewidth = ConvWS4PhysicalSize(txstroketitrewidth);

        // The dpi from native code, when positive, is used for both axes; otherwise the horizontal
        // and vertical display densities are used separately.
        float scaleW = 1.0f;
        float scaleH = 1.0f;

        float decWin = 1.0f;
        if (getpxinappdpi() > 0) {
            scaleW = (getpxinappdpi());
            scaleH = (getpxinappdpi());
        } else {
            scaleW = (context.getResources().getDisplayMetrics().xdpi);
            scaleH = (context.getResources().getDisplayMetrics().ydpi);
        }
        W *= scaleW;
        H *= scaleH;
        WRootDialog *= scaleW;
        heightbottom *= scaleH;
        heighttop *= scaleH;
        padding *= scaleH;
        sizetitre *= scaleH;
        sizebtacheter *= scaleH;
        sizetitrebtblanc *= scaleH;
        padtitrebtblanc *= scaleH;
        sizetitreoperateur *= scaleH;
        padtitreoperateur *= scaleH;
        sizetitrebtvert *= scaleH;
        padtitrebtvert *= scaleH;
        sizebtcgvgris *= scaleH;
        sizetitrebtgris *= scaleH;
        padtitrebtgris *= scaleH;
        padtitrebtbleu *= scaleH;
        radiuscorner *= scaleH;
        radiusbtcross *= scaleW;
        radiuscross *= scaleW;
        crosswidth *= scaleW;
        btstrokesize *= scaleW;
        txtstrokesize *= scaleW;
        txstroketitrewidth *= scaleW;

        // decWin stays 1 unless the dialog is wider than the screen. Example: a root width of 590
        // px on a 480 px wide screen gives decWin ≈ 0.813, and every size below shrinks by that
        // factor.
        float screenW = context.getResources().getDisplayMetrics().widthPixels;

        if (WRootDialog > screenW) {
            decWin = screenW / WRootDialog;
        }

        // Shrinks every converted size by the same factor, so proportions between text, buttons
        // and padding are kept.
        WRootDialog *= decWin;

        W *= decWin;
        H *= decWin;
        heightbottom *= decWin;
        heighttop *= decWin;
        padding *= decWin;
        sizetitre *= decWin;
        sizebtacheter *= decWin;
        sizetitrebtblanc *= decWin;
        padtitrebtblanc *= decWin;
        sizetitreoperateur *= decWin;
        padtitreoperateur *= decWin;
        sizetitrebtvert *= decWin;
        padtitrebtvert *= decWin;
        sizebtcgvgris *= decWin;
        sizetitrebtgris *= decWin;
        padtitrebtgris *= decWin;
        padtitrebtbleu *= decWin;
        radiuscorner *= decWin;
        radiusbtcross *= decWin;
        radiuscross *= decWin;
        crosswidth *= decWin;
        btstrokesize *= decWin;
        txtstrokesize *= decWin;
        txstroketitrewidth *= decWin;

        // The minimum height stops short pages from collapsing below the scaled dialog height.
        mainrl.setMinimumHeight((int) H);

        // Called last so the first page is built with the final pixel sizes.
        init(context, productid, enablecode, txtsize);
    }


    /**
     * productid is stored first because the page's buttons and Cancel report against it.
     */
    public void displayContinue(int productid) {
        this.productid = productid;
        GotoPage(ePage.eContinueWithPaypal);
    }

    public void displayDesactivationWifi() {
        GotoPage(ePage.eDesactivationWifi);
    }

    public void displayActivationDblCnx() {
        GotoPage(ePage.eActivationDoubleCnx);
    }

    /**
     * A productid of -1 marks a non-purchase flow, which gets the generic progress page; otherwise
     * the product's progress page is shown.
     */
    public void closeDesactivationWifi() {
        if (productid == -1)
            GotoPage(ePage.eDrmInProgress);
        else
            GotoPage(ePage.ePaymentInProgress);
    }

    public void closeActivationDblCnx() {
        if (productid == -1)
            GotoPage(ePage.eDrmInProgress);
        else
            GotoPage(ePage.ePaymentInProgress);
    }

    /**
     * curpage must be set before BuildPage, because builders and later touches read it. Builders
     * may call GotoPage again (PageBuyWithCode, PageCode, startPayment), and the innermost call's
     * page is what ends up on screen.
     */
    private void GotoPage(ePage page) {
        curpage = page;
        BuildPage();
    }

    /**
     * Clears the previous page. edittext still sits inside the detached container of the last code
     * page, and a view can have only one parent, so that container is emptied to free edittext to
     * be added again.
     */
    private void Release() {
        mainrl.removeAllViews();

        if (buttonCross != null)
            removeView(buttonCross);

        ViewGroup parent = null;
        if (edittext != null)
            parent = (ViewGroup) edittext.getParent();
        if (parent != null)
            parent.removeAllViews();

        bt0 = null;
        bt1 = null;
        bt2 = null;
        buttonCross = null;
    }

    /**
     * Cancel from outside, for example from the host dialog. Most pages report a code to both
     * sinks and close. The terms page returns to the buy page unless it was opened alone, and
     * progress and send pages ignore it.
     */
    public void Cancel() {
        switch (curpage) {
            case eUnknown:
                ReturnToMenu();
                break;

            case eBuy:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_CANCELLED);
                setondialog(productid, PXInapp.UI_PAYMENT_CANCELLED);
                ReturnToMenu();
                break;

            case eBuyWithCode:
            case eBuyWithoutCode:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_TIMEOUT);
                setondialog(productid, PXInapp.UI_PAYMENT_TIMEOUT);
                ReturnToMenu();
                break;

            case eCGV:
                if (enablecode == 2) {
                    ReturnToMenu();
                } else {
                    PageCGVExit();
                    GotoPage(ePage.eBuy);
                }
                break;

            case eCode:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_ERROR);
                setondialog(productid, PXInapp.UI_PAYMENT_ERROR);
                ReturnToMenu();
                break;

            case eCheck:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_CANCELLED);
                setondialog(productid, PXInapp.UI_PAYMENT_CANCELLED);
                ReturnToMenu();
                break;

            case eErrWifi:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_ERROR_WIFI);
                setondialog(productid, PXInapp.UI_PAYMENT_ERROR_WIFI);
                ReturnToMenu();
                break;

            case eSendImpossible:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_ERROR);
                setondialog(productid, PXInapp.UI_PAYMENT_ERROR);
                ReturnToMenu();
                break;

            case eContinueWithPaypal:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_ERROR);
                setondialog(productid, PXInapp.UI_PAYMENT_ERROR);
                this.nodisperrsend = true;
                continueno(productid);
                ReturnToMenu();
                break;

            case eDesactivationWifi:
                desactivationwifino();
                ReturnToMenu();
                break;

            case eActivationDoubleCnx:
                activationdblcnxno();
                ReturnToMenu();
                break;

            case ePaymentOk:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_SUCCESS);
                setondialog(productid, PXInapp.UI_PAYMENT_SUCCESS);
                ReturnToMenu();
                break;

            case eInsufficientCredit:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_INSUFFICIENT_CREDIT);
                setondialog(productid, PXInapp.UI_PAYMENT_INSUFFICIENT_CREDIT);
                ReturnToMenu();
                break;

            case ePromoNotAvailable:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_OFFER_NOT_AVAILABLE);
                setondialog(productid, PXInapp.UI_PAYMENT_OFFER_NOT_AVAILABLE);
                ReturnToMenu();
                break;

            case ePermissions:
                if (dialogcallback != null)
                    dialogcallback.onUI(PXInapp.getInappProduct(productid), PXInapp.UI_PAYMENT_PERMISSIONS);
                setondialog(productid, PXInapp.UI_PAYMENT_PERMISSIONS);
                ReturnToMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Closes the host dialog when there is one, otherwise the hosting activity.
     */
    private void ReturnToMenu() {
        if (dialog != null)
            dialog.Dismiss();
        else
            activity.finish();
    }

    /**
     * Unlike Cancel and the button handlers, this reports nothing; onTouch calls the sinks first
     * and then this. A subscription product with PXInapp.isDrmInOff finishes the activity
     * directly, even when a host dialog exists.
     */
    public void onBackPressed()
    {
        this.inappproduct = PXInapp.getInappProduct(productid);

        switch (curpage) {
            case eUnknown:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eBuy:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eBuyWithCode:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eBuyWithoutCode:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eCGV:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eCheck:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eCode:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eSendImpossible:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eErrWifi:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eContinueWithPaypal:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case eDesactivationWifi:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();

                break;

            case eActivationDoubleCnx:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case ePaymentOk:
                ReturnToMenu();
                break;

            case eInsufficientCredit:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case ePromoNotAvailable:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            case ePermissions:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true)
                    this.activity.finish();
                else
                    ReturnToMenu();
                break;

            // No way out while a payment or check is running: back is ignored until a result
            // changes the page.
            case ePaymentInProgress:
            case eDrmInProgress:
                break;

            case eSend:
                if (this.inappproduct != null && this.inappproduct.isSubscription == true
                        && PXInapp.isDrmInOff() == true) {
                    this.activity.finish();
                } else {
                    ReturnToMenu();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Release runs first so views and button references from the previous page cannot receive
     * touches or be reused by mistake.
     */
    private void BuildPage() {
        Release();
        switch (curpage) {
            case eUnknown:
                PageUnknown();
                break;

            case eBuy:
                PageBuy();
                break;

            case eBuyWithCode:
                PageBuyWithCode();
                break;

            case eBuyWithoutCode:
                PageBuyWithoutCode();
                break;

            case eCGV:
                PageCGV();
                break;

            case eCheck:
                PageCheck();
                break;

            case eCode:
                PageCode();
                break;

            case eSendImpossible:
                PageSendImpossible();
                break;

            case eErrWifi:
                PageErrWifi();
                break;

            case eContinueWithPaypal:
                PageContinueWithPaypal();
                break;

            case eDesactivationWifi:
                PageDesactivationWifi();
                break;

            case eActivationDoubleCnx:
                PageActivationDoubleCnx();
                break;

            case ePaymentOk:
                PagePaymentOk();
                break;

            case eInsufficientCredit:
                PageInsufficientCredit();
                break;

            case ePromoNotAvailable:
                PagePromoNotAvailable();
                break;

            case ePermissions:
                PagePermissions();
                break;

            case eSend:
                PageSend();
                break;

            case ePaymentInProgress:
                PagePaymentInProgress();
                break;

            case eDrmInProgress:
                PageDrmInProgress();
                break;
            default:
                break;
        }
    }


    /**
     * Layout: the description on top, then a block of height heightbottom with the buy button and
     * optional operator text at its top, and the terms and cancel row pinned to its bottom.
     */
    private void PageBuy() {
        inappproduct = PXInapp.getInappProduct(productid);
        nodisperrsend = false;
        if (inappproduct == null)
            return;

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        // A description starting with "<html>" goes through a WebView with size placeholders;
        // anything else becomes a plain stroked TextView.
        String productDescription = getDescriptionProduct(this.productid);
        if (isHtml(productDescription))
            ll.addView(addHtml(productDescription, couleurtitre, sizetitre));
        else
            ll.addView(addText(productDescription, couleurtitre, sizetitre));

        RelativeLayout ll2 = new RelativeLayout(getContext());
        ll2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) heightbottom));
        ll2.setId(2);

        LinearLayout ll2rl0 = new LinearLayout(getContext());
        ll2rl0.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll2rl0.setOrientation(LinearLayout.VERTICAL);

        // Label per skin. Example with btnConfirm "Acheter" and price "0,99 €": SKIN_12D shows
        // "Acheter (0,99 €)" and SKIN_17 shows "Acheter 0,99 €". Those skins also strip the price
        // from the description.
        if (skinmode == SKIN_10 || skinmode == SKIN_11A || skinmode == SKIN_12A || skinmode == SKIN_15)
            bt0 = createButton(inappproduct.btnConfirmPayment);
        else if (skinmode == SKIN_12C || skinmode == SKIN_13A || skinmode == SKIN_16)
            bt0 = createButton(inappproduct.btnConfirm);
        else if (skinmode == SKIN_12D)
            bt0 = createButton(inappproduct.btnConfirm + " (" + inappproduct.priceString + ")");
        else if (skinmode == SKIN_17)
            bt0 = createButton(inappproduct.btnConfirm + " " + inappproduct.priceString);
        else if (skinmode == SKIN_18)
            bt0 = createButton(inappproduct.btnConfirmPayment);
        else
            bt0 = createButton(inappproduct.btnConfirmPayment);

        ll2rl0.addView(bt0);

        TextView operator = null;
        WebView operator2 = null;

        // The payment-method line is skipped when the skin disables it, the product is free, the
        // text is empty, or isnofaop returns non-zero.
        String strPayments = gettext(CFINGAME_TXT_ID_UI_PAYMENTMETHOD);
        if (isHtml(strPayments)) {
            if (disableoperatortxt || inappproduct.isFree == true || strPayments.length() <= 0)
                operator2 = null;
            else
                operator2 = addHtmlOperator(strPayments, couleurtitre, sizetitreoperateur);
            if (operator2 != null)
                if (this.isnofaop(this.productid) == 0)
                    ll2rl0.addView(operator2);
        } else {
            if (disableoperatortxt || inappproduct.isFree == true || strPayments.length() <= 0)
                operator = null;
            else
                operator = addTextOperator(strPayments, couleurtitre, sizetitreoperateur);
            if (operator != null)
                if (this.isnofaop(this.productid) == 0)
                    ll2rl0.addView(operator);
        }

        ll2.addView(ll2rl0);

        // The second argument of this ALIGN_PARENT_BOTTOM rule only needs to be non-zero, so ll2's
        // id acts as "true" and pins the row to the bottom of ll2.
        LinearLayout ll2rl1 = new LinearLayout(getContext());
        ll2rl1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll2rl1.setOrientation(LinearLayout.HORIZONTAL);
        ll2rl1.setGravity(Gravity.CENTER_HORIZONTAL);

        ((RelativeLayout.LayoutParams) ll2rl1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ll2.getId());

        // bt1 opens the terms page. bt2 is either the round cross or a grey cancel button, and
        // both report -1 before going back.
        bt1 = createButtonGris(inappproduct.btnTC);

        // The cross is added to this view, outside mainrl, and is drawn only for SKIN_12B. That
        // skin also sets disablecancelbt, so no grey cancel button is shown with it.
        if (skinmode == SKIN_12B) {
            buttonCross = new ButtonCross(getContext(), ePage.eBuy);
            bt2 = buttonCross;
            bt2.setOnTouchListener(this);
            addView(bt2);
        } else {
            bt2 = createButtonGris(inappproduct.btnCancel);
        }
        // Spacer of width padding between the two grey buttons, added only when both are shown.
        View v = new View(getContext());
        v.setLayoutParams(new RelativeLayout.LayoutParams((int) padding, 0));
        ll2rl1.addView(bt1);

        if (!disablecancelbt) {
            ll2rl1.addView(v);
            ll2rl1.addView(bt2);
        }

        ll2.addView(ll2rl1);
        ll.addView(ll2);
        mainrl.addView(ll);
    }

    /**
     * Second confirmation page. getDescriptionProduct is called only to refresh inappproduct, and
     * the title is the product's confirmation text.
     */
    private void PageCheck() {
        inappproduct = PXInapp.getInappProduct(productid);
        nodisperrsend = false;
        if (inappproduct == null)
            return;

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        getDescriptionProduct(this.productid);
        if (isHtml(inappproduct.txtConfirmDetails))
            ll.addView(addHtml(inappproduct.txtConfirmDetails, couleurtitre, sizetitre));
        else
            ll.addView(addText(inappproduct.txtConfirmDetails, couleurtitre, sizetitre));

        RelativeLayout ll2 = new RelativeLayout(getContext());
        ll2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) heightbottom));
        ll2.setId(2);

        LinearLayout ll2rl0 = new LinearLayout(getContext());
        ll2rl0.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll2rl0.setOrientation(LinearLayout.VERTICAL);

        bt0 = createButton(inappproduct.btnConfirm);
        ll2rl0.addView(bt0);

        TextView operator = null;
        WebView operator2 = null;

        String strPayments = gettext(CFINGAME_TXT_ID_UI_PAYMENTMETHOD);
        if (isHtml(strPayments)) {
            if (!disableoperatortxt && inappproduct.isFree != true && strPayments.length() > 0) {
                operator2 = addHtmlOperator(strPayments, couleurtitre, sizetitreoperateur);
                if (operator2 != null)
                    if (this.isnofaop(this.productid) == 0)
                        ll2rl0.addView(operator2);
            }
        } else {
            if (!disableoperatortxt && inappproduct.isFree != true && strPayments.length() > 0) {
                operator = addTextOperator(strPayments, couleurtitre, sizetitreoperateur);
                if (operator != null)
                    if (this.isnofaop(this.productid) == 0)
                        ll2rl0.addView(operator);
            }
        }

        ll2.addView(ll2rl0);

        LinearLayout ll2rl1 = new LinearLayout(getContext());
        ll2rl1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll2rl1.setOrientation(LinearLayout.HORIZONTAL);
        ll2rl1.setGravity(Gravity.CENTER_HORIZONTAL);

        ((RelativeLayout.LayoutParams) ll2rl1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ll2.getId());

        // With PXInapp.isParam2ConfX, cancel is the round cross, which ButtonCross always draws on
        // this page. Otherwise a grey button is used, and with disablecancelbt the whole cancel
        // row is left out.
        if (PXInapp.isParam2ConfX()) {
            buttonCross = new ButtonCross(getContext(), ePage.eCheck);
            bt1 = buttonCross;
            bt1.setOnTouchListener(this);
            addView(bt1);
        } else {
            bt1 = createButtonGris(inappproduct.btnCancel);
            if (!disablecancelbt) {
                ll2rl1.addView(bt1);
                ll2.addView(ll2rl1);
            }
        }

        ll.addView(ll2);
        mainrl.addView(ll);
    }

    /**
     * Offers a code entry after a failed payment. If either text is missing, or the second text
     * has at most one character, the simpler eBuyWithoutCode page replaces this one. The message
     * joins the two texts with a blank line.
     */
    private void PageBuyWithCode() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRFAILED);
        String lib_entercode = gettext(CFINGAME_TXT_ID_UI_BTN_ENTERSMSCODE);

        String lib_timeout = gettext(CFINGAME_TXT_ID_UI_ERRTIMEOUT);

        if (lib_timeout == null || lib_entercode == null) {
            GotoPage(ePage.eBuyWithoutCode);
            return;
        }

        if (lib_timeout.length() <= 1) {
            GotoPage(ePage.eBuyWithoutCode);
            return;
        }

        inappproduct = PXInapp.getInappProduct(productid);

        if (inappproduct == null)
            return;

        DialogError2Bt(lib_message + "\n\n" + lib_timeout, lib_entercode,
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    /**
     * Single back button, which reports -5 and closes.
     */
    private void PageBuyWithoutCode() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRFAILED);

        inappproduct = PXInapp.getInappProduct(productid);

        if (inappproduct == null)
            return;

        DialogError(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void PageCGV() {
        // The host dialog, when there is one, is updated with -1 as the width while the terms page
        // is up; PageCGVExit passes WRootDialog back.
        if (dialog != null)
            this.dialog.windowsUpdate(decxWin, decyWin, -1);

        Resources r = getContext().getResources();
        LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // mainrl becomes full width with 16 dp margins on every side. Example: at density 2.0 that
        // is 32 px. PageCGVExit restores the W-wide layout.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                r.getDisplayMetrics());
        prm.setMargins(px, px, px, px);
        mainrl.setLayoutParams(prm);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        WebView webview = new WebView(getContext());
        // JavaScript is enabled for the terms page. The client keeps every link inside this
        // WebView instead of handing it to another app.
        webview.getSettings().setJavaScriptEnabled(true);
        String url = PXInapp.getUrl("TC");
        webview.loadUrl(url);
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        RelativeLayout ll2 = new RelativeLayout(getContext());
        ll2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (sizetitrebtblanc + sizetitrebtblanc + sizetitrebtblanc * 0.5f)));
        // The button strip is 2.5 times the button text size tall, pinned to the bottom of mainrl,
        // and id 4 lets the WebView container sit above it.
        ll2.setPadding(0, (int) padding, 0, 0);
        ((RelativeLayout.LayoutParams) ll2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll2.setId(4);
        bt0 = createButton(gettext(CFINGAME_TXT_ID_UI_BTN_OK));
        bt0.setId(3);

        RelativeLayout.LayoutParams prmbt1 = (RelativeLayout.LayoutParams) bt0.getLayoutParams();
        prmbt1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bt0.setLayoutParams(prmbt1);

        // The ABOVE rule keeps the terms text from running under the OK button.
        ll.addView(webview);
        ((RelativeLayout.LayoutParams) ll.getLayoutParams()).addRule(RelativeLayout.ABOVE, ll2.getId());
        mainrl.addView(ll);

        ll2.addView(bt0);
        mainrl.addView(ll2);
    }

    /**
     * Must run before leaving the terms page for the buy page, because PageCGV replaced mainrl's
     * width and margins. The SKIN_12B margins match those set in the constructor.
     */
    private void PageCGVExit() {
        if (dialog != null)
            this.dialog.windowsUpdate(decxWin, decyWin, WRootDialog);

        LayoutParams prm = new RelativeLayout.LayoutParams((int) W, LayoutParams.WRAP_CONTENT);
        prm.setMargins(0, 0, 0, 0);
        if (skinmode == SKIN_12B)
            prm.setMargins((int) decxWin, (int) (radiusbtcross - radiuscross), 0, 0);
        mainrl.setLayoutParams(prm);
    }

    /**
     * Reads the shared field each time the page is built. On the first entry it is empty, res
     * stays 0 and the prompt is shown. The validate button re-enters eCode, which checks what was
     * typed. Example: "123456" with result -119 shows the code-used text formatted with "123456"
     * on a single-button page.
     */
    private void PageCode() {
        String lib_code = null;

        String s = edittext.getText().toString();
        int res = 0;

        if (s.length() > 0)
            res = PXInapp.checkPaymentCode(s);

        if (res < 0) {
            if (res == PXInapp.RESULT_ERROR_CODE_ALREADY_USED) {
                lib_code = String.format(gettext(CFINGAME_TXT_ID_UI_ERRCODEUSED),
                        s);

                DialogCodeReuse(lib_code);
                return;
            }

            lib_code = String.format(gettext(CFINGAME_TXT_ID_UI_ERRCODE), s);
        } else {
            // A valid code with dialogmode 0 closes the dialog, but the prompt page below is still
            // built into the view being closed.
            if (res > 0 && dialogmode == 0)
                ReturnToMenu();
            lib_code = gettext(CFINGAME_TXT_ID_UI_ENTERSMSCODE);
        }

        DialogCode2Bt(lib_code, gettext(CFINGAME_TXT_ID_UI_BTN_VALID_SMSCODE),
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    /**
     * Arrives from the code page too, so the soft keyboard opened by edittext is hidden first. Its
     * OK button reports +1.
     */
    private void PagePaymentOk() {
        inappproduct = PXInapp.getInappProduct(productid);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && edittext != null)
            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        if (inappproduct == null)
            return;

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        if (inappproduct != null && isHtml(inappproduct.txtPaymentOk))
            ll.addView(addHtml(inappproduct.txtPaymentOk, couleurtitre, sizetitre));
        else
            ll.addView(addText(inappproduct.txtPaymentOk, couleurtitre, sizetitre));

        RelativeLayout ll2 = new RelativeLayout(getContext());
        ll2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) heightbottom));
        ll2.setId(2);

        LinearLayout ll2rl0 = new LinearLayout(getContext());
        ll2rl0.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll2rl0.setOrientation(LinearLayout.VERTICAL);

        bt0 = createButton(gettext(CFINGAME_TXT_ID_UI_BTN_OK));
        ll2rl0.addView(bt0);
        ll2.addView(ll2rl0);
        ll.addView(ll2);
        mainrl.addView(ll);
    }

    /**
     * No buttons here, so touches do nothing and back is ignored. The spinner is centred over the
     * whole of mainrl rather than placed under the text. The extra newline adds a blank line
     * under plain text.
     */
    private void PagePaymentInProgress() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        inappproduct = PXInapp.getInappProduct(productid);
        if (isHtml(inappproduct.txtInProgress))
            ll.addView(addHtml(inappproduct.txtInProgress, couleurtitre, sizetitre));
        else
            ll.addView(addText(inappproduct.txtInProgress + "\n", couleurtitre, sizetitre));

        ProgressBar v = new ProgressBar(getContext());

        LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        v.setLayoutParams(params);
        mainrl.addView(ll);
        mainrl.addView(v);
    }

    /**
     * Same layout as the payment progress page, but the text comes from a fixed UI id instead of
     * the product.
     */
    private void PageDrmInProgress()
    {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        String strInProgress = gettext(CFINGAME_TXT_ID_UI_INPROGRESS2);

        if (isHtml(strInProgress))
            ll.addView(addHtml(strInProgress, couleurtitre, sizetitre));
        else
            ll.addView(addText(strInProgress + "\n", couleurtitre, sizetitre));

        ProgressBar v = new ProgressBar(getContext());

        LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        v.setLayoutParams(params);

        mainrl.addView(ll);
        mainrl.addView(v);
    }

    /**
     * Single-button error pages. In onTouch their OK reports -3, -4, -7 and -2 respectively;
     * insufficient credit, permissions and unknown then go through onBackPressed, and promo closes
     * directly.
     */
    private void PageInsufficientCredit() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRCREDIT);
        DialogError(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_OK));
    }

    private void PagePromoNotAvailable() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRNOPROMO);
        DialogError(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_OK));
    }

    private void PageContinueWithPaypal() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_PAYPALFALLBACK);
        DialogError2Bt(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_OK),
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    private void PageDesactivationWifi() {
        String lib_wifi = gettext(CFINGAME_TXT_ID_UI_DESACTIVWIFI);
        DialogError2Bt(lib_wifi, gettext(CFINGAME_TXT_ID_UI_BTN_OK),
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    private void PageActivationDoubleCnx() {
        String lib_dblcnx = gettext(CFINGAME_TXT_ID_UI_ACTIVDBLCNX);
        DialogError2Bt(lib_dblcnx, gettext(CFINGAME_TXT_ID_UI_BTN_OK),
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    private void PagePermissions() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRPERMISSIONS);
        DialogError(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_OK));
    }

    private void PageUnknown() {
        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRPAYMENT);
        DialogError(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_OK));
    }

    /**
     * With dialogmode2 0 the payment starts and the dialog closes with no progress UI. A silent
     * product starts without any view. Otherwise the progress page is drawn before startPayment,
     * so an immediate failure from initiate can replace it right away.
     */
    private void PageSend() {
        if (dialogmode2 == 0) {
            startPayment(productid);

            ReturnToMenu();
        } else {
            inappproduct = PXInapp.getInappProduct(productid);

            if (inappproduct.isSilent) {
                startPayment(productid);
            } else {
                LinearLayout ll = new LinearLayout(getContext());
                ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER_HORIZONTAL);

                String strInProgress = inappproduct.txtInProgress;
                if (isHtml(strInProgress))
                    ll.addView(addHtml(strInProgress, couleurtitre, sizetitre));
                else
                    ll.addView(addText(strInProgress + "\n", couleurtitre, sizetitre));
                ProgressBar v = new ProgressBar(getContext());

                LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                v.setLayoutParams(params);
                mainrl.addView(ll);
                mainrl.addView(v);

                startPayment(productid);
            }
        }
    }

    /**
     * Retry reports -6 and sends again; back reports -2.
     */
    private void PageSendImpossible() {
        inappproduct = PXInapp.getInappProduct(productid);

        if (inappproduct == null)
            return;

        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRSEND);
        DialogError2Bt(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_RETRY),
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    /**
     * Same two buttons as the send-impossible page, but back reports -8.
     */
    private void PageErrWifi() {
        inappproduct = PXInapp.getInappProduct(productid);

        if (inappproduct == null)
            return;

        String lib_message = gettext(CFINGAME_TXT_ID_UI_ERRWIFI);
        DialogError2Bt(lib_message, gettext(CFINGAME_TXT_ID_UI_BTN_RETRY),
                gettext(CFINGAME_TXT_ID_UI_BTN_BACK));
    }

    /**
     * The message sits in a block of fixed height heighttop so error pages keep a constant size,
     * with one blue button beneath it.
     */
    private void DialogError(String msg, String bttxt) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout llrl = new RelativeLayout(getContext());
        llrl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) heighttop));
        llrl.setGravity(Gravity.CENTER);
        if (isHtml(msg))
            llrl.addView(addHtml(msg, couleurtitre, sizetitre));
        else
            llrl.addView(addText(msg, couleurtitre, sizetitre));
        ll.addView(llrl);

        LinearLayout llrl1 = new LinearLayout(getContext());
        llrl1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        llrl1.setOrientation(LinearLayout.HORIZONTAL);

        bt0 = createButtonBleu(bttxt);

        ll.addView(bt0);
        mainrl.addView(ll);
    }

    /**
     * Message, then the shared code field, then validate (bt0) and back (bt1) sharing the row
     * equally with a padding-wide gap.
     */
    private void DialogCode2Bt(String msg, String bttxt1, String bttxt2) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout llrl = new RelativeLayout(getContext());
        llrl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        llrl.setGravity(Gravity.CENTER);
        llrl.setMinimumHeight((int) heighttop);

        LinearLayout llrllltx = new LinearLayout(getContext());
        llrllltx.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        llrllltx.setOrientation(LinearLayout.VERTICAL);
        llrllltx.setGravity(Gravity.CENTER_HORIZONTAL);

        if (isHtml(msg)) {
            WebView tl = addHtml(msg, couleurtitre, sizetitre);
            tl.setPadding(0, 0, 0, (int) paddingtitreerror);
            llrllltx.addView(tl);
        } else {
            TextView tl = addText(msg, couleurtitre, sizetitre);
            tl.setPadding(0, 0, 0, (int) paddingtitreerror);
            llrllltx.addView(tl);
        }

        llrllltx.addView(edittext);
        llrllltx.setPadding(0, 0, 0, (int) padding);
        llrl.addView(llrllltx);

        LinearLayout llrl2 = new LinearLayout(getContext());
        llrl2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        llrl2.setOrientation(LinearLayout.HORIZONTAL);

        bt0 = createButtonVert(bttxt1);
        bt1 = createButtonGris(bttxt2);
        View v = new View(getContext());
        v.setLayoutParams(new RelativeLayout.LayoutParams((int) padding, 0));

        llrl2.addView(bt0);
        llrl2.addView(v);
        llrl2.addView(bt1);

        ll.addView(llrl);
        ll.addView(llrl2);

        mainrl.addView(ll);
    }

    /**
     * The keyboard is hidden because the field is not shown on this page. Its single OK button is
     * stored in bt1, so onTouch's eCode branch treats it like back and closes the dialog.
     */
    private void DialogCodeReuse(String msg) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && edittext != null)
            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        if (isHtml(msg))
            ll.addView(addHtml(msg, couleurtitre, sizetitre));
        else
            ll.addView(addText(msg, couleurtitre, sizetitre));

        RelativeLayout ll2 = new RelativeLayout(getContext());
        ll2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) heightbottom));
        ll2.setId(2);

        LinearLayout ll2rl0 = new LinearLayout(getContext());
        ll2rl0.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll2rl0.setOrientation(LinearLayout.VERTICAL);

        bt1 = createButton(gettext(CFINGAME_TXT_ID_UI_BTN_OK));
        ll2rl0.addView(bt1);
        ll2.addView(ll2rl0);

        ll.addView(ll2);
        mainrl.addView(ll);
    }

    /**
     * Two-button page. bt0 is the affirmative button and bt1 the back button, and onTouch gives
     * them their meaning per page.
     */
    private void DialogError2Bt(String msg, String bttxt1, String bttxt2) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout llrl = new RelativeLayout(getContext());
        llrl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        llrl.setGravity(Gravity.CENTER);
        llrl.setMinimumHeight((int) heighttop);
        if (isHtml(msg))
            llrl.addView(addHtml(msg, couleurtitre, sizetitre));
        else
            llrl.addView(addText(msg, couleurtitre, sizetitre));
        ll.addView(llrl);

        LinearLayout llrl2 = new LinearLayout(getContext());
        llrl2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        llrl2.setOrientation(LinearLayout.HORIZONTAL);

        bt0 = createButtonVert(bttxt1);
        bt1 = createButtonGris(bttxt2);
        View v = new View(getContext());
        v.setLayoutParams(new RelativeLayout.LayoutParams((int) padding, 0));

        llrl2.addView(bt0);
        llrl2.addView(v);
        llrl2.addView(bt1);

        ll.addView(llrl2);
        mainrl.addView(ll);
    }

    /**
     * Drops the field and button references only. The views stay attached until the host removes
     * this layout.
     */
    public void Destroy() {
        edittext = null;
        bt0 = null;
        bt1 = null;
        bt2 = null;
    }

    @SuppressWarnings("incomplete-switch")
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent ev) {
        // Acts only on ACTION_UP and always returns false, so the button's normal pressed-state
        // and click handling still runs.
        if (ev.getAction() != MotionEvent.ACTION_UP)
            return false;

        switch (curpage) {
            // Buy reports -6 and then goes to confirmation or sending, terms opens eCGV, and
            // cancel reports -1 and then goes back.
            case eBuy:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_STARTED);
                    setondialog(productid, PXInapp.UI_PAYMENT_STARTED);
                    if (PXInapp.isProduct2ConfSdk(productid))
                        GotoPage(ePage.eCheck);
                    else
                        GotoPage(ePage.eSend);
                }
                if (v == bt1) {
                    GotoPage(ePage.eCGV);
                }
                if (v == bt2) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_CANCELLED);
                    setondialog(productid, PXInapp.UI_PAYMENT_CANCELLED);
                    onBackPressed();
                }
                break;

            case eBuyWithCode:
                if (v == bt0) {
                    GotoPage(ePage.eCode);
                }
                if (v == bt1) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_TIMEOUT);
                    setondialog(productid, PXInapp.UI_PAYMENT_TIMEOUT);
                    ReturnToMenu();
                }
                break;

            case eBuyWithoutCode:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_TIMEOUT);
                    setondialog(productid, PXInapp.UI_PAYMENT_TIMEOUT);
                    ReturnToMenu();
                }
                break;

            case eCGV:
                if (v == bt0) {
                    if (enablecode == 2) {
                        ReturnToMenu();
                    } else {
                        PageCGVExit();
                        GotoPage(ePage.eBuy);
                    }
                }
                break;

            case eCheck:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_STARTED);
                    setondialog(productid, PXInapp.UI_PAYMENT_STARTED);
                    GotoPage(ePage.eSend);
                }
                if (v == bt1)
                {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_CANCELLED);
                    setondialog(productid, PXInapp.UI_PAYMENT_CANCELLED);

                    // In direct-send mode, cancelling the confirmation also reports -9 as a
                    // payment error.
                    if (dialogmode2 == 0)
                        setonpaymenterror(productid, PXInapp.PAYMENT_CANCELLED);

                    onBackPressed();
                }
                break;

            case eCode:
                // Re-entering eCode rebuilds the page, and PageCode then validates what was typed.
                if (v == bt0) {
                    GotoPage(ePage.eCode);
                }
                if (v == bt1) {
                    ReturnToMenu();
                }
                break;

            case eSendImpossible:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_STARTED);
                    setondialog(productid, PXInapp.UI_PAYMENT_STARTED);
                    GotoPage(ePage.eSend);
                }
                if (v == bt1) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_ERROR);
                    setondialog(productid, PXInapp.UI_PAYMENT_ERROR);
                    onBackPressed();
                }
                break;

            case eErrWifi:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_STARTED);
                    setondialog(productid, PXInapp.UI_PAYMENT_STARTED);
                    GotoPage(ePage.eSend);
                }
                if (v == bt1) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_ERROR_WIFI);
                    setondialog(productid, PXInapp.UI_PAYMENT_ERROR_WIFI);
                    onBackPressed();
                }
                break;

            case eContinueWithPaypal:
                // Only notifies native code. The page stays until a later result or another call
                // changes it.
                if (v == bt0) {
                    continueyes(productid);
                }
                if (v == bt1) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_ERROR);
                    setondialog(productid, PXInapp.UI_PAYMENT_ERROR);
                    this.nodisperrsend = true;
                    continueno(productid);
                    ReturnToMenu();
                }
                break;

            case eDesactivationWifi:
                // Accepting switches to the generic progress page. Declining sets nodisperrsend so
                // a later -3 result does not pop the send error.
                if (v == bt0) {
                    desactivationwifiyes();
                    GotoPage(ePage.eDrmInProgress);
                }
                if (v == bt1) {
                    this.nodisperrsend = true;
                    desactivationwifino();
                    onBackPressed();
                }
                break;

            case eActivationDoubleCnx:
                if (v == bt0) {
                    activationdblcnxyes();
                    GotoPage(ePage.eDrmInProgress);
                }
                if (v == bt1) {
                    this.nodisperrsend = true;
                    activationdblcnxno();
                    onBackPressed();
                }
                break;

            case ePaymentOk:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_SUCCESS);
                    setondialog(productid, PXInapp.UI_PAYMENT_SUCCESS);
                    ReturnToMenu();
                }
                break;

            case eInsufficientCredit:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_INSUFFICIENT_CREDIT);
                    setondialog(productid, PXInapp.UI_PAYMENT_INSUFFICIENT_CREDIT);
                    onBackPressed();
                }
                break;

            case ePromoNotAvailable:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_OFFER_NOT_AVAILABLE);
                    setondialog(productid, PXInapp.UI_PAYMENT_OFFER_NOT_AVAILABLE);
                    ReturnToMenu();
                }
                break;

            case ePermissions:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_PERMISSIONS);
                    setondialog(productid, PXInapp.UI_PAYMENT_PERMISSIONS);
                    onBackPressed();
                }
                break;

            // Shared branch for the unknown-error OK button: reports -2 and then goes back.
            case eUnknown:
            case eSend:
                if (v == bt0) {
                    if (dialogcallback != null)
                        dialogcallback.onUI(PXInapp.getInappProduct(productid),
                                PXInapp.UI_PAYMENT_ERROR);
                    setondialog(productid, PXInapp.UI_PAYMENT_ERROR);
                    onBackPressed();
                }
                break;

            case ePaymentInProgress:
                break;
        }

        return false;
    }

    /**
     * Starts the payment through native code. Failures are queued natively only when dialogmode is
     * 0. With dialogmode2 0 the dialog closes whatever the result; otherwise a negative result
     * picks the next page, and zero or more leaves the current one.
     */
    private void startPayment(int productid) {
        int result = initiate(productid);

        PXInapp.getInappProduct(productid);

        if (result < 0) {
            if (dialogmode == 0)
                seterrorqueued(productid, result);
        }

        if (dialogmode2 == 0) {
            ReturnToMenu();
        } else {
            if (result < 0) {
                if (result == PXInapp.PAYMENT_IN_PROGRESS)
                    GotoPage(ePage.ePaymentInProgress);
                else if (result == PXInapp.RESULT_ALREADY_PURCHASED)
                {
                    // -116 is handled like success: the ok page, or a silent close when
                    // PXInapp.isParamHideOk.
                    if (PXInapp.isParamHideOk())
                        ReturnToMenu();
                    else
                        GotoPage(ePage.ePaymentOk);
                } else if (result == PXInapp.RESULT_ERROR_WIFI)
                    GotoPage(ePage.eErrWifi);
                else
                    GotoPage(ePage.eSendImpossible);
            }
        }
    }

    /**
     * A null product is ignored. Otherwise the activity result is always Activity.RESULT_OK, and
     * the real outcome travels in the "result" extra together with the product id.
     */
    @Override
    public void onPayment(PXInappProduct inappProduct, int result) {
        if (inappProduct == null)
            return;

        Intent iData = new Intent();
        iData.putExtra("result", result);
        iData.putExtra("inappProductID", inappProduct.id);
        activity.setResult(Activity.RESULT_OK, iData);

        this.productid = inappProduct.id;

        // && binds tighter than ||, so this reads (success and silent) or dialogmode 0 or
        // isOnPaymentSilent. Example: result -5, dialogmode 1, isOnPaymentSilent false leads to
        // the insufficient-credit page.
        if (result >= 0 && inappProduct.isSilent || this.dialogmode == 0 || inappProduct.isOnPaymentSilent) {
            ReturnToMenu();
        } else {
            if (result < 0) {
                switch (result) {
                    case PXInapp.PAYMENT_PERMISSIONS:
                        GotoPage(ePage.ePermissions);
                        break;

                    case PXInapp.PAYMENT_OFFER_NOT_AVAILABLE:
                        GotoPage(ePage.ePromoNotAvailable);
                        break;

                    case PXInapp.PAYMENT_INSUFFICIENT_CREDIT:
                        GotoPage(ePage.eInsufficientCredit);
                        break;

                    case PXInapp.PAYMENT_TIMEOUT:
                        GotoPage(ePage.eBuyWithCode);
                        break;

                    case PXInapp.PAYMENT_ERROR:
                        // Skipped after the user declined a prompt, so -3 then leaves the current
                        // page as it is.
                        if (!this.nodisperrsend)
                            GotoPage(ePage.eSendImpossible);
                        break;

                    default:
                        GotoPage(ePage.eUnknown);
                        break;
                }
            } else {
                if (PXInapp.isParamHideOk())
                    ReturnToMenu();
                else
                    GotoPage(ePage.ePaymentOk);
            }
        }
    }

    /**
     * Let the host read the modes chosen in the constructor.
     */
    public int getDialogMode() {
        return this.dialogmode;
    }

    public int getDialogMode2() {
        return this.dialogmode2;
    }

    /**
     * True only when the text starts exactly with lowercase "<html>"; leading spaces or "<HTML>"
     * give false.
     */
    private boolean isHtml(String s) {
        int index = s.indexOf("<html>");
        return (index == 0);
    }

    // Replaces the [PXSZ...] placeholders with sizes derived from txtsize
    private WebView addHtml(String msg, int col, float txtsize) {
        WebView tv = new WebView(getContext());

        // Loads the snippet scaled to the view width.
        tv.getSettings().setLoadWithOverviewMode(true);
        tv.getSettings().setUseWideViewPort(true);

        LayoutParams hParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hParam.setMargins(0, 0, 0, 0);

        tv.setLayoutParams(hParam);

        int indst = -1;
        int indend = -1;
        String szvar = null;
        float decsize = 1.00f;

        // Each loop repeats until no placeholder of its kind remains: find the marker, find the
        // next "]", parse the number between them, and splice in the result. The cut keeps text
        // only up to the character before "[", so that character goes too. Example: txtsize 30 and
        // "font-size: [PXSZ-4]px" give "font-size:26.0px".
        while ((indst = msg.indexOf("[PXSZ-")) != -1) {
            indend = msg.substring(indst).indexOf("]");

            szvar = msg.substring(indst + 6, indst + indend);
            decsize = Float.valueOf(szvar);

            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize - decsize)
                    + msg.substring(indst + indend + 1, msg.length());
        }

        // Same for additions. Example: txtsize 30 with "[PXSZ+6]" gives 36.0.
        while ((indst = msg.indexOf("[PXSZ+")) != -1) {
            indend = msg.substring(indst).indexOf("]");

            szvar = msg.substring(indst + 6, indst + indend);
            decsize = Float.valueOf(szvar);

            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize + decsize)
                    + msg.substring(indst + indend + 1, msg.length());
        }

        // Division by the given number. Example: txtsize 30 with "[PXSZ/2]" gives 15.0.
        while ((indst = msg.indexOf("[PXSZ/")) != -1) {
            indend = msg.substring(indst).indexOf("]");

            szvar = msg.substring(indst + 6, indst + indend);
            decsize = Float.valueOf(szvar);

            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize / decsize)
                    + msg.substring(indst + indend + 1, msg.length());
        }

        // Multiplication. Example: txtsize 30 with "[PXSZ*1.5]" gives 45.0.
        while ((indst = msg.indexOf("[PXSZ*")) != -1) {
            indend = msg.substring(indst).indexOf("]");

            szvar = msg.substring(indst + 6, indst + indend);
            decsize = Float.valueOf(szvar);

            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize * decsize)
                    + msg.substring(indst + indend + 1, msg.length());
        }

        // A bare "[PXSZ]" is six characters long and becomes txtsize itself.
        while ((indst = msg.indexOf("[PXSZ]")) != -1)
            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize)
                    + msg.substring(indst + 6, msg.length());

        // Loaded as inline UTF-8 HTML with no base URL.
        tv.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);

        tv.setVerticalScrollBarEnabled(false);
        tv.setHorizontalScrollBarEnabled(false);
        tv.setPadding(0, 0, 0, (int) padding);

        return tv;
    }

    /**
     * Only "-", "+" and bare placeholders are handled, and the offsets are parsed with
     * Integer.valueOf, so they must be whole numbers. Example: txtsize 12.5 with "[PXSZ+3]" gives
     * 15.5. The top padding matches addTextOperator.
     */
    private WebView addHtmlOperator(String msg, int col, float txtsize) {
        WebView tv = new WebView(getContext());
        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(prm);

        int indst = -1;
        int indend = -1;
        String szvar = null;
        int decsize = 1;

        while ((indst = msg.indexOf("[PXSZ-")) != -1) {
            indend = msg.substring(indst).indexOf("]");
            szvar = msg.substring(indst + 6, indst + indend);
            decsize = Integer.valueOf(szvar);

            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize - decsize)
                    + msg.substring(indst + indend + 1, msg.length());
        }

        while ((indst = msg.indexOf("[PXSZ+")) != -1) {
            indend = msg.substring(indst).indexOf("]");
            szvar = msg.substring(indst + 6, indst + indend);
            decsize = Integer.valueOf(szvar);

            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize + decsize)
                    + msg.substring(indst + indend + 1, msg.length());
        }

        while ((indst = msg.indexOf("[PXSZ]")) != -1)
            msg = msg.substring(0, indst - 1) + Float.valueOf(txtsize)
                    + msg.substring(indst + 6, msg.length());

        tv.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);

        tv.setPadding(0, (int) padtitreoperateur, 0, 0);

        return tv;
    }

    /**
     * Round close button, sized as a square of side 2·radiusbtcross and positioned by its left
     * margin within this view.
     */
    class ButtonCross extends Button {
        ePage page;

        public ButtonCross(Context context, ePage page) {
            super(context);

            this.page = page;

            LayoutParams prm = new RelativeLayout.LayoutParams((int) radiusbtcross * 2, (int) radiusbtcross * 2);
            // The margin simplifies to W − 2·radiuscross. Example in reference units: 816 − 40 =
            // 776. The background colour has a zero alpha byte, so only what onDraw paints is
            // visible.
            prm.setMargins((int) (W - radiusbtcross - radiuscross + (radiusbtcross - radiuscross)), 0, 0, 0);
            this.setLayoutParams(prm);
            this.setBackgroundColor(0x000000FF);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The cross is drawn for the eCheck page or for SKIN_12B; in other cases the button
            // stays invisible but still takes touches.
            if (this.page == ePage.eCheck) {
                onDrawCross(canvas);
            } else {
                switch (skinmode) {
                    case SKIN_12B:
                        onDrawCross(canvas);
                        break;
                    default:
                        break;
                }
            }
        }

        // Draws a filled circle with a cross inside
        private void onDrawCross(Canvas canvas) {
            // Example in reference units with radiusbtcross 47 and radiuscross 20: the circle is
            // centred at (47,47), and the arms run from (27,27) to (67,67) and from (67,27) to
            // (27,67).
            float r = radiusbtcross;
            float x = radiusbtcross;
            float y = radiusbtcross;

            // Style and colour are set on every draw because the paint is shared with
            // ButtonStroke.
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(couleurfond);

            canvas.drawCircle(x, y, r, paint);

            paint.setColor(couleurbtcross);
            paint.setStrokeWidth(crosswidth);
            x = radiusbtcross - radiuscross;
            y = radiusbtcross - radiuscross;

            canvas.drawLine(x, y, x + radiuscross * 2, y + radiuscross * 2, paint);
            canvas.drawLine(x + radiuscross * 2, y, x, y + radiuscross * 2, paint);
        }
    }

    class TextViewStroke extends TextView {
        public TextViewStroke(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Without a stroke colour this is a normal TextView draw.
            if (couleurtxtstroke == 0) {
                super.onDraw(canvas);
                return;
            }

            // Draws a black outline first, then the text in its own colors on top
            ColorStateList states = getTextColors();

            // The outline pass uses round joins so thick strokes do not leave spikes at glyph
            // corners; its width comes from txstroketitrewidth.
            TextPaint tp = getPaint();
            tp.setStyle(Paint.Style.STROKE);
            tp.setStrokeJoin(Paint.Join.ROUND);
            tp.setStrokeMiter(10.0f);
            setTextColor(0xFF000000);
            tp.setStrokeWidth(txstroketitrewidth);
            super.onDraw(canvas);

            tp.setStyle(Paint.Style.FILL);
            // Restores the colour list saved before the outline pass, so the fill pass keeps the
            // colours set by addText and any pressed states.
            setTextColor(states);
            super.onDraw(canvas);
        }
    }

    /**
     * Primary-button class used by createButton. After the normal draw it only leaves the shared
     * paint in black stroke style, and ButtonCross resets style, colour and width itself before
     * drawing.
     */
    class ButtonStroke extends Button {
        public ButtonStroke(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(2.0f);
        }
    }

}
