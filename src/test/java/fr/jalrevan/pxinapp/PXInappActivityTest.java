/*
 * Tests PXInappPaymentActivity started with an intent extra, PXInappPayPalActivity, and the Unity
 * entries createUnity and PXInappUnity.loadWebView, which are reached through reflection with
 * setAccessible. The payment activity tests create the library first, and the texts, prices and
 * URLs they check come from the EngineTestBase settings.
 */
package fr.jalrevan.pxinapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The two activities, and the entries a Unity game calls through JNI. */
public class PXInappActivityTest extends EngineTestBase
{
	/**
	 * The extra's key, EXTRA_PRODUCT or EXTRA_CODE, decides which first page the activity shows.
	 */
	private PXInappPaymentActivity paymentActivity(String extra, int value)
	{
		Intent intent = new Intent(activity, PXInappPaymentActivity.class).putExtra(extra, value);
		return Robolectric.buildActivity(PXInappPaymentActivity.class, intent).setup().get();
	}

	private static View content(PXInappPaymentActivity activity)
	{
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void paymentActivityReceivesTheUnpaidResult()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInappPaymentActivity payment = paymentActivity(PXInappPaymentActivity.EXTRA_PRODUCT, 1);
		// Order of the buy page: description, buy button, billing line, terms button, back button.
		String buyPage = "[10 pièces pour 0,99 €, Acheter, Payé sur votre facture, Conditions, Retour]";
		assertEquals(buyPage, texts(content(payment)).toString());
		// Conditions swaps in a terms page with a WebView; OK brings back the same buy page.
		touch(content(payment), "Conditions");
		assertEquals("http://localhost/cgv", shadowOf(views(content(payment), WebView.class).get(0)).getLastLoadedUrl());
		touch(content(payment), "OK");
		assertEquals(buyPage, texts(content(payment)).toString());
		touch(content(payment), "Acheter");
		assertEquals("[Envoi impossible, Réessayer, Retour]", texts(content(payment)).toString());
		// The result intent is already set on the error page, before Retour finishes the activity.
		Intent result = shadowOf(payment).getResultIntent();
		// getIntExtra falls back to 0, so a missing extra fails here rather than passing.
		assertEquals(PXInapp.PAYMENT_ERROR, result.getIntExtra("result", 0));
		assertEquals(1, result.getIntExtra("inappProductID", 0));
		touch(content(payment), "Retour");
		assertTrue(payment.isFinishing());
	}

	@Test
	public void paymentActivityOpensTheCodePage()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInappPaymentActivity payment = paymentActivity(PXInappPaymentActivity.EXTRA_CODE, 1);
		assertEquals("Saisissez le code reçu par SMS", texts(content(payment)).get(0));
	}

	@Test
	public void payPalActivityFinishesWithoutPayPal()
	{
		// The PayPal activity is expected to be finishing right after setup.
		PXInappPayPalActivity payPal = Robolectric.buildActivity(PXInappPayPalActivity.class).setup().get();
		assertTrue(payPal.isFinishing());
	}

	@Test
	public void unityEntries() throws Exception
	{
		// Parameters are the context, the key, a boolean and two ints; the call below passes 1 and
		// the integrated UI mode, and product 1's price can be read afterwards.
		java.lang.reflect.Method createUnity = PXInapp.class.getDeclaredMethod("createUnity",
				android.content.Context.class, String.class, boolean.class, int.class, int.class);
		createUnity.setAccessible(true);
		assertEquals(PXInapp.RESULT_SUCCESS, createUnity.invoke(null, activity, "key", true, 1, PXInapp.UI_MODE_INTEGRATED));
		assertEquals("0,99 €", PXInapp.getInappProduct(1).priceString);

		java.lang.reflect.Method loadWebView = PXInappUnity.class.getDeclaredMethod("loadWebView",
				android.content.Context.class, String.class);
		loadWebView.setAccessible(true);
		// A URL and a context give 1 and start an ACTION_VIEW intent for that URL; an empty URL or
		// a null context give -114.
		assertEquals(1, loadWebView.invoke(null, activity, "http://localhost/offer"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/offer", view.getDataString());
		assertEquals(-114, loadWebView.invoke(null, activity, ""));
		assertEquals(-114, loadWebView.invoke(null, null, "http://localhost/offer"));
	}
}
