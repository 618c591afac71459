/*
 * Exposes a native in-app payment engine, loaded from the pxinapp library, through static methods
 * backed by one lazily created PXInapp instance. create must run first: the private constructor
 * hands the activity and key to pxinit, shows a toast in test mode and registers an SMS receiver,
 * and most later calls return RESULT_ERROR_UNINITIALIZED_LIBRARY or do nothing while no instance
 * exists. Most wrappers forward to a native method, many under the sSyncObj lock, and record their
 * status in the shared static lastResult. Payment screens are PXInappPaymentDialog objects created
 * on the UI thread according to the UI mode. Results reach the app through a shared one-second
 * Timer whose CallBackTask posts onto the handler to poll native queues and fire the payment and
 * opt-in callbacks, and destroy tears down the native side, receiver, dialog, timers and handler.
 */
package fr.jalrevan.pxinapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class PXInapp
{

	/**
	 * Negative payment status values; getUIPaymentErrorText turns several of them into display
	 * text, and RESULT_PAYMENT_IN_PROGRESS below carries the same -1 as PAYMENT_IN_PROGRESS.
	 */
	public  static final int PAYMENT_IN_PROGRESS=-1;
	public static final int PAYMENT_NOT_CREATED=-2;
	public static final int PAYMENT_ERROR=-3;
	public static final int PAYMENT_TIMEOUT=-4;
	public static final int PAYMENT_INSUFFICIENT_CREDIT=-5;
	public static final int PAYMENT_OFFER_NOT_AVAILABLE=-6;
	public static final int PAYMENT_PERMISSIONS=-7;
	public static final int PAYMENT_ERROR_WIFI=-8;
	public static final int  PAYMENT_CANCELLED=-9;
	public static final int PAYMENT_DISPLAY_DIALOG_WIFI=-10;
	public static final int PAYMENT_DISPLAY_DIALOG_DOUBLECNX=-11;	 

    /**
     * Status values stored in lastResult and returned by the public wrappers; positive values mean
     * success, with RESULT_TRANSLATION_FALLBACK (2) marking a text that came back through the
     * translation fallback.
     */
    public static final int RESULT_TRANSLATION_FALLBACK=2;
	public static final int RESULT_SUCCESS=1;
    public static final int RESULT_PAYMENT_IN_PROGRESS=-1;
	public static final int RESULT_ERROR_UNINITIALIZED_LIBRARY=-100;
	public static final int RESULT_ERROR_BAD_INAPPPRODUCT=-101;
	public static final int RESULT_ERROR_BAD_INAPPCUSTOMIZATION=-101;
    /**
     * RESULT_ERROR_WRONG_CODE and RESULT_ERROR_CODE_ALREADY_USED are also cases in
     * getUIPaymentErrorText, so these values share the error space with the PAYMENT_* codes and
     * must not collide with them.
     */
    public static final int RESULT_ERROR_WRONG_CODE=-109;
    public static final int RESULT_FAILED=-114;
	public static final int RESULT_ERROR_UNKNOWN_PARAMETER_VALUE=-115;
	public static final int RESULT_ALREADY_PURCHASED=-116;
    public static final int RESULT_NO_OFFER_AVAILABLE=-118;
	public static final int RESULT_ERROR_CODE_ALREADY_USED=-119;
	public static final int RESULT_ERROR_WIFI=-120;	

	/**
	 * Yes/no values; RESULT_YES has the same value as RESULT_SUCCESS.
	 */
	public static final int RESULT_YES=1;
	public static final int RESULT_NO=0;
	
	public static final int RESULT_OFFER_IN_PROGRESS=1;
    public static final int RESULT_OFFER_COMING=2;

    private static final int REQUEST_PAYMENT_ACTIVITY=1347944448;

	
	
	private	static final int SKIN_UI=1;	

	/**
	 * setUIMode accepts only 0, 1 and 2; UI_MODE_GAME and UI_MODE_SDK are second names for 0 and 2
	 * and pass the same check.
	 */
	public static final int UI_MODE_FULLY_CONTROLLED=0;
	public static final int UI_MODE_HYBRID=1;	
	public static final int UI_MODE_INTEGRATED=2;
    public static final int UI_MODE_GAME=0;
    public static final int UI_MODE_SDK=2;
	
	/**
	 * Middleware ids handed to pxinit; getMiddleware compares the native answer with
	 * MIDDLEWARE_UNITY to decide whether prompts go through the native
	 * settextdialog/setproductdialog calls instead of the Java callbacks and dialogs.
	 */
	private	static final int MIDDLEWARE_NATIF=0;
	private	static final int MIDDLEWARE_UNITY=1;
	private	static final int MIDDLEWARE_AIR=2;
	
	/**
	 * UI-side result values; they are numbered differently from the PAYMENT_* codes (a timeout is
	 * -5 here and -4 there), so a value from one set cannot be read with the other.
	 */
	public static final int UI_PAYMENT_SUCCESS=1;
    public static final int UI_PAYMENT_CANCELLED=-1;
    public static final int UI_PAYMENT_ERROR=-2;
    public static final int UI_PAYMENT_INSUFFICIENT_CREDIT=-3;
    public static final int UI_PAYMENT_OFFER_NOT_AVAILABLE=-4;
    public static final int UI_PAYMENT_TIMEOUT=-5;	
    public static final int UI_PAYMENT_STARTED=-6;
	public static final int UI_PAYMENT_PERMISSIONS=-7;
	public static final int UI_PAYMENT_ERROR_WIFI=-8;	
	
	/**
	 * DRM outcomes; drmResult treats CANCEL, NOK, TIMEOUT and UNKNOWN the same way and calls
	 * createdrmac only for OK.
	 */
	public static final int PXINGAME_DRM_RESULT_OK=1;
	public static final int PXINGAME_DRM_RESULT_GRACE=2;
	public static final int PXINGAME_DRM_RESULT_TIMEOUT=-1;
	public static final int PXINGAME_DRM_RESULT_NOK=-2;
	public static final int PXINGAME_DRM_RESULT_CANCEL=-3;
	public static final int PXINGAME_DRM_RESULT_UNKNOWN=-4;
	
	/**
	 * Base of the per-product text ids: the description template of product 3 is text 10003, and a
	 * customization with id 5 uses 10000 + 5 + 100 = 10105.
	 */
	private	static final int CFINGAME_TXT_ID_PRODUITS=10000;
	
	/**
	 * Text ids read through getUIText, which asks the native gettext for the string in the current
	 * language.
	 */
	public static final int TXTID_UI_BTN_CONFIRMPAYMENT=40;
	public static final int TXTID_UI_BTN_TC=41;
	public static final int TXTID_UI_BTN_BACK=42;
	public static final int TXTID_UI_BTN_OK=43;
	public static final int TXTID_UI_BTN_VALIDSMSCODE=44;
	public static final int TXTID_UI_BTN_ENTERSMSCODE=45;
	public static final int TXTID_UI_BTN_RETRY=46;	
	public static final int TXTID_UI_BTN_CONFIRM=65;	
	public static final int TXTID_UI_BTN_CONFIRMPAYMENTFREE=66;
	public static final int TXTID_UI_BTN_CONFIRMPAYMENTSUB=72;	
	
	private static final int TXTID_UI_MSG_PAYMENTDETAILS=47;
	public static final int TXTID_UI_MSG_PAYMENTMETHOD=48;
	public static final int TXTID_UI_MSG_INPROGRESS=49;
	public static final int TXTID_UI_MSG_PAYMENTOK=50;
	public static final int TXTID_UI_MSG_ENTERSMSCODE=51;
	public static final int TXTID_UI_MSG_CODESMSGUIDE=52;
	public static final int TXTID_UI_MSG_ERRSEND=53;
	public static final int TXTID_UI_MSG_ERRCREDIT=54;
	public static final int TXTID_UI_MSG_ERRPAYMENT=55;
	public static final int TXTID_UI_MSG_ERRNOPROMO=56;
	public static final int TXTID_UI_MSG_ERRFAILED=57;
	public static final int TXTID_UI_MSG_ERRTIMEOUT=58;
	public static final int TXTID_UI_MSG_ERRCODE=59;
	public static final int TXTID_UI_MSG_PAYPALFALLBACK=60;
	public static final int TXTID_UI_MSG_ERRCODEUSED=61;
	/**
	 * Alias that keeps both spellings of the same text id (61) usable.
	 */
	public static final int TXTID_UI_MSG_ERRUSEDCODE=TXTID_UI_MSG_ERRCODEUSED;	
	public static final int TXTID_UI_MSG_ERRPERMISSIONS=62;
	
	public static final int TXTID_UI_MSG_ERRWIFI=63;
	
	public static final int TXTID_UI_MSG_CONFIRMDETAILS=64;
	public static final int TXTID_UI_CONFIRMDETAILS=TXTID_UI_MSG_CONFIRMDETAILS;	
	
	public static final int TXTID_UI_MSG_INPROGRESSFREE=67;
	public static final int TXTID_UI_MSG_PAYMENTOKFREE=68;
	
	public static final int TXTID_UI_MSG_ERRCANCELLED=69;
	public static final int TXTID_UI_MSG_DESACTIVWIFI=70;
	
	public static final int TXTID_UI_MSG_INPROGRESS2=71;

	public static final int TXTID_UI_MSG_PAYMENTDETAILSSUB=73;
	public static final int TXTID_UI_MSG_INPROGRESSSUB=74;
	public static final int TXTID_UI_MSG_PAYMENTOKSUB=75;	
	
	public static final int TXTID_UI_MSG_ACTIVDBLCNX=76;		

	
	/**
	 * Status values meant for ParamCallback.onParamUpdated.
	 */
	public static final int PARAM_UPDATED_ALREADY=1;	
	public static final int PARAM_UPDATED_SUCCESS=2;
	public static final int PARAM_UPDATED_ERROR=3;
	
	

	/**
	 * Test flag set at construction; it turns on the diagnostic toasts and is the only case in
	 * which reset touches the native payment state.
	 */
	private boolean _btest;
	/**
	 * Skin value handed to every PXInappPaymentDialog; setSkinMode changes it only when
	 * getprivatemode is not negative.
	 */
	private int skinmode;

		 

	/**
	 * Process-wide singleton; null before create, after a failed create, and once the UI-thread
	 * runnable posted by destroy has run.
	 */
	private static PXInapp instance=null;
	/**
	 * Texts logged by Warning and WarningModeUI when a call arrives before create or in the wrong
	 * UI mode.
	 */
	private static String warninginstance="Warning uninitialized library";
	private static String warningmodeui="Warning wrong UI mode";
	
	private Activity activity;
	private String _key;
	private int _const1;
	private int _const2;
	/**
	 * Number of PXInappParam tasks counted as running; the task that brings it back to 0 starts
	 * the error-parameter upload.
	 */
	private static int paraminprogress=0;

	
	/**
	 * Shared status of the last call; nearly every method overwrites it, including ones called
	 * internally, so it must be read right after the call of interest and is not tied to a thread.
	 */
	public static int lastResult = 0;
	private int androidv;
	/**
	 * Current UI mode (0, 1 or 2); it decides which start method is allowed and how CallBackTask
	 * and drmResult route a product to a dialog.
	 */
	private int uimode;

	/**
	 * Timer and task shared by the payment, DRM and opt-in callbacks; the task fires every
	 * timeinterval milliseconds (1000) starting at once.
	 */
	private static Timer timer=null;
	private static TimerTask task=null;
	private static int timeinterval=1000;
	/**
	 * Created by the constructor, so it runs its messages on the thread that called create;
	 * CallBackTask and the delayed prompts execute there.
	 */
	private static Handler handler=null;	
	
	/**
	 * Second timer pair, filled by startTimer to run TaskPayment2.
	 */
	private static Timer timer2=null;
	private static TimerTask task2=null;
	
	/**
	 * Callback holders are static, so they outlive a destroy and create cycle unless set again.
	 */
	private static PaymentCallback paymentcallback=null;
	private static UICallback uicallback=null;	
	private static DRMCallback drmcallback=null;
	private static OptInCallback optincallback=null;
	private static ProductDialogCallback productdialogcallback=null;	
	private static ParamCallback paramcallback=null;
	
	private SmsMTReceiver smsmtreceiver;	

	/**
	 * The single payment dialog the class keeps track of; each start method replaces the reference
	 * with a new dialog.
	 */
	private static PXInappPaymentDialog dialog=null;
	
	/**
	 * Lock serializing the state-changing native calls made from the app thread, the timer and the
	 * UI thread.
	 */
	private static Object sSyncObj = new Object();	
	
	/**
	 * Keeps a second wifi or double-connection text prompt from being raised while one is open;
	 * textDialogResult clears it.
	 */
	private static boolean clientDialogShown=false;

    
    
    /**
     * Native entry points of the pxinapp library; any call throws UnsatisfiedLinkError when the
     * library failed to load, which each wrapper catches and reports.
     */
    private native int pxinit(Activity activity, String key, boolean btest, int uimode, int uiskinmode);
    private native int sdktest();    
    private native int initiate(int produitid);	
	private native int checkunlock(short produitid, boolean fourpayout);
	private native int clearitem(short produitid);
	private native int checkproductid(short produitid);
	private native int checkcustomid(short customid);
	private native int checkcode(String code);
	private native int resetpayment();
	private native int getproduitcheck();
	private native int getinstantpaymenterror();
	private native String geturl(String name);
	private native int getreference();
	private native int istranslationfallback();
	
	
	private native boolean isdrmin();
	private native boolean isdrminoff();
	private native int createdrmac();
	private native int cleandrmac();
	private native int getdrmac();
	
	
	private native int getoptincheck();
	private native int optin(int optin_id);
	private native int optout(int optout_id);
	private native int checkoptin(int optin_id, boolean once);
	
	private native int getmiddleware(); 
	
	private native int setinappproduct(PXInappProduct ip, int produitid);	
	private native int setinappcustom(PXInappCustomization ip, int customid);	
	
	private native int getpaymentprice(short produitid);
	private native String getpaymentpricestring(short produitid);
	private native float getpaymentpricefloat(short produitid);
	private native int getpaymentcurrency(short produitid);
	private native int getproduitamount(short produitid);
	private native short getproduitpayment(short produitid);
	private native short getproduitissubscription(short produitid);
	private native short getproduitisfree(short produitid);
	private native short getproduitisfreesilent(short produitid);	
	private native short getproduitissilent(short produitid);
	private native short getproduitistcbutton(short produitid);	
	private native short getproduitisforceuisdk(short produitid);	
	private native short getproduitisdoubleconfirm(short produitid);		
	private native short getproduitisonpaymentsilent(short produitid);

	
	private native int isnofaop(short produitid);
	
	private native int getpromostate();
	private native long getpromostarttime();
	private native long getpromoendtime();
	private native String getpromodescription();

	private native int getsmspaymentcode();	
	
	private native int geterrorqueuedcheck();
	private native int geterrorqueuedvalue();
	private native int reseterrorqueued();	
	
	private native int desactivationwifiyes();
	private native int desactivationwifino();
	private native int activationdblcnxyes();
	private native int activationdblcnxno();	
	
	private native int getwifitimeout();
	private native int getdblcnxtimeout();	
	
	
	private native boolean isproduct2confsdk(int produitid);
	private native boolean isparam2confx();
	private native boolean isparamhideok();
	private native boolean isproduct3gconfsdk(int produitid);

	
	private native int settextdialog(int txtid);
	private native int setproductdialog(int produitid,boolean error);
	
	private native int httpconnect(int produitid);	
	private native int httperror(int produitid);
	private native int httpparam(int produitid);
	private native int httpposterrorparam();
	
	private native void onconnectivitychanged(boolean b);
	private native void networkavailable(Network n);
	
	private native int onsmsmtreceiver(Intent intent);
	
	
	private native void onsmsmosent(int errext, int error);	
	private native int checkinbox();
	private native void onpause();
	private native void onrequestpermissionsresult();	
	private native void ondestroy();
	
	private native void checkdrm();
	
	private native void checkduration();	

	private native void click();

	private native String getdrmurl(String url);	
	private native String gettext(int txtid);
	private native int setlanguage(String language);	

	private native int getprivatemode();	
	
    
   	/**
   	 * Loads the native library once per class load; a failure is only printed, so the class stays
   	 * usable and each later native call throws UnsatisfiedLinkError instead.
   	 */
   	static 
	{
   		try {
  			System.loadLibrary("pxinapp");
  		} catch(UnsatisfiedLinkError e) {
  			System.err.println("Native code library failed to load.\n" + e);
  		}  		
 	}	
	
	private static void Warning()
	{
		Log.w("PXInapp", warninginstance);
	}

	private static void WarningModeUI()
	{
		Log.w("PXInapp", warningmodeui);
	}
	
	/**
	 * Builds the singleton on the first call and returns the native init status; later calls skip
	 * construction, ignore their arguments and report RESULT_SUCCESS, while sdktest runs on every
	 * call that ends with an instance.
	 */
	public static int create(Context _context, String _key,int mode,boolean testmode)
	{
		try {
		if(null==instance)
		{
			instance = new PXInapp(_context,_key,testmode,MIDDLEWARE_NATIF,mode);
			if(instance==null)
			{
				lastResult = RESULT_FAILED;			
				return lastResult;				
			}
			
			// The constructor leaves pxinit's status in lastResult; RESULT_FAILED drops the
			// half-built instance so later calls see an uninitialized library.
			if(lastResult==RESULT_FAILED)
			{
				instance=null;
				return lastResult;
			}			
			instance.androidv = android.os.Build.VERSION.SDK_INT;
			// Above API level 8 a permit-all thread policy is installed for the calling thread, so
			// disk or network work on that thread is not rejected by StrictMode.
			if(instance.androidv>Build.VERSION_CODES.FROYO)
			{
				StrictMode.ThreadPolicy policy = 
						new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy); 	
			}
			// An unknown mode leaves uimode at 0 and makes create return RESULT_FAILED while the
			// instance is kept.
			setUIMode(mode);
		}
		else
		{
			lastResult = RESULT_SUCCESS;			
		}
		} catch(UnsatisfiedLinkError e) {
			lastResult = RESULT_ERROR_UNINITIALIZED_LIBRARY;			
			System.err.println("Native code library failed to load.\n" + e);
			instance = null;
  		}
		
		if(instance!=null)
			instance.sdktest();	
		
		if(instance==null)
			return RESULT_FAILED;
		
		return lastResult;	
	}
	@Deprecated	
	public static int create(Context _context, String _key,boolean testmode) //retrocompatibilité
	{
		return create(_context,_key,UI_MODE_FULLY_CONTROLLED,testmode);
	}
	
	/**
	 * Same construction path as create, but the caller chooses the middleware id, and sdktest is
	 * not called.
	 */
	private static int createUnity(Context _context, String _key,boolean testmode,int _middleware, int mode)
	{
		try {		
		if(null==instance)
		{
			instance = new PXInapp(_context,_key,testmode,_middleware,mode);
			if(instance==null)
			{
				lastResult = RESULT_FAILED;			
				return lastResult;				
			}
			
			if(lastResult==RESULT_FAILED)
			{
				instance=null;
				return lastResult;
			}			
			instance.androidv = android.os.Build.VERSION.SDK_INT;
			if(instance.androidv>Build.VERSION_CODES.FROYO)
			{
				StrictMode.ThreadPolicy policy = 
						new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy); 	
			}
			setUIMode(mode);
		}
		else
		{
			lastResult = RESULT_SUCCESS;			
		}
		} catch(UnsatisfiedLinkError e) {
			lastResult = RESULT_ERROR_UNINITIALIZED_LIBRARY;			
			System.err.println("Native code library failed to load.\n" + e);
			instance = null;
  		}		
		if(instance==null)
			return RESULT_FAILED;
		
		return lastResult;	
	}	
	@Deprecated
	public static int setSkinMode(int mode) 
	{
		// Validation happens in native code: a negative getprivatemode leaves the skin unchanged
		// and returns RESULT_FAILED.
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}		
		
		lastResult=RESULT_FAILED;
		if(instance.getprivatemode()<0)
			return lastResult;
				
		instance.skinmode=mode;		
		lastResult=RESULT_SUCCESS;
		return lastResult;	
	}
	/**
	 * The context is cast to Activity, so create must receive an Activity; new Handler() binds to
	 * the calling thread's Looper and throws on a thread without one, which makes create a
	 * main-thread call in practice.
	 */
	private PXInapp(Context _context, String _key,boolean testmode,int _middleware, int mode) 
	{		
		activity = (Activity) _context;
		this._key = _key;
		this._btest = testmode;		

		handler = new Handler();
	

		lastResult = RESULT_FAILED;
		// pxinit's return becomes the creation status; RESULT_FAILED is logged as a key decoding
		// error and stops construction before any toast or receiver is set up.
		lastResult = pxinit(activity,this._key,this._btest,_middleware,mode);
		if(lastResult==RESULT_FAILED)
		{
			Log.e("PXInapp","Key decoding error");	
			return;
		}
		
		
		if(_btest!=false)
		activity.runOnUiThread(new Runnable() {
			public void run() {			
				Toast.makeText(activity, "PXINAPP:TEST MODE", Toast.LENGTH_LONG).show();
			}
		});

        // Every incoming SMS broadcast reaches the native side through SmsMTReceiver as long as
        // the activity lives; destroy unregisters it.
        smsmtreceiver = new SmsMTReceiver();        
        activity.registerReceiver(smsmtreceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        
	}
	/**
	 * Lets the native side look at the SMS inbox when the app comes back, under the shared lock.
	 */
	public static void resume()
	{
		if(instance==null) {Warning();return;}
		try {
			synchronized(sSyncObj)
			{
				instance.checkinbox();				
			}
		} catch(UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
  		}	
	}
	public static void pause()
	{
		if(instance==null) {Warning();return;}
		try {
			synchronized(sSyncObj)
			{
				instance.onpause();				
			}
		} catch(UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
  		}				
	}	
	/**
	 * Forwards the end of a runtime-permission request to native code; the results themselves are
	 * not passed on.
	 */
	public static void requestpermissionsresult()
	{
		if(instance==null) {Warning();return;}
		try {
			synchronized(sSyncObj)
			{
				instance.onrequestpermissionsresult();								
			}
		} catch(UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
  		}				
	}	
	/**
	 * ondestroy, unregistering the receiver and clearing instance run later on the UI thread,
	 * while dialog, timers and handler are released right away on the calling thread, so instance
	 * stays non-null for a short time after this returns.
	 */
	public static void destroy()
	{
		if(instance==null) {Warning();return;}
		try {
			synchronized(sSyncObj)
			{
				instance.activity.runOnUiThread(new Runnable() {
					public void run() {
						instance.ondestroy();
						instance.activity.unregisterReceiver(instance.smsmtreceiver);
						instance = null;
					}
				});								
			}
		} catch(UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		
		if(dialog!=null)
		{
			dialog.destroy();
			
		}
		// The dialog, timers and handler are cleared unconditionally so the next create starts
		// without old state.
		dialog=null;
		
		if(timer!=null)
		timer.cancel();		
		timer=null;	
		
		if(handler!=null)
		handler.removeCallbacksAndMessages(null);			
		handler=null;
		if(task!=null){task=null;}
		
		if(timer2!=null)
		timer2.cancel();		
		timer2=null;		
		if(task2!=null){task2=null;}		
	}	
	public static int setUIMode(int _uimode)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		
		lastResult=RESULT_FAILED;
		
		// Only the three known modes are stored; anything else keeps the previous mode and returns
		// RESULT_FAILED.
		if(_uimode!=UI_MODE_FULLY_CONTROLLED && _uimode!=UI_MODE_HYBRID && _uimode!=UI_MODE_INTEGRATED)
			return lastResult;
				
		instance.uimode=_uimode;		
		lastResult=RESULT_SUCCESS;
		
		return lastResult;
	}
	/**
	 * Opens a dialog with no product (-1) and selector 2; startCodeUI uses 1, the wifi prompt 3
	 * and the double-connection prompt 4. The dialog is built on the UI thread, so RESULT_SUCCESS
	 * comes back before it exists.
	 */
	public static int startTCUI()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		
		
		lastResult=RESULT_FAILED;
		instance.activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog = new PXInappPaymentDialog(instance.activity,-1,2,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
			}
		});

		lastResult=RESULT_SUCCESS;
		
		return lastResult;
	}		
	public static int startCodeUI()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		
		
		lastResult=RESULT_FAILED;
		instance.activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog = new PXInappPaymentDialog(instance.activity,-1,1,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
			}
		});

		lastResult=RESULT_SUCCESS;
		
		return lastResult;
	}	
	/**
	 * Same as startIntegratedUI; both refuse to run outside UI_MODE_INTEGRATED unless the product
	 * forces the SDK UI.
	 */
	public static int startSdkUI(final int produitid,final String customproduct)
	{
		return startIntegratedUI(produitid,customproduct, false);
	}
	
	public static int startIntegratedUI(final int produitid,final String customproduct)
	{
		return startIntegratedUI(produitid,customproduct, false);
	}
	/**
	 * force lets the integrated dialog open in any mode; a product whose isForceUISdk is set turns
	 * it on itself. The dialog receives the configured mode and UI_MODE_INTEGRATED as its
	 * effective mode.
	 */
	private static int startIntegratedUI(final int produitid,final String customproduct,boolean force)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		
		if(produitid<0)
		{
			lastResult=RESULT_ERROR_BAD_INAPPPRODUCT;
			return lastResult;
		}		
		
		// getInappProduct resets lastResult and may return null for an unknown id; a null product
		// just leaves force unchanged.
		PXInappProduct ip=getInappProduct(produitid);
		lastResult=RESULT_FAILED;
		if(ip!=null && ip.isForceUISdk==true)
			force=true;
		
		if(force==false)
		if(instance.uimode!=UI_MODE_INTEGRATED)
		{
			WarningModeUI();
			return lastResult;
		}
		
		instance.activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog = new PXInappPaymentDialog(instance.activity,produitid,-1,uicallback,customproduct,instance.uimode,UI_MODE_INTEGRATED,instance.skinmode);
			}
		});

		lastResult=RESULT_SUCCESS;
		
		return lastResult;
	}	
	/**
	 * Hybrid counterpart of startIntegratedUI, allowed only when uimode is UI_MODE_HYBRID;
	 * negative ids are rejected before the mode check.
	 */
	public static int startHybridUI(final int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		
		
		lastResult=RESULT_FAILED;
		if(produitid<0)
		{
			lastResult=RESULT_ERROR_BAD_INAPPPRODUCT;
			return lastResult;
		}		
		
		
		if(instance.uimode!=UI_MODE_HYBRID)
		{
			WarningModeUI();
			return lastResult;
		}		
		
		instance.activity.runOnUiThread(new Runnable() {
			public void run() {
				getInappProduct(produitid);					
				dialog = new PXInappPaymentDialog(instance.activity,produitid,-1,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
			}
		});

		lastResult=RESULT_SUCCESS;
		
		return lastResult;
	}
	/**
	 * The native result is returned as is; UnsatisfiedLinkError maps to
	 * RESULT_ERROR_UNINITIALIZED_LIBRARY.
	 */
	public static int setLanguage(final String language)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {	
			synchronized(sSyncObj)
			{					
				lastResult=instance.setlanguage(language);
			}			
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		
		return lastResult;					
	}	
	/**
	 * Returns the text even when it came from the translation fallback; lastResult tells the cases
	 * apart: null text gives RESULT_ERROR_UNKNOWN_PARAMETER_VALUE, fallback gives 2, otherwise
	 * RESULT_SUCCESS.
	 */
	public static String getUIText(int txtid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}

		lastResult=RESULT_FAILED;
		
		String gettext=null;
		try {				
			gettext=instance.gettext(txtid);
			if(gettext==null)
				lastResult=RESULT_ERROR_UNKNOWN_PARAMETER_VALUE;	
			else if(instance.istranslationfallback()>0)
			{				
				lastResult=RESULT_TRANSLATION_FALLBACK;  
			}
			else
				lastResult=RESULT_SUCCESS;				
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}		
		
		return gettext;			
	}
	/**
	 * Checks only the exact, case-sensitive prefix "<html>"; leading spaces or "<HTML>" give
	 * false, and a null argument throws.
	 */
	public static boolean isTextHtml(String txt)
	{
		if(txt.startsWith("<html>"))
			return true;
		return false;
	}
	/**
	 * Unknown codes fall to the generic payment error text. For a timeout the failure text and
	 * timeout text are joined by a blank line, e.g. "F" and "T" give "F\n\nT", and only "F" when
	 * the timeout text is missing; lastResult reflects the last getUIText call.
	 */
	public static String getUIPaymentErrorText(int errorcode)
	{
		String strfinerror=null;
		
        switch (errorcode) {
            case PAYMENT_CANCELLED:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRCANCELLED);
            	break;    	
            case PAYMENT_ERROR:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRSEND);
            	break;
            case PAYMENT_TIMEOUT:
            	if(getUIText(TXTID_UI_MSG_ERRTIMEOUT)==null)
            		strfinerror=getUIText(TXTID_UI_MSG_ERRFAILED);
            	else
            		strfinerror=getUIText(TXTID_UI_MSG_ERRFAILED)+"\n\n"+getUIText(TXTID_UI_MSG_ERRTIMEOUT);
            	break;
            case PAYMENT_INSUFFICIENT_CREDIT:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRCREDIT);
            	break;
            case PAYMENT_OFFER_NOT_AVAILABLE:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRNOPROMO);
            	break;
            case PAYMENT_IN_PROGRESS:
            	strfinerror=getUIText(TXTID_UI_MSG_INPROGRESS);
            	break; 
            case PAYMENT_ERROR_WIFI:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRWIFI);
            	break;	
            case PAYMENT_PERMISSIONS:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRPERMISSIONS);
            	break;	
            case RESULT_ERROR_CODE_ALREADY_USED:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRUSEDCODE);
            	break;
            case RESULT_ERROR_WRONG_CODE:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRCODE);
            	break;
            default:
            	strfinerror=getUIText(TXTID_UI_MSG_ERRPAYMENT);
                break;
        }		
		
		return strfinerror;
		
	}	
	

	private void cancelPaymentDialog()
	{
		if(dialog!=null)
			dialog.cancel();			
	}
	/**
	 * Reports the current UI mode, or 0 when no instance exists.
	 */
	private int isModeDialog()
	{
		if(null==instance) return 0;
		return instance.uimode;
	}
	
	/**
	 * Builds the product sentence from text 10000 + produitid: [PRIX] and [QTE] become %s and are
	 * filled in the order they appear. For "[QTE] coins for [PRIX]" with amount 100 and price
	 * "0,99" the quantity marker comes first, giving "100 coins for 0,99".
	 */
	private String getDescriptionProduct(int produitid,String price_string,int amount)
	{
		String descproduit=null;
		String txtproduit=null;		

		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}
		
		txtproduit=instance.gettext(CFINGAME_TXT_ID_PRODUITS+produitid);
		if(txtproduit!=null)
		{
			int indexmarkerprix=txtproduit.indexOf("[PRIX]");
			int indexmarkerqte=txtproduit.indexOf("[QTE]");
			descproduit=txtproduit.replace("[PRIX]", "%s");
			descproduit=descproduit.replace("[QTE]", "%s");
			// When the template has no marker it is returned unformatted, so String.format never
			// sees a stray % in it; with a marker, any other % in the template is read as a format
			// specifier.
			if(indexmarkerprix>=0 && indexmarkerqte>=0)
			{
				if(indexmarkerprix>indexmarkerqte)
					descproduit = String.format(descproduit,amount,price_string);
				else
					descproduit = String.format(descproduit,price_string,amount);
			}
			else if(indexmarkerprix>=0)
			{
				descproduit = String.format(descproduit,price_string);
			}
			else if(indexmarkerqte>=0)
			{
				descproduit = String.format(descproduit,amount);	
			}			
		}
		else
		{
			// Products without their own template fall back to the generic payment-details text,
			// formatted with the price only.
			txtproduit = instance.gettext(PXInapp.TXTID_UI_MSG_PAYMENTDETAILS);
			descproduit = String.format(txtproduit, price_string);
		}			
		
		return descproduit;
	}	
	/**
	 * Only hybrid and integrated modes have a dialog to continue in; in fully controlled mode, or
	 * without a dialog, nothing happens.
	 */
	private void continueWithPaypal(final int produitid)
	{
	 

		if(instance==null) {lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return;}
	
		if(instance.uimode>UI_MODE_FULLY_CONTROLLED)
		{	
			if(dialog==null) {return;}
			instance.activity.runOnUiThread(new Runnable() {
				public void run() {
					dialog.displayContinue(produitid);
				}
			});
		}

	}	
	/**
	 * Raises the wifi-off prompt 50 ms later on the handler thread. For the Unity middleware a
	 * front prompt goes through native settextdialog, for others through
	 * ProductDialogCallback.onTextDialog, both at most once until textDialogResult; otherwise the
	 * payment dialog is created or switched to its wifi view.
	 */
	private void desactivationWifi(final int produitid, final boolean front)
	{
		if(instance==null) {lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return;}

		
		 
        handler.postDelayed(new Runnable() { 
	           public void run() { 
	        	 
       			int middleware = getMiddleware();       				
   
	
	        	   	   
        			if (middleware==MIDDLEWARE_UNITY){
        				if(front)
        				{
        					if(clientDialogShown==false)
        					{
        						clientDialogShown=true;
        						settextdialog(TXTID_UI_MSG_DESACTIVWIFI);
        					}        				
        				}
        				else
        				{       				
	        	       		if(dialog==null)
	 	     			 	{
	        	       			instance.activity.runOnUiThread(new Runnable() {
	        	       				public void run() {
	        	       					dialog = new PXInappPaymentDialog(instance.activity,-1,3,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
	        	       				}       
	        	       			});
	        	     		}
	        	       		else
	        	       		{
	        	       			instance.activity.runOnUiThread(new Runnable() {
	        	       				public void run() {
	        	       					dialog.displayDesactivationWifi();
	        	       				}       
	        	       			});		
	        	       		}
        				}

	        	   	}
	           	else
	           	{
    				if(front)
    				{	
    					// Without a ProductDialogCallback the front prompt is skipped and
    					// clientDialogShown stays false.
    					if(productdialogcallback!=null && clientDialogShown==false)
        				{
    						clientDialogShown=true;
    						productdialogcallback.onTextDialog(TXTID_UI_MSG_DESACTIVWIFI);
        				}	
    				}       				

    	       		else
       				{
       					// This branch touches the dialog directly on the handler thread without
       					// runOnUiThread, which relies on create having been called on the UI
       					// thread.
       					if(dialog==null)
       					{
       						dialog = new PXInappPaymentDialog(instance.activity,-1,3,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
       					}
       					else
       					{
       						dialog.displayDesactivationWifi();
       					}
       				}        					
	          }
        		 
           	   
	           }
        }, 50 ); 

		
		 
	}
    /**
     * Same flow as desactivationWifi for the double-connection prompt: text id
     * TXTID_UI_MSG_ACTIVDBLCNX, dialog selector 4 and displayActivationDblCnx.
     */
    private void activationDblCnx(final int produitid, final boolean front)
    {
		if(instance==null) {lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return;}

		
		 
        handler.postDelayed(new Runnable() { 
	           public void run() { 
	        	 
       			int middleware = getMiddleware();       				
   
	
	        	   	   
        			if (middleware==MIDDLEWARE_UNITY){
        				if(front)
        				{
        					if(clientDialogShown==false)
        					{
        						clientDialogShown=true;
        						settextdialog(TXTID_UI_MSG_ACTIVDBLCNX);
        					}        				
        				}
        				else
        				{       				
	        	       		if(dialog==null)
	 	     			 	{
	        	       			instance.activity.runOnUiThread(new Runnable() {
	        	       				public void run() {
	        	       					dialog = new PXInappPaymentDialog(instance.activity,-1,4,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
	        	       				}       
	        	       			});
	        	     		}
	        	       		else
	        	       		{
	        	       			instance.activity.runOnUiThread(new Runnable() {
	        	       				public void run() {
	        	       					dialog.displayActivationDblCnx();
	        	       				}       
	        	       			});		
	        	       		}
        				}

	        	   	}
	           	else
	           	{
    				if(front)
    				{	
    					if(productdialogcallback!=null && clientDialogShown==false)
        				{
    						clientDialogShown=true;
    						productdialogcallback.onTextDialog(TXTID_UI_MSG_ACTIVDBLCNX);
        				}	
    				}       				

    	       		else
       				{
       					if(dialog==null)
       					{
       						dialog = new PXInappPaymentDialog(instance.activity,-1,4,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
       					}
       					else
       					{
       						dialog.displayActivationDblCnx();
       					}
       				}        					
	          }
            		 
               	   
    	       }
            }, 50 ); 
           		
    	
    		 
	}	
	
 	/**
 	 * Passes the user's answer to the wifi prompt to native code; there is no instance check, so
 	 * calling it before create throws.
 	 */
 	public static void proceedWithoutWifi(boolean ok)
	{
		if(ok)	
		{
			instance.desactivationwifiyes();
		}
		else
		{
			instance.desactivationwifino();
		}		
	}
	public static void proceedWithDblCnx(boolean ok)
	{
		if(ok)	
		{
			instance.activationdblcnxyes();
		}
		else
		{
			instance.activationdblcnxno();
		}		
	}	
	/**
	 * Entry point for apps that showed the prompt themselves; the flag is cleared first so the
	 * next prompt can appear, and ids other than the two prompt texts only clear the flag.
	 */
	public static void textDialogResult(int txtid,boolean ok)
	{
		clientDialogShown=false;
		if(txtid==TXTID_UI_MSG_ACTIVDBLCNX)
        {
			proceedWithDblCnx(ok);
        }
		else if(txtid==TXTID_UI_MSG_DESACTIVWIFI)
	    {
				proceedWithoutWifi(ok);
	    }		
	}	
	
	/**
	 * Returns the installed package's version name up to its first space, e.g. "1.2.3 (abc)" gives
	 * "1.2.3"; a name without a space, or starting with one, gives null, and a missing package
	 * gives an empty string.
	 */
	private String getsgpversion()
	{
		String ver = null;
		try 
		{		
	        String versionName = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0 ).versionName;
	    	int end=versionName.indexOf(" ");	 
	    	if(end>0 && end<versionName.length())
	    		ver = versionName.substring(0,versionName.indexOf(" "));
		} 
	    catch (PackageManager.NameNotFoundException e)
	    {
	    	ver = "";
	    } 
		return ver;
	}	

	private static int isOperatorBilling(int produitid)
	{
		int isob=0;
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;
		try {
			// Inverts the native answer: 1 becomes 0 and any other value becomes 1, which is also
			// stored in lastResult.
			isob=instance.isnofaop((short)produitid)==1?0:1;
			lastResult=isob;
			return lastResult;					
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}		
		return lastResult;		
	}	
	
	
	/**
	 * Reports RESULT_SUCCESS whenever an instance exists.
	 */
	private static int onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {				
		  	    	
			synchronized(sSyncObj)
			{
				lastResult=RESULT_SUCCESS;
			}
			return lastResult;		

		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}
	

	public static int reset()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		// Outside test mode nothing is reset and RESULT_FAILED is returned; in test mode a toast
		// announces it and the native resetpayment status is returned.
		if(instance._btest!=false)
		{					
			instance.activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(instance.activity, "Reset All Payment", Toast.LENGTH_SHORT).show();
				}
				});

			try {				
				synchronized(sSyncObj)
				{
					lastResult=instance.resetpayment();
				}
				}
  			catch(UnsatisfiedLinkError e)
	  		{
				lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
				System.err.println("Native code library failed to load.\n" + e);
	  		}	
		}
		return lastResult;


	}		
	/**
	 * Asks the native side with once=false; CallBackTask uses once=true for the same check when
	 * reporting to the opt-in callback.
	 */
	private static int checkOptIn(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {				
			synchronized(sSyncObj)
			{
				lastResult=instance.checkoptin(produitid,false);
			}
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}	
	static int initiateOptIn(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {				
			synchronized(sSyncObj)
			{
				lastResult=instance.optin(produitid);
			}
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}
	static int initiateOptOut(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {				
			synchronized(sSyncObj)
			{
				lastResult=instance.optout(produitid);
			}
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		return lastResult;		
	}
	
	/**
	 * Starts a payment straight in native code: no dialog, no product validation and no UI-mode
	 * check.
	 */
	public static int initiatePaymentOld(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {				
			synchronized(sSyncObj)
			{
				lastResult=instance.initiate(produitid);
			}
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		return lastResult;		
	}	
	public static int startPayment(int produitid)
	{
		return initiatePayment(produitid);		
	}
	/**
	 * Allowed only in UI_MODE_FULLY_CONTROLLED; other modes get RESULT_FAILED without a warning.
	 * The dialog is created on the UI thread, so RESULT_SUCCESS only means it was scheduled.
	 */
	public static int initiatePayment(final int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		
		lastResult=RESULT_FAILED;

		if(produitid<0)
		{
			lastResult=RESULT_ERROR_BAD_INAPPPRODUCT;
			return lastResult;
		}
		
		if(instance.uimode!=UI_MODE_FULLY_CONTROLLED)
		{
			return lastResult;
		}
			
		instance.activity.runOnUiThread(new Runnable() {
			public void run() {		
				getInappProduct(produitid);	
				dialog = new PXInappPaymentDialog(instance.activity,produitid,-1,uicallback,null,instance.uimode,instance.uimode,instance.skinmode);
			}
		});		
		
		
		lastResult=RESULT_SUCCESS;		

		return lastResult;
	}	
	
	public static int clearPayment(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}		
		lastResult=RESULT_FAILED;
		try {				
			synchronized(sSyncObj)
			{
				// Product ids travel as short: ids above 32767 wrap, e.g. 32768 reaches native
				// code as -32768.
				lastResult=instance.clearitem((short)produitid);
			}
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		return lastResult;				
	}
	
	/**
	 * Runs TaskPayment2 at once and then every value milliseconds; each tick calls the native
	 * checkduration on the UI thread.
	 */
	private void startTimer(int value)
	{

		task2= new TaskPayment2();		
		timer2=new Timer();

		if(task2==null||timer2==null)
			return;
		timer2.schedule(task2,0, value);		
	}	
	/**
	 * Reads a whole asset in 2048-byte chunks into one byte array; any IOException, such as a
	 * missing asset, yields null.
	 */
	private byte[] prefPayment(String file)
	{		
		byte[] content = new byte[2048];
		byte[] fileContent=null;		

		AssetManager assetManager = activity.getAssets();
		InputStream is;

		int read = 0;		
		try {
		    is = assetManager.open(file);
		    ByteArrayOutputStream output = new ByteArrayOutputStream();
		    while ((read = is.read(content)) > -1) {
		    	output.write(content, 0, read );
		    }
		    output.flush();
		    is.close();
		    fileContent = output.toByteArray();

		} catch (IOException e) {
			return null;
		}
		
 		
		return fileContent;
	}
	/**
	 * AsyncTask must be started from the UI thread, so the upload task is launched there; on newer
	 * platforms plain execute runs tasks one at a time.
	 */
	private void Connect(final int produitid)
	{		
		activity.runOnUiThread(new Runnable() {public void run() {		
		new PXInappConnect().execute(produitid,null,null);
		}});
	}	
	/**
	 * Same connection call as Connect, but the free variant never follows up on the result.
	 */
	private void ConnectFree(final int produitid)
	{		
		activity.runOnUiThread(new Runnable() {public void run() {		
			new PXInappConnectFree().execute(produitid,null,null);
		}});
	}
	private void ParamAsync(final int produitid)
	{		
		activity.runOnUiThread(new Runnable() {public void run() {
			// From Honeycomb on, tasks go to the thread pool so several parameter requests can run
			// side by side, which is why paraminprogress can exceed 1.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{	
				new PXInappParam().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,produitid,null,null);
			}
			else
			{
				new PXInappParam().execute(produitid,null,null);
			}				
		}});
	}
	private void PostErrorParamAsync(final int ext)
	{		
		activity.runOnUiThread(new Runnable() {public void run() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{	
				new PXInappPostErrorParam().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ext,null,null);
			}
			else
			{
				new PXInappPostErrorParam().execute(ext,null,null);
			}				
		}});
	}
	
	/**
	 * Forwards the parameter update status to the app when a ParamCallback is set.
	 */
	private void ParamUpdated(int result)
	{
		if(paramcallback!=null)
			paramcallback.onParamUpdated(result);
	}	
	@Deprecated
	public static int checkPaymentCode(String code)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}	
		lastResult=RESULT_FAILED;
		try {	
					
			synchronized(sSyncObj)
			{					
				// The native checkcode result is returned and kept in lastResult.
				lastResult=instance.checkcode(code);
			}
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		
		return lastResult;				


	}	
	@Deprecated
	public static int getResult()
	{			
		return lastResult;
	}	
	/**
	 * Ignored while no instance exists, so lastResult keeps its uninitialized status.
	 */
	private static void setResult(int result)
	{			
		if(instance==null) return;
		lastResult = result;		
	}
	/**
	 * Returns the native SMS-code state under the lock; unlike its neighbours it logs no warning
	 * and does not catch UnsatisfiedLinkError.
	 */
	public static int getPaymentAskforSmsCode()
	{
		if(instance==null) {lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=0;
		
		synchronized(sSyncObj)
		{
			lastResult=instance.getsmspaymentcode();
		}			
		
		return lastResult;		
	}
	public static String getUrl(String urlid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}

		lastResult=RESULT_FAILED;
		
		String returl=null;
		try {				
			returl=instance.geturl(urlid);
			// A null URL means the id is unknown and sets RESULT_ERROR_UNKNOWN_PARAMETER_VALUE;
			// the null is still returned.
			if(returl==null)
				lastResult=RESULT_ERROR_UNKNOWN_PARAMETER_VALUE;				
			else
				lastResult=RESULT_SUCCESS;				
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}		
		
		return returl;			
	}		
	public static int getReference()
	{

		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {				
			lastResult=instance.getreference();
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		
		return lastResult;			
	}		
	/**
	 * Returns a new product filled by native setinappproduct after the flags are set to defaults,
	 * then adds the description and the button and message texts, with RESULT_SUCCESS at the end.
	 * An id the native check does not echo back gives null and RESULT_ERROR_BAD_INAPPPRODUCT.
	 */
	public static PXInappProduct getInappProduct(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}
	
		lastResult=RESULT_FAILED;	
		// The id is cast to short for the check, so 70000 reaches native code as 4464 and does not
		// match an echo of that value.
		if(checkInappProductId(produitid)!=produitid)
		{
			lastResult=RESULT_ERROR_BAD_INAPPPRODUCT;				
			return null;
		}
		
		PXInappProduct ip=new PXInappProduct();
		try {				
			// Defaults are written before the native call so fields it does not set keep known
			// values.
			ip.discountDisplay=false;
			ip.discountAmountOffered=0;
			ip.discountAmountOfferedRate=0;
			ip.discountRate=0;
			ip.discountUnitPrice=0;
			ip.discountUnitAmount=0;
			ip.discountString=null;	
			ip.isSubscription=false;
			ip.isFree=false;
			ip.isFreeSilent=false;			
			ip.isSilent=false;	
			ip.isTCButton=false;		
			ip.isForceUISdk=false;
			ip.isDoubleConfirm=false;
			ip.descriptionString=null;
			
			instance.setinappproduct(ip, produitid);
			// The integrated dialog never asks for a second confirmation, so the flag from native
			// code is cleared in that mode.
			if(instance.uimode==PXInapp.UI_MODE_INTEGRATED)
	    	{
				ip.isDoubleConfirm=false;
	    	}		
			ip.descriptionString = instance.getDescriptionProduct(produitid,ip.priceString,ip.amount);
			if(ip.descriptionString.startsWith("<html>"))
				ip.isDescriptionHtml=true;
			// Reading the silent flag overwrites lastResult, which is set to RESULT_SUCCESS again
			// below.
			ip.isOnPaymentSilent=getInappProductIsOnPaymentSilent(produitid)==1;
		
			// Free takes priority over subscription; both differ from standard only in the
			// confirm-button and progress/success texts.
			if(ip.isFree==true)
			{
				//free
				ip.btnConfirmPayment=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRMPAYMENTFREE);	
				ip.btnCancel=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_BACK);
				ip.btnTC=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_TC);	
				ip.btnConfirm=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRM);	

				ip.txtInProgress=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_INPROGRESSFREE);				
				ip.txtPaymentOk=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_PAYMENTOKFREE);	

				ip.txtConfirmDetails=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_CONFIRMDETAILS);
				// The confirm-details text is expected to hold one %s for the price string.
				ip.txtConfirmDetails=String.format(ip.txtConfirmDetails, ip.priceString);	

				
			}
			else if(ip.isSubscription==true)
			{
				//subscription
				ip.btnConfirmPayment=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRMPAYMENTSUB);	
				ip.btnCancel=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_BACK);
				ip.btnTC=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_TC);	
				ip.btnConfirm=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRM);	

				ip.txtInProgress=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_INPROGRESSSUB);				
				ip.txtPaymentOk=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_PAYMENTOKSUB);	

				ip.txtConfirmDetails=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_CONFIRMDETAILS);
				ip.txtConfirmDetails=String.format(ip.txtConfirmDetails, ip.priceString);	

				
			}
			else
			{
				//standard
				ip.btnConfirmPayment=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRMPAYMENT);	
				ip.btnCancel=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_BACK);
				ip.btnTC=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_TC);	
				ip.btnConfirm=PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRM);	

				ip.txtInProgress=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_INPROGRESS);				
				ip.txtPaymentOk=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_PAYMENTOK);	

				ip.txtConfirmDetails=PXInapp.getUIText(PXInapp.TXTID_UI_MSG_CONFIRMDETAILS);
				ip.txtConfirmDetails=String.format(ip.txtConfirmDetails, ip.priceString);	

				
			}

		
			
	    	lastResult=RESULT_SUCCESS;				

		}
   		catch(UnsatisfiedLinkError e)
   		{
   			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
   			System.err.println("Native code library failed to load.\n" + e);
   		}			
		
		return ip;		
	}	
	public static PXInappCustomization getInappCustomization(int customid)
	{
		// Customization ids are shifted by 100 before validation and lookup: customid 5 is checked
		// as 105 and its text is 10105.
		int ic=customid+100;
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}	
		lastResult=RESULT_FAILED;
		if(checkInappCustomId(ic)!=ic)
		{
			lastResult=RESULT_ERROR_BAD_INAPPCUSTOMIZATION;
			return null;
		}
		
		PXInappCustomization pxic=new PXInappCustomization();
		try {				
			instance.setinappcustom(pxic, ic);
			String str=instance.gettext(CFINGAME_TXT_ID_PRODUITS+ic);
			// p5String is replaced only when the text exists; otherwise it keeps what
			// setinappcustom put there.
			if(str!=null)
				pxic.p5String=str;
			lastResult=RESULT_SUCCESS;				
		}
		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}		
		
		return pxic;			
	}		
	/**
	 * Returns the running offer, or null with RESULT_NO_OFFER_AVAILABLE when the state is 0 or
	 * either time is 0.
	 */
	public static PXInappOffer getInappOffer()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}		
		lastResult=RESULT_FAILED;
		
		PXInappOffer pxio=new PXInappOffer();
		try {
			pxio.state=getInappPromoState();
			if(pxio.state==0)
			{
				lastResult=RESULT_NO_OFFER_AVAILABLE;
				return null;
			}
			long dtstart=getInappPromoStartTime();
			if(dtstart==0)
			{
				lastResult=RESULT_NO_OFFER_AVAILABLE;
				return null;
			}			
			// Native times are seconds and Date expects milliseconds, e.g. 1000 becomes 1000000
			// ms; the value arrives through the int lastResult, so only values within int range
			// come back unchanged.
			pxio.startDate=new Date(dtstart*1000);	
			long dtend=getInappPromoEndTime();
			if(dtend==0)
			{
				lastResult=RESULT_NO_OFFER_AVAILABLE;
				return null;
			}			
			
			pxio.endDate=new Date(dtend*1000);
		
			pxio.description=getInappPromoDescription();

			
	    	lastResult=RESULT_SUCCESS;				

		}
   		catch(UnsatisfiedLinkError e)
   		{
   			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
   			System.err.println("Native code library failed to load.\n" + e);
   		}			
		
		return pxio;	
	}		
	
	
	/**
	 * Validates by asking native code for the id and returning its answer; callers compare it with
	 * the id they passed.
	 */
	private static int checkInappProductId(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;			
    	return instance.checkproductid((short)produitid);				
	}	
	private static int checkInappCustomId(int customid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;			
    	return instance.checkcustomid((short)customid);			
	}	
    
    /**
     * Asks native code with fourpayout=false; CallBackTask asks with true when it reports a
     * finished payment to the callback.
     */
    public static int checkPayment(int produitid)
    {
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {	
					
			synchronized(sSyncObj)
			{					
	    		lastResult=instance.checkunlock((short)produitid,false);
			}
		}
   		catch(UnsatisfiedLinkError e)
   		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
   		}			
		
		return lastResult;		
    }
    
    
	/**
	 * A non-null callback starts the shared timer once and reuses it if the DRM or opt-in callback
	 * already started it. Null stops the timer only when all three callbacks are null and also
	 * drops every pending handler message.
	 */
	public static int setPaymentCallback(PaymentCallback _callback)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}		
	
		lastResult=RESULT_FAILED;
		
		paymentcallback = _callback; 		

		if(paymentcallback != null)
		{
			
			if(task==null)
			{
				// A new task is needed after a stop because a cancelled or already scheduled
				// TimerTask cannot be scheduled again; schedule would throw IllegalStateException.
				task= new CallBackTask();
			}
			
			if(timer==null) 
			{
				timer=new Timer();	
				if(timer!=null)
					timer.schedule(task,0, timeinterval);
			}	
			
			if(task==null||timer==null)
				return lastResult;			
		}
		else
		{
			if(paymentcallback==null && drmcallback==null && optincallback==null)
			{
				if(timer!=null)
					timer.cancel();		
				timer=null;		
				task=null;
				if(handler!=null)
					handler.removeCallbacksAndMessages(null);			

			}
		}
				
		lastResult=RESULT_SUCCESS;
		return lastResult;				
	}
	/**
	 * Refused in fully controlled mode. Dialogs read uicallback when they are built, so it must be
	 * set before the start method.
	 */
	public static int setUICallback(UICallback _callback)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}		
		
		lastResult=RESULT_FAILED;
		
		if(instance.uimode==UI_MODE_FULLY_CONTROLLED)
		{
			WarningModeUI();
			return lastResult; 
		}
		
		uicallback=_callback;		
		lastResult=RESULT_SUCCESS;
		return lastResult;			
	}	
	
	/**
	 * drmResult reports to this callback only when isdrmin is false; otherwise it handles the
	 * outcome itself. Clearing it stops the shared timer only if the payment and opt-in callbacks
	 * are gone too.
	 */
	public static int setDRMCallback(DRMCallback _callback)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		
		drmcallback = _callback; 		

		if(drmcallback != null)
		{
			
			if(task==null)
			{
				task= new CallBackTask();
			}
			
			if(timer==null) 
			{
				timer=new Timer();	
				if(timer!=null)
					timer.schedule(task,0, timeinterval);
			}		
			
			if(task==null||timer==null)
				return lastResult;					
		}
		else
		{
			if(paymentcallback==null && drmcallback==null && optincallback==null)
			{
				if(timer!=null)
					timer.cancel();		
				timer=null;		
				task=null;
				
			}
		}
				
		lastResult=RESULT_SUCCESS;
		return lastResult;			
	}	
	/**
	 * Only stores the callback; it is used by the wifi and double-connection prompts and by
	 * drmResult, and starts no timer.
	 */
	public static int setProductDialogCallback(ProductDialogCallback _callback)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}		
		lastResult=RESULT_FAILED;
		
		productdialogcallback = _callback; 		

			
		lastResult=RESULT_SUCCESS;
		return lastResult;		
	}	
	/**
	 * These pass-throughs call native code directly, so they throw before create.
	 */
	@Deprecated
    public static boolean isProduct2ConfSdk(int produitid)
    {
    	return instance.isproduct2confsdk(produitid);
    }
	@Deprecated	
    public static boolean isParam2ConfX()
    {
    	return instance.isparam2confx();
    }	
	@Deprecated	
    public static boolean isParamHideOk()
    {
    	return instance.isparamhideok();
    }
    
	/**
	 * Same timer handling as the other two timer-driven callbacks; the opt-in check runs on each
	 * tick while it is set.
	 */
	private static int setOptInCallback(OptInCallback _callback)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}		
	
		lastResult=RESULT_FAILED;
		
		optincallback = _callback; 		

		if(optincallback != null)
		{
			
			if(task==null)
			{
				task= new CallBackTask();
			}
			
			if(timer==null) 
			{
				timer=new Timer();	
				if(timer!=null)
					timer.schedule(task,0, timeinterval);
			}	

			if(task==null||timer==null)
				return lastResult;					
		}
		else
		{
			if(paymentcallback==null && drmcallback==null && optincallback==null)
			{
				if(timer!=null)
					timer.cancel();		
				timer=null;		
				task=null;
			
			}
		}
				
		lastResult=RESULT_SUCCESS;
		return lastResult;
			
	}    
	
		
	/**
	 * Starts the native DRM check under the lock; outcomes arrive through drmResult.
	 */
	public static void checkDRM()
	{
		if(instance==null) {Warning();return;}	
		
		try {	
					
				synchronized(sSyncObj)
				{					
					instance.checkdrm();	
				}
			} catch(UnsatisfiedLinkError e) {
				System.err.println("Native code library failed to load.\n" + e);
	  		}	
	}

	/**
	 * Compares the package of the first running task with this app's package; an empty task list
	 * makes get(0) throw.
	 */
	private boolean isAppForeground() 
	{
	    ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks( Integer.MAX_VALUE );
	    String packageName = tasks.get( 0 ).topActivity.getPackageName().toString();
	    if(packageName.equalsIgnoreCase(activity.getPackageName().toString()))
	    	return true;
	    return false;
	}	
	
	/**
	 * Receiver for the sent status of an outgoing SMS; fext is handed back to native code with the
	 * outcome.
	 */
	private class SmsMOSent extends BroadcastReceiver
	{
		public int fext;
		
		private SmsMOSent(int _fext)
		{
			fext=_fext;				
		}
		
		 public void onReceive(Context context, Intent intent)
		 {
			 activity.runOnUiThread(new Runnable() {
				 public void run() 
				 {			 
				    String returnstr = null;
				    int returnvalue=0;

				    // OK maps to 1, the no-service, null-PDU and radio-off errors to -1, and
				    // generic failure or any other code to 0 before onsmsmosent gets the value.
				    switch (getResultCode())
				    {
				        case Activity.RESULT_OK:
				        	returnstr = "PXINAPP:SENT (s)";
				        	returnvalue=1;
				            break;
				        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				        	returnstr = "PXINAPP:GENERIC FAILURE (s)";
				            break;
				        case SmsManager.RESULT_ERROR_NO_SERVICE:
				        	returnstr = "PXINAPP:NO SERVICE (s)";
				        	returnvalue=-1;
				            break;
				        case SmsManager.RESULT_ERROR_NULL_PDU:
				        	returnstr = "PXINAPP:NULL PDU (s)";
				        	returnvalue=-1;
				            break;
				        case SmsManager.RESULT_ERROR_RADIO_OFF:
				        	returnstr = "PXINAPP:RADIO OFF (s)";
				        	returnvalue=-1;
				            break;
				        default:
				            break;
				    }
				    if(_btest!=false)
				    	Toast.makeText(activity, returnstr, Toast.LENGTH_SHORT).show();
					    
					   
				    
				    try {
				 	   onsmsmosent(fext,returnvalue);
				     	} catch(UnsatisfiedLinkError e) {
			  			System.err.println("Native code library failed to load.\n" + e);
			     		}

				    
					 
		          }				
		         	 } 
			 	);	
		        
	    	
		        
		    }


	}	
	
	
	/**
	 * Opens the URL returned by getdrmurl in whatever app handles ACTION_VIEW.
	 */
	private void Webinfo()
	{
		if(instance==null) return;
		
		String urlwebinfo=getdrmurl("");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(urlwebinfo));
        instance.activity.startActivity(i);	

	}	
	/**
	 * Runs the callback task once on the calling thread, outside the schedule; it only posts onto
	 * the handler, so the callbacks still fire there.
	 */
	private void CallRunTask()
	{
	 if(paymentcallback!=null)	
	 if(task!=null)
	 {
		 task.run();
	 }
	}
    
 	private class PXInappPostErrorParam extends AsyncTask<Object, Object, Object> {
		public PXInappPostErrorParam() {
		}
		
        /**
         * Uploads the error parameters on a worker thread; both exceptions and a missing native
         * method are only printed.
         */
        @Override
		protected Object doInBackground(Object ... params) {
    		try {

    			httpposterrorparam();
    		} 
    		catch(Exception e) {
    			System.err.println("thread error" + e);
    		}
    		catch(UnsatisfiedLinkError e)
    		{
    			System.err.println("Native code library failed to load.\n" + e);
    		}		
            return (null);
        }
        
        @Override
        protected void onPostExecute(Object content) {
        }
    }	
     
    
 	/**
 	 * Counts itself in doInBackground and out in onPostExecute; with two tasks the count goes 1,
 	 * 2, 1, 0, and only the task reaching 0 calls PostErrorParamAsync(0).
 	 */
 	private class PXInappParam extends AsyncTask<Object, Object, Object> {
 		int produitid;
		public PXInappParam() {
		}
		
        @Override
		protected Object doInBackground(Object ... params) {
            produitid = (Integer)params[0];
    		try {
    			
    			paraminprogress++;
    			httpparam(produitid);
    		} 
    		catch(Exception e) {
    		}
    		catch(UnsatisfiedLinkError e)
    		{
    			System.err.println("Native code library failed to load.\n" + e);
    		}		
            return (null);
        }
        
        @Override
        protected void onPostExecute(Object content) 
        {        	
        	paraminprogress--;
        	
        	if(paraminprogress==0)
        	{
        		PostErrorParamAsync(0);
        	}      	
        }
    }	
 	/**
 	 * A positive httpconnect result counts as success; a 0 or negative result, an exception or a
 	 * missing native method leaves bsucced false and onPostExecute calls Error.
 	 */
 	private class PXInappConnect extends AsyncTask<Object, Object, Object> {
 		int produitid;
		boolean bsucced;
		public PXInappConnect() 
		{
			bsucced=false;
		}
		
        @Override
		protected Object doInBackground(Object ... params) {
            produitid = (Integer)params[0];
    		try {
    			if(httpconnect(produitid)>0)
    			bsucced=true;
    			else
    			bsucced=false;			
    		} 
    		catch(Exception e) {
    			bsucced=false;
    		}
    		catch(UnsatisfiedLinkError e)
    		{
    			System.err.println("Native code library failed to load.\n" + e);
    		}				
            return (null);
        }
        
        @Override
        protected void onPostExecute(Object content) {
        	
        	if(bsucced==true) Succed(); else Error();
           
 
        }
        
        protected void Succed()
        {
	    	if(_btest!=false)
	    	activity.runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	Toast.makeText(activity, "PXINAPP:BUY SUCCED (h)", Toast.LENGTH_SHORT).show();
	    	    }
	    	});

       	

        }
        
        /**
         * Runs on the UI thread from onPostExecute, so httperror is called there.
         */
        protected void Error()
        {				
        	try {
    			httperror(produitid);
    		} 
    		catch(UnsatisfiedLinkError e)
    		{
    			System.err.println("Native code library failed to load.\n" + e);
    		}		

        	if(_btest!=false)  	
        	activity.runOnUiThread(new Runnable() {
        	    public void run() {
        	    	Toast.makeText(activity, "PXINAPP:BUY ERROR (h)", Toast.LENGTH_SHORT).show();
        	    }
        	});
      
        }
        
    }	
 	/**
 	 * Performs the same connection call as PXInappConnect but does nothing with the outcome.
 	 */
 	private class PXInappConnectFree extends AsyncTask<Object, Object, Object> {
 		int produitid;
		boolean bsucced;
		public PXInappConnectFree() 
		{
			bsucced=false;
		}
		
        @Override
		protected Object doInBackground(Object ... params) 
        {
            produitid = (Integer)params[0];
    		try {
    			if(httpconnect(produitid)>0)
    			bsucced=true;
    			else
    			bsucced=false;			
    		} 
    		catch(Exception e) {
    			bsucced=false;
    		}
    		catch(UnsatisfiedLinkError e)
    		{
    			System.err.println("Native code library failed to load.\n" + e);
    		}				
            return (null);
        }
        
        @Override
        protected void onPostExecute(Object content) 
        {
        }
        
    }		
 	/**
 	 * When isdrmin is true the outcome is handled here: any failure result clears the native DRM
 	 * state and, if isdrminoff, reopens the product from getdrmac 50 ms later; OK calls
 	 * createdrmac. Otherwise the result goes to the DRM callback, if any.
 	 */
 	private void drmResult(final int result)
 	{
 		
 		if(isdrmin())
 		{
 	        switch (result) {
 	        case PXINGAME_DRM_RESULT_CANCEL:
 	        case PXINGAME_DRM_RESULT_NOK:
 	        case PXINGAME_DRM_RESULT_TIMEOUT:
 	        case PXINGAME_DRM_RESULT_UNKNOWN:
 	        	cleandrmac();

                if(isdrminoff())
                {
                	 final int ext=getdrmac();

                	 handler.postDelayed(new Runnable() {
                   			  @Override
                   			  public void run() {

                   				PXInappProduct ip=getInappProduct(ext);
                   	        	// Outside integrated mode, and for products not forcing the SDK
                   	        	// UI, the product is shown with error=true by native code for
                   	        	// Unity or by ProductDialogCallback.
                   	        	if(uimode!=UI_MODE_INTEGRATED && (ip==null ||  ip.isForceUISdk!=true))
                   	        	{
        	        				if(getMiddleware()==MIDDLEWARE_UNITY)
                				        setproductdialog(ext, true);	
                				    else
                				    {
                				    	// With no product dialog callback nobody can show the
                				    	// product, so the activity is finished.
                				    	if(productdialogcallback!=null)
                				    	{
                				    		productdialogcallback.onProductDialog(getInappProduct(ext),true);
                				    	}
                				    	else
                				    		activity.finish();
                				    }
                	        	   }
         	        			else
         	        			{
         	    					// Integrated mode, or a product forcing the SDK UI, goes to
         	    					// the integrated dialog instead.
         	    					startIntegratedUI(ext,null);
         	        			}
         	        						
                           }
                	 },50);                
                }
 	            break;

 	        case PXINGAME_DRM_RESULT_OK:
 	        	createdrmac();
 	        	break;
 	        	
 	        default:
 	            break;
 	        }
 		}
 		else
 		{
            if(drmcallback!=null)	
            	drmcallback.onDRM(result);
 		}
 	}
	/**
	 * No instance check: calling before create throws.
	 */
	public static boolean isDrmInOff()
	{
		return instance.isdrminoff();
	}		
    
    /**
     * Refreshes the dialog for a product result on the UI thread; -1 means no product.
     * runOnUiThread runs at once when already on the UI thread, so a dialog created by
     * startIntegratedUI or startHybridUI exists before update is called.
     */
    private static void updateDialogForMiddleWare(final int ext,final int res)
    {
		instance.activity.runOnUiThread(new Runnable() {
			public void run() {	 
				if(ext!=-1)
				{
	    			PXInappProduct ip=getInappProduct(ext);
	    			if(instance.uimode==PXInapp.UI_MODE_INTEGRATED || (ip!=null &&  ip.isForceUISdk==true))
		    	   	{	 	
			    		if(dialog==null)
				    	{
			    			startIntegratedUI(ext,null);
				    	}
			    		dialog.update(ext,res);     				 				
	
		    	   	}
	    			if(instance.uimode==PXInapp.UI_MODE_HYBRID)
		    	   	{	 	
			    		if(dialog==null)
				    	{
			    			startHybridUI(ext);
				    	}
			    		dialog.update(ext,res);     				 				
	
		    	   	}
				}
	 		}
		});	    	
    	
    	
    }
	
	/**
	 * Without an instance this returns -100, which matches no middleware id, so callers take the
	 * non-Unity branch.
	 */
	private static int getMiddleware()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		lastResult=RESULT_FAILED;
		try {
			lastResult=instance.getmiddleware();
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;
	}
	/**
	 * The product getters below share one pattern: the id is cast to short, the native value is
	 * returned and also stored in lastResult, so a native -114 looks the same as RESULT_FAILED.
	 */
	private static int getInappProductPrice(int produitid)
	{

		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;
		try {
			lastResult=instance.getpaymentprice((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}	
	private static String getInappProductPriceString(int produitid)
	{	
		String pricestr=null;
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}

		try {
			pricestr=instance.getpaymentpricestring((short)produitid);
			if(pricestr==null)
				lastResult=RESULT_ERROR_BAD_INAPPPRODUCT;				
			else
				lastResult=RESULT_SUCCESS;				
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return pricestr;		
	}
	/**
	 * lastResult receives the price truncated to an int, e.g. 1.99 becomes 1; without an instance
	 * the float -100.0 is returned.
	 */
	private static float getInappProductPriceFloat(int produitid)
	{
		float f=-1;
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;
		try {
			f=instance.getpaymentpricefloat((short)produitid);
			lastResult=(int)f;			
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return f;		
	}	
	private static int getInappProductCurrency(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getpaymentcurrency((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}		
		return lastResult;		
	}	
	private static int getInappProductAmount(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;
		try {
			lastResult=instance.getproduitamount((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}	
	private static int getInappProductPayment(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitpayment((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}	
	private static int getInappProductIsSubscription(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitissubscription((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}			
		return lastResult;		
	}	
	private static int getInappProductIsFree(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitisfree((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}
	
	private static int getInappProductIsFreeSilent(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitisfreesilent((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}	
	private static int getInappProductIsSilent(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitissilent((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}	
	private static int getInappProductIsTCButton(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitistcbutton((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}		
	private static int getInappProductIsForceUISdk(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitisforceuisdk((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}		
	private static int getInappProductIsDoubleConfirm(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		PXInappProduct ip=getInappProduct(produitid);
    	// Integrated mode and products forcing the SDK UI always report 0 without asking native
    	// code.
    	if(instance.uimode==PXInapp.UI_MODE_INTEGRATED || (ip!=null &&  ip.isForceUISdk==true))
    		return 0;		
		lastResult=RESULT_FAILED;
		try {
			lastResult=instance.getproduitisdoubleconfirm((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}	

	
	/**
	 * Builds the full product and its description just to test for the "<html>" prefix; an unknown
	 * product gives 0.
	 */
	private static int getInappProductIsDescriptionHtml(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
	 	
		PXInappProduct ip=getInappProduct(produitid);
		if(ip==null) return 0;

		String txtproduit=instance.getDescriptionProduct(produitid,ip.priceString,ip.amount);
		if(txtproduit==null) return 0;
		
		if(txtproduit.startsWith("<html>"))
			return 1;

		return 0;		
	}		
	private static int getInappProductIsOnPaymentSilent(int produitid)
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=instance.getproduitisonpaymentsilent((short)produitid);
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	 	
		return lastResult;		
	}
	


	private static int getInappPromoState()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}
		
		lastResult=RESULT_FAILED;		
		try {
			// On a missing native method lastResult stays RESULT_FAILED instead of
			// RESULT_ERROR_UNINITIALIZED_LIBRARY.
			lastResult=instance.getpromostate();
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		return lastResult;		
	}
	private static long getInappPromoStartTime()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			// The long time is narrowed to int to fit lastResult, then widened again on return.
			lastResult=(int)instance.getpromostarttime();
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		return lastResult;		
	}	
	private static long getInappPromoEndTime()
	{
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return lastResult;}

		lastResult=RESULT_FAILED;		
		try {
			lastResult=(int)instance.getpromoendtime();
			return lastResult;
		}
  		catch(UnsatisfiedLinkError e)
  		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
  		}	
		return lastResult;		
	}	
	private static String getInappPromoDescription()
	{
		String desc=null;
		if(instance==null) {Warning();lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY; return null;}

		lastResult=RESULT_FAILED;
		try {
			// Success is signalled only by a non-null string; lastResult is not set to
			// RESULT_SUCCESS here.
			desc=instance.getpromodescription();
			return desc;
		}
  		catch(UnsatisfiedLinkError e)
 		{
			lastResult=RESULT_ERROR_UNINITIALIZED_LIBRARY;
			System.err.println("Native code library failed to load.\n" + e);
 		}	
		return desc;		
	}	
    /**
     * Hands each SMS_RECEIVED broadcast to native code on the UI thread; a positive answer counts
     * as success. bsucced is shared by all broadcasts and only used for the test toast.
     */
    private class SmsMTReceiver extends BroadcastReceiver 
	{
    	boolean bsucced;
        public SmsMTReceiver()
        {
        		bsucced=false;
        }
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
    		
        		activity.runOnUiThread(new Runnable() {public void run() {
		        	try {
		        		if(onsmsmtreceiver(intent)>0)
		        			bsucced=true;
		        		else
		        			bsucced=false;
		        		
	        		} 
	        		catch(UnsatisfiedLinkError e) {
	        			System.err.println("Native code library failed to load.\n" + e);
	        		}	
		        	
		        	
		        	if(_btest!=false)  	
	        		Toast.makeText(activity, bsucced?"PXINAPP:BUY SUCCED (s)":"PXINAPP:BUY ERROR (s)", Toast.LENGTH_SHORT).show();	

        			
        		}}); 
        }
	     
	}
    /**
     * Waits for a network on behalf of the double-connection prompt: the constructor arms a
     * timeout of getdblcnxtimeout ms that closes the prompt and reports networkavailable(null),
     * and the first onAvailable reports the real network instead.
     */
    public class NetworkCallback extends ConnectivityManager.NetworkCallback 
    {
    	boolean availableSent=false;
    	    	
    	public NetworkCallback()
    	{
            handler.postDelayed(new Runnable() { 
      	           public void run() { 
      		        	if(dialog!=null)
	           				instance.activity.runOnUiThread(new Runnable() {public void run() {
	           					dialog.closeActivationDblCnx();
	           				}});
	           			networkavailable(null);
	           			availableSent=false;
      		      }
                   }, getdblcnxtimeout() );    		

    	}
    	
    	@Override
    	public void onAvailable (Network network)
    	{
    		super.onAvailable(network);

    		// Only the first availability is reported; availableSent is reset only by the timeout
    		// runnable.
    		if(availableSent)
    			return;
    		availableSent=true;
			// Cancels the pending timeout, but also every other message queued on the shared
			// handler, including CallBackTask posts and delayed prompts.
			handler.removeCallbacksAndMessages(null);					
			
        	if(dialog!=null)
   				instance.activity.runOnUiThread(new Runnable() {public void run() {
   					dialog.closeActivationDblCnx();
   				}});
			
			networkavailable(network);	
    	}
        /**
         * The remaining overrides only delegate to the base class.
         */
        @Override
        public void onLosing (Network network, int maxMsToLive)
        {
            super.onLosing(network, maxMsToLive);
        }
        @Override
        public void onLost (Network network)
        {
            super.onLost(network);
        }
        @Override
        public void onCapabilitiesChanged (Network network, NetworkCapabilities networkCapabilities)
        {
            super.onCapabilitiesChanged (network,  networkCapabilities);
        }
        @Override
        public void onLinkPropertiesChanged (Network network, LinkProperties linkProperties)
        {
            super.onLinkPropertiesChanged( network,   linkProperties);
        }        
    }
	/**
	 * Waits for mobile data after the wifi-off prompt: a connected mobile network cancels the
	 * pending timeout, closes the prompt and reports true, while the constructor's timeout reports
	 * false.
	 */
	private class ConnectivityChanged extends BroadcastReceiver  
	 {
	     @Override
	     public void onReceive( final Context context, final Intent intent ) 
	     {
	        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        final NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        
	        // Each broadcast that finds mobile data connected reports true again; only the first
	        // one can cancel the timeout.
	        if ( mMobile.isAvailable()==true && mMobile.isConnected() == true )
	        {
				handler.removeCallbacksAndMessages(null);		
	           	if(dialog!=null)
	           				instance.activity.runOnUiThread(new Runnable() {
	        					public void run() {
	           						dialog.closeDesactivationWifi();
	           					}
	           				});
	           	onconnectivitychanged(true);	           	
	         }
	     }
	     
		 private ConnectivityChanged() 
		 {
			 // give up waiting for the mobile network after the wifi timeout
			 handler.postDelayed(new Runnable() { 
				 public void run() { 
					 if(dialog!=null)
						 instance.activity.runOnUiThread(new Runnable() {public void run() {
							 dialog.closeDesactivationWifi();
						 }});
					 onconnectivitychanged(false);
				 }
			 }, getwifitimeout() );
		 }		 
	 }	
	/**
	 * Click listener for a dialog button: opens the web info page and then tells native code about
	 * the click.
	 */
	class clicka implements DialogInterface.OnClickListener
	   {
	      public void onClick(DialogInterface dialog, int which)
	      {	   			
	    		try {
	    			if(instance==null) return;
	    			instance.Webinfo();
	    			instance.click();			
	    		} 
	    		catch(UnsatisfiedLinkError e) {
	    			System.err.println("Native code library failed to load.\n" + e);
	    		}	    		

	      }
	   }	 	
	/**
	 * Runs on the Timer thread and only hops to the UI thread; instance.new is needed because
	 * RunTimer is an inner class tied to the instance.
	 */
	private static class TaskPayment2 extends TimerTask
	{
	    public void run() 
	    {
	    	try {
	    		if(instance==null) return;
	    		if(instance.activity==null) return;
				Runnable run=instance.new RunTimer();
				instance.activity.runOnUiThread(run);	    		
			} catch (UnsatisfiedLinkError e) {
				System.err.println("Native code library failed to load.\n" + e);
	  		}
	    }
	}	    
	class RunTimer implements Runnable {
	     public void run() 
	     {
         	checkduration();
	     }
	}	
	/**
	 * Runs on the Timer thread every second and moves all work onto the handler, so callbacks run
	 * on the thread that called create. ext and opt are fields reset before each read; -1 means
	 * nothing is pending.
	 */
	private static class CallBackTask extends TimerTask {

		int ext=-1;
		int opt=-1;
		int ret=0;
	    public void run() 
	    {
    		if(instance==null) 
	    	{ 
	    		Warning();
	    		return;
	    	}	    	
    		if(instance.activity==null) return;
    		if(handler==null) return;
    		handler.post(new Runnable() {
    			  @Override
    			  public void run() {	    		
    			      try {
	    		    	if(paymentcallback!=null)    			    	
	    		    	{
	    		    		ext=-1;
	    		    		if(instance!=null)
	    		    		ext = instance.geterrorqueuedcheck();    		
	    		    		// A queued error is delivered, with its product and error value, and
	    		    		// cleared before the regular product check in the same tick.
	    		    		if(ext!=-1)
	    		    		{
	    		    			PXInappProduct ip=getInappProduct(ext);
	    		    			int error = instance.geterrorqueuedvalue();
	    		    			instance.reseterrorqueued();    		    			
	    		    			paymentcallback.onPayment(ip,error);
	    		    		}
	    		    		
	    		    		ext=-1;
	    		    		if(instance!=null)
	    		    		ext = instance.getproduitcheck();    		
	    		    		if(ext!=-1)
	    		    		{  
	    		    			// 0xff is reserved for the DRM check
	    		    			if(instance.isdrmin()!=true || ext!=0xff)
	    		    			{
	    		    				// The product result is shown in a dialog in hybrid mode,
	    		    				// integrated mode or for a product forcing the SDK UI; fully
	    		    				// controlled mode gets no dialog update here.
	    		    				PXInappProduct ip=getInappProduct(ext);
	    		    				if(instance.uimode!=PXInapp.UI_MODE_INTEGRATED && (ip==null ||  ip.isForceUISdk!=true))
		    		    	    	{		    						
		    		    				if(instance.uimode==PXInapp.UI_MODE_HYBRID)
		    		    				{	    		    				
		    		    					if(dialog==null)
		    		    					{
							    				// The dialog is created through runOnUiThread, which
							    				// runs at once when the handler lives on the UI
							    				// thread, so dialog is set before update.
							    				startHybridUI(ext);
		    		    					}	    
				    		    			int result=instance.checkunlock((short)ext,false);
				    		    			dialog.update(ext,result);      					
		    		    				}
		    		    			}
		    		    			else
		    		    			{
		    		    				if(dialog==null)
		    		    				{
		    		    					// force is true outside integrated mode, since only a
		    		    					// forced product reaches this branch there.
		    		    					startIntegratedUI(ext,null,instance.uimode!=UI_MODE_INTEGRATED);
		    		    				}
		    		    				int result=instance.checkunlock((short)ext,false);
		    		    				dialog.update(ext,result);
		    		    			}
	    		    				// The dialog gets checkunlock with false, the payment callback
	    		    				// the result of a second call with true, made after the dialog
	    		    				// update.
	    		    				int result=instance.checkunlock((short)ext,true);
	    		    				paymentcallback.onPayment(ip,result);
	    		    			}
	    		    		}
	    		    		
	    		    	}    	
	    		    	
	    		    	if(optincallback!=null)
	    		    	{
	    		    		opt=-1;
	    		    		if(instance!=null)
	    		    		opt = instance.getoptincheck();    		
	    		    		if(opt!=-1)
	    		    		{
	    		    			// once=true here, unlike checkOptIn, when the pending opt-in id is
	    		    			// reported.
	    		    			int result=instance.checkoptin(opt,true);
	    		    			optincallback.onOptIn(opt,result);
	    		    		}
	                	}	  
    			    } catch (UnsatisfiedLinkError e) {
    			        System.err.println("Native code library failed to load.\n" + e);
    			    }
	  		  }
	    	});//end handler post
	    }
	}	
	
	/**
	 * Called from CallBackTask on the handler thread; ip is null when the id does not pass
	 * validation.
	 */
	public interface PaymentCallback
	{
		public void onPayment(PXInappProduct ip,int result);
	}	
	/**
	 * Passed to each PXInappPaymentDialog when it is built.
	 */
	public interface UICallback
	{
		public void onUI(PXInappProduct ip,int result);
	}	
	/**
	 * Called by drmResult only while isdrmin is false.
	 */
	public interface DRMCallback
	{
		public void onDRM(int result);
	} 
	private interface OptInCallback
	{
		public void onOptIn(int produitid,int state);
	}
	/**
	 * onProductDialog comes from drmResult with error=true; onTextDialog receives one of the two
	 * prompt text ids, and the answer goes back through textDialogResult.
	 */
	public interface ProductDialogCallback
	{
		public void onProductDialog(PXInappProduct ip,boolean error);
		public void onTextDialog(int  id);
	}	
	/**
	 * Receives whatever status ParamUpdated is given.
	 */
	public interface ParamCallback
	{
		public void onParamUpdated(int status);
	}		

	/**
	 * No sent or delivery PendingIntent is passed, so no status broadcast comes back for this
	 * message.
	 */
	public void sendMySms(String to, String message)
	{
		SmsManager.getDefault().sendTextMessage(to, null, message, null, null);
	}

    /**
     * Renders the given html into a bitmap.
     * 
     * @param pHtml
     *            the html to render
     * @param pBitmapWidth
     *            the width of the rendering surface in pixels
     * @param pBitmapHeight
     *            the height of the rendering surface in pixels, 0 to render on 3000 pixels and crop the result
     *            to the drawn content
     * @return the cropped bitmap when pBitmapHeight is 0 and something was drawn, otherwise null
     */
    public static Bitmap htmlToBitmap(final String pHtml, final int pBitmapWidth, final int pBitmapHeight)
    {
        // Without a fixed height the bitmap is 3000 pixels tall; at ARGB_8888 a width of 720
        // already needs 720 × 3000 × 4 = 8,640,000 bytes.
        final Bitmap bitmap = Bitmap.createBitmap(pBitmapWidth, pBitmapHeight > 0 ? pBitmapHeight : 3000, Bitmap.Config.ARGB_8888);

        // The caller blocks until the picture is drawn, so this must not run on the UI thread: the
        // renderer is posted there and await would wait forever.
        final CountDownLatch latch = new CountDownLatch(1);
        // Set by either a progress of 100 or the page-finished event, whichever comes first;
        // drawing waits for it.
        final AtomicBoolean ready = new AtomicBoolean(false);

        // Draws the web view into the bitmap once the page is loaded, then releases the latch
        class Renderer implements Runnable
        {
            private CountDownLatch rendererSignal;

            Renderer(final CountDownLatch pSignal)
            {
                this.rendererSignal = pSignal;
            }

            @Override
            public void run()
            {
                // create a web view for rendering
                WebView webView = new WebView(instance.activity);
                
                WebSettings settings = webView.getSettings();
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);

                webView.setBackgroundColor(Color.TRANSPARENT);

                // detect when the rendering finished
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress)
                    {
                        super.onProgressChanged(view, progress);
                        if (progress == 100)
                        {
                            ready.set(true);
                        }
                    }
                });
                // The listener removes itself after the first draw, so countDown runs once.
                webView.setPictureListener(new WebView.PictureListener() {
                    public void onNewPicture(WebView webView, Picture picture)
                    {
                        if (ready.get())
                        {
                            // draw the web view to the canvas
                            webView.draw(new Canvas(bitmap));
                            webView.setPictureListener(null);
                            rendererSignal.countDown();
                        }
                    }
                });
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        ready.set(true);
                    }
                });

                // update the width and layout of the web view and load the given html
                webView.layout(0, 0, pBitmapWidth, pBitmapHeight > 0 ? pBitmapHeight : 3000);
                webView.loadData(pHtml, "text/html; charset=utf-8", null);
            }
        }

        // An interrupted wait is swallowed and the method goes on with whatever the bitmap holds
        // at that moment.
        try
        {
            // all WebView methods must be called from the ui thread
            instance.activity.runOnUiThread(new Renderer(latch));

            // wait with return until the rendering finished
            latch.await();
        }
        catch (InterruptedException e)
        {
        }
        
        // only an auto-detected height gives a bitmap
        if(pBitmapHeight!=0)
        {
        	return null;
        }        

        // search the last line holding a non transparent pixel, beginning from bottom
        int ncut = 0;
        boolean breaking = false;
        // Scans from the bottom for the lowest row with a non-transparent pixel; row 0 is never
        // examined. The alpha channel is the top byte, so 0x80FFFFFF gives an opacity of 128.
        for (int y = bitmap.getHeight() - 1; y > 0; y--)
        {
            for (int x = 0; x < bitmap.getWidth(); x++)
            {
                int pixel = bitmap.getPixel(x, y);
                int opacity = (pixel >> 24) & 0xff;
                if (opacity > 0)
                {
                    // Content ending at row 412 gives a height of min(412 + 10, 3000) = 422,
                    // keeping a 10-pixel margin; a fully transparent bitmap returns null.
                    ncut = y;

                    breaking = true;
                    break;
                }
            }
            if (breaking)
            {
                break;
            }
        }

        // return with a cropped bitmap
        return ncut > 0 ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(ncut + 10, bitmap.getHeight())) : null;
    }
	

}
