/*
 * Tests the AIR extension end to end. startRuntime builds PXInappAirExt through a public lookup,
 * initializes it, makes a context bound to the Activity and keeps its function map; each test then
 * calls functions by name through call. Results are read with getAsInt, getAsString, getAsDouble
 * or getAsBool. A null FREObject is what a function gives back when its arguments are missing,
 * mistyped or name an unknown product.
 */
package fr.jalrevan.pxinapp;

import static org.junit.Assert.*;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The AIR extension, created and called as the AIR runtime does. */
public class PXInappAirTest extends EngineTestBase
{
	/**
	 * Context and function map from startRuntime, shared by every call in a test.
	 */
	private FREContext context;
	private Map<String, FREFunction> functions;

	/**
	 * A public lookup fails when the class or its constructor is not public, and the test then
	 * fails in setup.
	 */
	@Before
	public void startRuntime() throws Throwable
	{
		// The runtime loads the extension from its own package: only a public class and constructor
		FREExtension extension = (FREExtension) MethodHandles.publicLookup()
				.findConstructor(Class.forName("fr.jalrevan.pxinapp.PXInappAirExt"), MethodType.methodType(void.class))
				.invoke();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		functions = context.getFunctions();
	}

	/**
	 * Integer, Boolean and String arguments are wrapped and null stays a null element; any other
	 * type fails the String cast with a ClassCastException.
	 */
	private FREObject call(String name, Object... args)
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
					: args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i])
					: args[i] == null ? null : FREObject.newObject((String) args[i]);
		return functions.get(name).call(context, objects);
	}

	/**
	 * getAsInt on a null result throws, so tests that expect null use call directly.
	 */
	private int callInt(String name, Object... args)
	{
		return call(name, args).getAsInt();
	}

	private String callString(String name, Object... args)
	{
		return call(name, args).getAsString();
	}

	private void airCreate(int mode)
	{
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("create", "key", mode, true));
	}

	@Test
	public void lifecycle()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("setskinmode", 3));
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("setuimode", PXInapp.UI_MODE_HYBRID));
		// After the switch to hybrid mode the integrated UI is refused; resume, pause and destroy
		// give back null rather than a result code.
		assertEquals(PXInapp.RESULT_FAILED, callInt("startintegratedui", 1, null));
		assertNull(call("resume"));
		assertNull(call("pause"));
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("reset"));
		assertNull(call("destroy"));
		// After destroy, a guarded call answers with the uninitialized code.
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, callInt("checkpayment", 1));
	}

	@Test
	public void failedCreateGuardsTheChecks()
	{
		// The empty key makes create fail, and the check functions then answer with the
		// uninitialized code instead of null.
		assertEquals(PXInapp.RESULT_FAILED, callInt("create", "", PXInapp.UI_MODE_INTEGRATED, true));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, callInt("getproductcheck"));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, callInt("checkunlock", 1, false));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, callInt("getoptincheck"));
	}

	@Test
	public void productAndCustomizationGetters()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		// Product 1 reports its price as the int 99, as the double 0.99 and as the text "0,99 €".
		assertEquals(99, callInt("getinappproductprice", 1));
		assertEquals(0.99, call("getinappproductpricefloat", 1).getAsDouble(), 1e-6);
		assertEquals("0,99 €", callString("getinappproductpricestring", 1));
		assertEquals(10, callInt("getinappproductamount", 1));
		assertEquals(978, callInt("getinappproductcurrency", 1));
		assertEquals("10 pièces pour 0,99 €", callString("getinappproductdescriptionstring", 1));
		assertTrue(call("getinappdiscountdisplay", 1).getAsBool());
		assertEquals(20, callInt("getinappdiscountrate", 1));
		assertEquals("-20 %", callString("getinappdiscountstring", 1));
		assertEquals(0, callInt("getinappdiscountamountoffered", 1));
		assertEquals(0, callInt("getinappdiscountamountofferedrate", 1));
		assertEquals(0, callInt("getinappdiscountunitamount", 1));
		assertEquals(0, callInt("getinappdiscountunitprice", 1));
		assertEquals(7, callInt("getp1", 1));
		assertEquals(8, callInt("getp2", 1));
		assertEquals(9, callInt("getp3", 1));
		assertEquals(10, callInt("getp4", 1));
		assertEquals("Thème rouge", callString("getp5string", 1));
		// A known product id is returned as it is, while an unknown one gives the error code;
		// checkcustomid gives 101 for 101 but an error for 1.
		assertEquals(1, callInt("checkproductid", 1));
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPPRODUCT, callInt("checkproductid", 99));
		assertEquals(101, callInt("checkcustomid", 101));
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPCUSTOMIZATION, callInt("checkcustomid", 1));
	}

	@Test
	public void missingOrMistypedArgumentsGiveNull()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		// Each line checks a different path to null: unknown product 99, unknown customization 5,
		// no argument, a String where an int is read, too few arguments, an int where a boolean is
		// read, and a String UI mode.
		assertNull(call("getinappproductprice", 99));
		assertNull(call("getp1", 5));
		assertNull(call("getinappproductprice"));
		assertNull(call("getinappproductprice", "1"));
		assertNull(call("checkunlock", 1));
		assertNull(call("checkoptin", 1, 2));
		assertNull(call("create", "key", "2", true));
	}

	@Test
	public void textsUrlAndReference()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("setlanguage", "en"));
		assertEquals("Buy", callString("getuitext", PXInapp.TXTID_UI_BTN_CONFIRMPAYMENT));
		// The payment error text stays French after the switch to English.
		assertEquals("Envoi impossible", callString("getuipaymenterrortext", PXInapp.PAYMENT_ERROR));
		// A null language is refused; a null URL key gives an FREObject that holds a null string,
		// not a null object.
		assertEquals(PXInapp.RESULT_ERROR_UNKNOWN_PARAMETER_VALUE, callInt("setlanguage", (Object) null));
		assertEquals("http://localhost/cgv", callString("geturl", "TC"));
		assertNull(callString("geturl", (Object) null));
		assertEquals(4242, callInt("getreference"));
	}

	@Test
	public void userInterfaces()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		// Each successful start opens a new dialog, and page() reads the latest one; the hybrid UI
		// and initiatepayment are refused in integrated mode.
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("startintegratedui", 1, null));
		assertTrue(texts(page()).contains("Acheter"));
		assertEquals(PXInapp.RESULT_FAILED, callInt("starthybridui", 1));
		assertEquals(PXInapp.RESULT_FAILED, callInt("initiatepayment", 1));
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("startcodeui"));
		assertEquals("Saisissez le code reçu par SMS", texts(page()).get(0));
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("starttcui"));
		assertTrue(texts(page()).contains("OK"));
	}

	@Test
	public void paymentEndsUnpaid()
	{
		airCreate(PXInapp.UI_MODE_FULLY_CONTROLLED);
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("initiatepayment", 1));
		// getproductcheck hands out the queued product id once, then -1 when nothing is waiting.
		assertEquals(1, callInt("getproductcheck"));
		assertEquals(-1, callInt("getproductcheck"));
		// checkunlock and checkpayment both see the unpaid result until clearpayment sets the
		// status back to not created.
		assertEquals(PXInapp.PAYMENT_ERROR, callInt("checkunlock", 1, false));
		assertEquals(PXInapp.PAYMENT_ERROR, callInt("checkpayment", 1));
		assertEquals(PXInapp.RESULT_SUCCESS, callInt("clearpayment", 1));
		assertEquals(PXInapp.PAYMENT_NOT_CREATED, callInt("checkpayment", 1));
		assertEquals(PXInapp.RESULT_ERROR_WRONG_CODE, callInt("checkpaymentcode", "123456"));
		assertEquals(1, callInt("getpaymentaskforsmscode"));
		// setresult gives back null; getresult then reads 5.
		assertNull(call("setresult", 5));
		assertEquals(5, callInt("getresult"));
	}

	@Test
	public void dialogResultsForTheMiddleware()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		// -1 means no dialog result is waiting; Retour queues one that check, error id and value
		// read, after which check gives -1 again.
		assertEquals(-1, callInt("getondialogcheck"));
		callInt("startintegratedui", 1, null);
		touch(page(), "Retour");
		assertEquals(1, callInt("getondialogcheck"));
		assertEquals(PXInapp.UI_PAYMENT_CANCELLED, callInt("getondialogerrorid"));
		assertEquals(1, callInt("getondialogvalue"));
		assertEquals(-1, callInt("getondialogcheck"));
		assertEquals(1, callInt("resetondialogvalue"));

		// Arguments are 3 and PAYMENT_ERROR; idle() lets work queued on the main looper run before
		// the page is read.
		assertNull(call("updatedialogformiddleware", 3, PXInapp.PAYMENT_ERROR));
		idle();
		assertEquals("[Envoi impossible, Réessayer, Retour]", texts(page()).toString());
	}

	@Test
	public void optInIsQueuedAndRefused()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		// optin and optout each queue a product id that getoptincheck hands out once, for example
		// 1 and then -1; an unknown product is refused.
		assertEquals(PXInapp.RESULT_NO, callInt("checkoptin", 1, false));
		assertEquals(1, callInt("optin", 1));
		assertEquals(1, callInt("getoptincheck"));
		assertEquals(-1, callInt("getoptincheck"));
		assertEquals(1, callInt("optout", 4));
		assertEquals(4, callInt("getoptincheck"));
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPPRODUCT, callInt("optin", 99));
	}

	@Test
	public void promo()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		assertEquals(PXInapp.RESULT_OFFER_IN_PROGRESS, callInt("getpromoisactive"));
		// The times come back as doubles, compared with zero tolerance; PXInappApiTest expects the
		// same values times 1000 as Date milliseconds, so these are seconds.
		assertEquals(1767225600.0, call("getpromostarttime").getAsDouble(), 0);
		assertEquals(1798761600.0, call("getpromoendtime").getAsDouble(), 0);
		assertEquals("Soldes d'hiver", callString("getpromodescription"));
	}

	@Test
	public void drmCheckAndClick()
	{
		airCreate(PXInapp.UI_MODE_INTEGRATED);
		// The DRM callback is set on PXInapp directly; the event is checked without idling the
		// looper, so checkdrm is expected to call it before returning.
		PXInapp.setDRMCallback(result -> events.add("drm " + result));
		assertNull(call("checkdrm"));
		assertEquals("[drm " + PXInapp.PXINGAME_DRM_RESULT_NOK + "]", events.toString());
		assertEquals(0, callInt("checkclick"));
	}
}
