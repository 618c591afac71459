/*
 * Connects an Adobe AIR native extension to the PXInapp class and to the pxinapp native library.
 * The AIR runtime asks this context for its function table, and each entry casts the context back
 * to this class and calls one of its public methods with arguments read from ActionScript. Most
 * methods forward straight to static PXInapp calls; the rest call native methods, whose library
 * the static block loads once, when the class loads. The only shared state is initlib: create
 * writes it, and getoptincheck, getproductcheck and checkunlock read it and refuse to reach native
 * code when it holds PXInapp.RESULT_FAILED, so create must run before those checks for the guard
 * to mean anything.
 */
package fr.jalrevan.pxinapp;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

// -----------------------------------------------------------------------------
/**
 *	@brief Classe related to the Context
 */
class PXInappAirCtx extends FREContext
{
	/**
	 * Each native method binds by JNI naming to a function in the pxinapp library; if that library
	 * failed to load, the first call to any of them throws UnsatisfiedLinkError.
	 */
	private native int acreate(Activity activity, String server, int protocol, boolean debug);
	private native int setairmiddleware();
	private native int agetpaymentprice(short productid);
	private native String agetpaymentpricestring(short productid);
	private native float agetpaymentpricefloat(short productid);
	private native int agetpaymentcurrency(short productid);
	private native int agetproduitamount(short productid);
	/**
	 * The short parameter means callers such as checkproductid and checkunlock narrow an int id,
	 * keeping only its low 16 bits: 70000 arrives as 4464 and 40000 as -25536.
	 */
	private native int acheckproductid(short productid);
	private native int agetproduitcheck();
	private native int acheckunlock(short productid, boolean fourpayout);
	private native void asetresults(int result);
	private native int acheckcustomid(int customid);
	private native int agetondialogcheck();
	private native int agetondialogerrorid();
	private native int aresetondialogvalue();
	private native void aupdatedialogformiddleware(int dialogid, int value);
	private native int acheckclick();
	/**
	 * The product id here is a full int, so checkoptina passes it without the narrowing the
	 * short-based natives apply.
	 */
	private native int acheckoptin(int productid, boolean once);
	private native int getoptinoutcheck();
	private native int getinapppromoisactive();
	private native long getinapppromostarttime();
	private native long getinapppromoendtime();
	private native String getinapppromodescription();
	/**
	 * Holds the value the last create call got from PXInapp.create. It is 0 until create runs,
	 * each later create overwrites it, and nothing else in this class resets it.
	 */
	private int initlib;
	// -----------------------------------------------------------------------------
	static
	{
		// Runs once, when the class is first loaded, before any context exists. A load failure is
		// only printed, so the class still loads and the error shows up later as
		// UnsatisfiedLinkError from a native call; that is an Error rather than an Exception, so
		// the catch (Exception) blocks in the function classes let it pass.
		try
		{
			System.loadLibrary("pxinapp");
		}
		catch (UnsatisfiedLinkError m)
		{
			System.err.println("Native code library failed to load.\n" + m);
		}
	}

	// -----------------------------------------------------------------------------
	public PXInappAirCtx()
	{
	}

	//--------------------------------------------------------------------------
	//
	// Native Callable Functions
	//
	//--------------------------------------------------------------------------
	public int create(String server, int protocol, boolean debug)
	{
		int ret;
		

		Log.d("PXInapp", "Create");

		// Runs on every create, before PXInapp.create. Its return value is discarded, so a failure
		// here does not change what create returns or what initlib holds.
		setairmiddleware();
		// keep the init result so later checks can detect a failed init (-114)
		ret = initlib = PXInapp.create(getActivity(), server, protocol, debug);
		// The PXInapp.create result goes back unchanged, so the ActionScript caller sees the same
		// code the three guards later compare against.
		return (ret);
	};

	// -----------------------------------------------------------------------------
	public int	setskinmode(int skinmode)
	{
		// Skin and UI modes pass straight through; this class does no range check on them.
		return (PXInapp.setSkinMode(skinmode));
	};

	// -----------------------------------------------------------------------------
	public int	setuimode(int uimode)
	{
		return (PXInapp.setUIMode(uimode));
	};

	// -----------------------------------------------------------------------------
	public void resume()
	{
		Log.d("PXInapp", "Resume");
		// Resume, pause, destroy and reset only forward to PXInapp and keep no state here, so
		// calling them before create still reaches PXInapp.
		PXInapp.resume();
	};

	// -----------------------------------------------------------------------------
	public void pause()
	{
		PXInapp.pause();
	};

	// -----------------------------------------------------------------------------
	public void destroy()
	{
		// destroy does not touch initlib, so after destroy the guards still see the last create
		// result.
		PXInapp.destroy();
	};

	// -----------------------------------------------------------------------------
	public int reset()
	{
		return (PXInapp.reset());
	};

    // -----------------------------------------------------------------------------
    public int getpromoisactive()
    {
        // The four promo getters read native state directly with no initlib guard, so they run
        // even when create failed.
        return (getinapppromoisactive());
    };

    // -----------------------------------------------------------------------------
    public long getpromostarttime()
    {
        return (getinapppromostarttime());
    };

    // -----------------------------------------------------------------------------
    public long getpromoendtime()
    {
        return (getinapppromoendtime());
    };

    // -----------------------------------------------------------------------------
    public String getpromodescription()
    {
        return (getinapppromodescription());
    };

    // -----------------------------------------------------------------------------
    public int	checkoptina(int productid, boolean once)
    {
        // Unlike checkproductid, there is no initlib guard and no narrowing of the id.
        return (acheckoptin(productid, once));
    };

    // -----------------------------------------------------------------------------
    public int	getoptincheck()
    {
        // Worked case: if create returned PXInapp.RESULT_FAILED, initlib equals it, and this
        // returns PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY without calling native code. Any
        // other value falls through to getoptinoutcheck. Whether the guard fires before create has
        // ever run depends on how that constant compares with the field's default 0.
        if (initlib == PXInapp.RESULT_FAILED)
            return (PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY);
        return (getoptinoutcheck());
    };

    // -----------------------------------------------------------------------------
	public int	optin(int productid)
	{
		return (PXInapp.initiateOptIn(productid));
	};

    // -----------------------------------------------------------------------------
	public int	optout(int productid)
	{
		return (PXInapp.initiateOptOut(productid));
	};

	// -----------------------------------------------------------------------------
	public int	checkpayment(int productid)
	{
		// checkpayment and initiatepayment pass the id as int, whereas clearpayment narrows it to
		// short.
		return (PXInapp.checkPayment(productid));
	};
	
	// -----------------------------------------------------------------------------
	public int checkpaymentcode(String code)
	{
		// code may be null, because the CheckPaymentCode function passes null when its first
		// argument is null, and this method forwards it unchanged.
		return (PXInapp.checkPaymentCode(code));
	};
	
	// -----------------------------------------------------------------------------
	public int getpaymentaskforsmscode()
	{
		return (PXInapp.getPaymentAskforSmsCode());
	};
	
	// -----------------------------------------------------------------------------
	public int	initiatepayment(int productid)
	{
		return (PXInapp.initiatePayment(productid));
	};

	// -----------------------------------------------------------------------------
	public int startintegratedui(int productid, String customproduct)
	{
		Log.d("PXInapp", "startIntegratedUI");
		// customproduct is forwarded as received, including null.
		return (PXInapp.startIntegratedUI(productid, customproduct));
	};

	// -----------------------------------------------------------------------------
	public int starthybridui(int productid)
	{
		return (PXInapp.startHybridUI(productid));
	};

	// -----------------------------------------------------------------------------
	public int startcodeui()
	{
		return (PXInapp.startCodeUI());
	};

	// -----------------------------------------------------------------------------
	public int starttcui()
	{
		return (PXInapp.startTCUI());
	};

	public int	setlanguage(String language)
	{
		return (PXInapp.setLanguage(language));
	};

	// -----------------------------------------------------------------------------
	public String getuitext(int txtid)
	{
		return (PXInapp.getUIText(txtid));
	};

	// -----------------------------------------------------------------------------
	public String getuipaymenterrortext(int errorcode)
	{
		return (PXInapp.getUIPaymentErrorText(errorcode));
	};
	
	// -----------------------------------------------------------------------------
	public int getondialogchecka()
	{
		// The dialog methods call native code directly, with no initlib guard.
		return (agetondialogcheck());
	};

	// -----------------------------------------------------------------------------
	public int getondialogerrorida()
	{
		return (agetondialogerrorid());
	};

	// -----------------------------------------------------------------------------
	public int resetondialogvaluea()
	{
		return (aresetondialogvalue());
	};

	// -----------------------------------------------------------------------------
	public void updatedialogformiddlewarea(int dialogid, int value)
	{
		aupdatedialogformiddleware(dialogid, value);
	};
	
	public int	clearpayment(int productid)
	{
		// The id is cast to short before PXInapp.clearPayment, so ids above 32767 wrap: 40000
		// arrives as -25536, which need not match the id checkpayment used.
		return (PXInapp.clearPayment((short) productid));
	};

	// -----------------------------------------------------------------------------
	public int getinappproductprice(int productid)
	{
		// Every product getter calls PXInapp.getInappProduct again and reads a single field, so
		// reading price and then currency looks the product up twice. If the lookup returns null,
		// the field read throws NullPointerException, which the calling function class catches,
		// and that call then yields null.
		return (PXInapp.getInappProduct(productid).price);
	};
	
	// -----------------------------------------------------------------------------
	public String getinappproductpricestring(int productid)
	{
		return (PXInapp.getInappProduct(productid).priceString);
	};
	
	// -----------------------------------------------------------------------------
	public float getinappproductpricefloat(int productid)
	{
		return (PXInapp.getInappProduct(productid).priceFloat);
	};
	
	// -----------------------------------------------------------------------------
	public int getinappproductamount(int productid)
	{
		return (PXInapp.getInappProduct(productid).amount);
	};
	
	// -----------------------------------------------------------------------------
	public int getinappproductcurrency(int productid)
	{
		return (PXInapp.getInappProduct(productid).currency);
	};
	
	// -----------------------------------------------------------------------------
	public String getinappproductdescriptionstring(int productid)
	{
		return (PXInapp.getInappProduct(productid).descriptionString);
	};
	
	/**
	 * The discount getters follow the same pattern of one fresh lookup per field.
	 */
	public boolean getinapppdiscountdisplay(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountDisplay);
	};
	
	public int getinapppdiscountrate(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountRate);
	};
	
	public int getinapppdiscountamountoffered(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountAmountOffered);
	};
	
	public int getinapppdiscountamountofferedrate(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountAmountOfferedRate);
	};
	
	public int getinapppdiscountunitamount(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountUnitAmount);
	};
	
	public int getinapppdiscountunitprice(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountUnitPrice);
	};
	
	public String getinapppdiscountstring(int productid)
	{
		return (PXInapp.getInappProduct(productid).discountString);
	};
	
	
	// -----------------------------------------------------------------------------
	public int getp1(int customid)
	{
		// The customization getters repeat the pattern with PXInapp.getInappCustomization, keyed
		// by customid.
		return (PXInapp.getInappCustomization(customid).p1);
	};

	// -----------------------------------------------------------------------------
	public int getp2(int customid)
	{
		return (PXInapp.getInappCustomization(customid).p2);
	};

	// -----------------------------------------------------------------------------
	public short getp3(int customid)
	{
		// p3 and p4 come back as short; the GetP3 function widens the value to int when it builds
		// its FREObject.
		return (PXInapp.getInappCustomization(customid).p3);
	};

	// -----------------------------------------------------------------------------
	public short getp4(int customid)
	{
		return (PXInapp.getInappCustomization(customid).p4);
	};

	// -----------------------------------------------------------------------------
	public String getp5String(int customid)
	{
		return (PXInapp.getInappCustomization(customid).p5String);
	};

	// -----------------------------------------------------------------------------
	public void	setresult(int result)
	{
		// The native asetresults hands the value to PXInapp.setResult, which getresult() reads.
		asetresults(result);
	};

	// -----------------------------------------------------------------------------
	public int getresult()
	{
		// The read goes through PXInapp, while setresult writes through the native asetresults.
		return (PXInapp.getResult());
	};

	// -----------------------------------------------------------------------------
	public void	checkdrm()
	{
		// Nothing is returned here, and the CheckDRM function always hands back null.
		PXInapp.checkDRM();
	};

	// -----------------------------------------------------------------------------
	public int checkclick()
	{
		return (acheckclick());
	};

	// -----------------------------------------------------------------------------
	public int	getreference()
	{
	return (PXInapp.getReference());
	};

	// -----------------------------------------------------------------------------
	public String geturl(String urlid)
	{
		return (PXInapp.getUrl(urlid));
	};

	// -----------------------------------------------------------------------------
	public int	checkproductid(int productid)
	{
		// Worked case: productid 70000 is cast to short and reaches acheckproductid as 4464.
		return (acheckproductid((short) productid));
	};
	
	// -----------------------------------------------------------------------------
	public int	checkcustomid(int customid)
	{
		return (acheckcustomid(customid));
	};
	
	// -----------------------------------------------------------------------------
	public int	getproductcheck()
	{
		if (initlib == PXInapp.RESULT_FAILED)
			return (PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY);
		return (agetproduitcheck());
	};

	// -----------------------------------------------------------------------------
	public int	checkunlock(int productid, boolean fourpayout)
	{
		// The guard runs first. The id is then narrowed to short as in checkproductid, and
		// fourpayout is forwarded unchanged.
		if (initlib == PXInapp.RESULT_FAILED)
			return (PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY);
		return (acheckunlock((short) productid, fourpayout));
	};

	// -----------------------------------------------------------------------------
	public Map<String, FREFunction> getFunctions()
	{
		// The AIR runtime calls this to get the table that ActionScript names are looked up in.
		// Each call builds a new map with new function objects. Keys must match the names the
		// ActionScript side uses, and putting a key a second time would replace the earlier entry.
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();

		map.put("setskinmode", new PXInappAirFunc_SetSkinMode());
		map.put("setuimode", new PXInappAirFunc_SetUIMode());
		map.put("create", new PXInappAirFunc_Create());
		map.put("resume", new PXInappAirFunc_Resume());
		map.put("pause", new PXInappAirFunc_Pause());
		map.put("destroy", new PXInappAirFunc_Destroy());
		map.put("reset", new PXInappAirFunc_Reset());
		map.put("startintegratedui", new PXInappAirFunc_StartIntegratedUI());
		map.put("starthybridui", new PXInappAirFunc_StartHybridUI());
		map.put("startcodeui", new PXInappAirFunc_StartCodeUI());
		map.put("starttcui", new PXInappAirFunc_StartTCUI());
		map.put("setlanguage", new PXInappAirFunc_SetLanguage());
		map.put("getuitext", new PXInappAirFunc_GetUIText());
		map.put("getuipaymenterrortext", new PXInappAirFunc_GetUIPaymentErrorText());

		// Each of these product keys reaches a getter that looks the product up afresh.
		map.put("getinappproductprice", new PXInappAirFunc_InappProductPrice());
		map.put("getinappproductpricefloat", new PXInappAirFunc_InappProductPriceFloat());
		map.put("getinappproductpricestring", new PXInappAirFunc_InappProductPriceString());
		map.put("getinappproductamount", new PXInappAirFunc_InappProductAmount());
		map.put("getinappproductcurrency", new PXInappAirFunc_InappProductCurrency());
		map.put("getinappproductdescriptionstring", new PXInappAirFunc_InappProductGetDescriptionString());

		// These keys read getinappdiscount while the context methods they reach are spelled
		// getinapppdiscount; ActionScript must use the key spelling.
		map.put("getinappdiscountdisplay", new PXInappAirFunc_InappProductDiscountDisplay());
		map.put("getinappdiscountrate", new PXInappAirFunc_InappProductDiscountRate());
		map.put("getinappdiscountamountoffered", new PXInappAirFunc_InappProductDiscountAmountOffered());
		map.put("getinappdiscountamountofferedrate", new PXInappAirFunc_InappProductDiscountAmountOfferedRate());
		map.put("getinappdiscountunitamount", new PXInappAirFunc_InappProductDiscountUnitAmount());
		map.put("getinappdiscountunitprice", new PXInappAirFunc_InappProductDiscountUnitPrice());
		map.put("getinappdiscountstring", new PXInappAirFunc_InappProductDiscountString());

		// The key getp5string is all lower case, although the context method is getp5String;
		// lookup uses the key.
		map.put("getp1", new PXInappAirFunc_GetP1());
		map.put("getp2", new PXInappAirFunc_GetP2());
		map.put("getp3", new PXInappAirFunc_GetP3());
		map.put("getp4", new PXInappAirFunc_GetP4());
		map.put("getp5string", new PXInappAirFunc_GetP5String());
		map.put("checkpaymentcode", new PXInappAirFunc_CheckPaymentCode());
		map.put("getpaymentaskforsmscode", new PXInappAirFunc_GetPaymentAskforSmsCode());
		map.put("setresult", new PXInappAirFunc_SetResult());
		map.put("getresult", new PXInappAirFunc_GetResult());

		// initiatepayment, checkpayment and clearpayment forward the id to PXInapp with different
		// widths, as noted on those methods.
		map.put("geturl", new PXInappAirFunc_GetUrl());
		map.put("getreference", new PXInappAirFunc_GetReference());
		map.put("initiatepayment", new PXInappAirFunc_InitiatePayment());
		map.put("checkpayment", new PXInappAirFunc_CheckPayment());
		map.put("clearpayment", new PXInappAirFunc_ClearPayment());
		map.put("checkproductid", new PXInappAirFunc_CheckProductId());
		map.put("checkcustomid", new PXInappAirFunc_CheckCustomId());
		map.put("getproductcheck", new PXInappAirFunc_GetProductCheck());
		map.put("checkunlock", new PXInappAirFunc_CheckUnlock());


		map.put("resetondialogvalue", new PXInappAirFunc_ResetDialogValue());
		map.put("getondialogcheck", new PXInappAirFunc_GetOnDialogCheck());
		map.put("getondialogerrorid", new PXInappAirFunc_GetOnDialogErrorID());
		map.put("getondialogvalue", new PXInappAirFunc_ResetDialogValue());
		map.put("updatedialogformiddleware", new PXInappAirFunc_UpdateDialogForMiddleware());

		// checkdrm returns nothing to ActionScript, while checkclick returns the native int
		// result.
		map.put("checkdrm", new PXInappAirFunc_CheckDRM());
		map.put("checkclick", new PXInappAirFunc_CheckClick());

        // checkoptin and getoptincheck go to native code; optin and optout go through PXInapp.
        map.put("checkoptin", new PXInappAirFunc_CheckOptin());
        map.put("optin", new PXInappAirFunc_OptIn());
        map.put("optout", new PXInappAirFunc_OptOut());
        map.put("getoptincheck", new PXInappAirFunc_GetOptinCheck());

        // The promo keys reach native getters. The start and end times are longs, and the
        // description is a string.
        map.put("getpromoisactive", new PXInappAirFunc_GetPromoIsActive());
        map.put("getpromostarttime", new PXInappAirFunc_GetPromoStartTime());
        map.put("getpromoendtime", new PXInappAirFunc_GetPromoEndTime());
        map.put("getpromodescription", new PXInappAirFunc_GetPromoDescription());

		// The map is handed to the runtime, and this class keeps no reference to it.
		return (map);
	}

	// -----------------------------------------------------------------------------
	@Override
	public void dispose()
	{
	}
	;
};
