/*
 * PXInapp example: plays the part of the two hosts that load the SDK, an Android app and the
 * Adobe AIR runtime (here the stand-in of stubs/com/adobe/fre), under Robolectric, with the engine
 * stand-in answering from example/pxinapp.settings. Run it with: mvn -B test -Pexample
 */
package fr.jalrevan.pxinapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fr.jalrevan.pxinapp.PXInapp;
import fr.jalrevan.pxinapp.PXInappProduct;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Robolectric runner supplies a simulated Android framework, so the Activity, its dialogs and
 * the main looper all run inside a plain JUnit test.
 */
@RunWith(RobolectricTestRunner.class)
public class PXInappExample
{
	/**
	 * Set by the payment callback registered in androidApp; the polling loop there stops as soon
	 * as it turns true.
	 */
	private boolean paid;

	/**
	 * The Android part runs first and ends with destroy, so the AIR part's create starts again
	 * from an uninitialized library.
	 */
	@Test
	public void run() throws Exception
	{
		// setup() drives the Activity through create, start and resume, so it can host the
		// purchase dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		androidApp(activity);
		airRuntime(activity);
	}

	/** The Android app: create, callbacks, one product, and the integrated purchase dialog. */
	private void androidApp(Activity activity) throws InterruptedException
	{
		// The last argument is the boolean flag that the tests pass as true; the printed value is
		// the result code of create.
		System.out.println("create: " + PXInapp.create(activity, "example-key", PXInapp.UI_MODE_INTEGRATED, true));
		PXInapp.setPaymentCallback((ip, result) -> {
			System.out.println("onPayment: product " + ip.id + ", result " + result);
			paid = true;
		});
		PXInapp.setUICallback((ip, result) -> System.out.println("onUI: product " + ip.id + ", result " + result));

		// Read after create; its btnConfirmPayment text is used further down to find the buy
		// button in the dialog.
		PXInappProduct product = PXInapp.getInappProduct(1);
		System.out.println("product 1: " + product.priceString + ", \"" + product.descriptionString + "\"");

		// The integrated UI opens a dialog; the latest dialog's content view is the root that show
		// and find walk.
		PXInapp.startIntegratedUI(1, null);
		View page = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		System.out.println("dialog: " + show(page));

		// the user's finger lifts from the buy button; the main looper runs until the result comes
		Button buy = (Button) find(page, product.btnConfirmPayment);
		// find gives null when no Button carries that exact text, so a changed button label in the
		// settings ends here in a NullPointerException.
		buy.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// Bounded at 100 rounds of 50 ms, about five seconds; each round idles the main looper so
		// that work queued there, including the callback, can run.
		for (int i = 0; i < 100 && !paid; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Printed again so the page that replaced the buy page after the result shows up in the
		// output.
		System.out.println("dialog: " + show(page));
		PXInapp.destroy();
	}

	/** The AIR runtime: the extension by its class name, a context with the Activity, functions by name. */
	private void airRuntime(Activity activity) throws Exception
	{
		// The extension is loaded by class name and built through its no-argument constructor, the
		// way the AIR runtime does.
		Constructor<?> constructor = Class.forName("fr.jalrevan.pxinapp.PXInappAirExt").getDeclaredConstructor();
		FREExtension extension = (FREExtension) constructor.newInstance();
		// initialize comes before createContext, and the Activity is attached before any function
		// is called.
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(activity);
		Map<String, FREFunction> functions = context.getFunctions();

		// Reused as the product id argument in several calls below.
		FREObject one = FREObject.newObject(1);
		// The AIR create takes the key, the UI mode and the boolean flag, in the same order as the
		// Android create.
		System.out.println("AIR create: " + functions.get("create").call(context, new FREObject[] {
				FREObject.newObject("example-key"), FREObject.newObject(PXInapp.UI_MODE_FULLY_CONTROLLED),
				FREObject.newObject(true) }).getAsInt());
		System.out.println("AIR getinappproductpricestring: "
				+ functions.get("getinappproductpricestring").call(context, new FREObject[] { one }).getAsString());
		System.out.println("AIR getuitext: "
				+ functions.get("getuitext").call(context, new FREObject[] { FREObject.newObject(40) }).getAsString());
		System.out.println("AIR initiatepayment: "
				+ functions.get("initiatepayment").call(context, new FREObject[] { one }).getAsInt());
		System.out.println("AIR getproductcheck: " + functions.get("getproductcheck").call(context, new FREObject[0]).getAsInt());
		System.out.println("AIR checkunlock: " + functions.get("checkunlock").call(context, new FREObject[] {
				one, FREObject.newObject(false) }).getAsInt() + " (" + PXInapp.PAYMENT_ERROR + ": unpaid)");
		// Teardown runs in the reverse order of setup: the library, then the context, then the
		// extension.
		functions.get("destroy").call(context, new FREObject[0]);
		context.dispose();
		extension.dispose();
	}

	/**
	 * Walks the tree depth first and appends each TextView's text in brackets; Buttons and
	 * EditTexts are TextViews, so their labels appear too, and a tree without text gives "".
	 */
	private static String show(View view)
	{
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView)
			texts.append('[').append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(show(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}

	/**
	 * Depth-first search for the first Button whose text equals the given one exactly; returns
	 * null when none matches.
	 */
	private static View find(View view, String text)
	{
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
