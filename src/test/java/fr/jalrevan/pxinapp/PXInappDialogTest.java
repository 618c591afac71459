/*
 * Drives the purchase dialogs as a user would: each test creates the library in one UI mode,
 * starts a page, touches buttons by their label and reads the latest dialog's texts. listen()
 * records callbacks as "payment id result" and "ui id result", and await() idles the main looper
 * until a wanted event arrives, because payment results come from a Timer poll and not from the
 * touch itself. showing() tells whether a closing button really closed the dialog.
 */
package fr.jalrevan.pxinapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The purchase dialogs, touched as a user does, and the payment callback poll. */
public class PXInappDialogTest extends EngineTestBase
{
	/**
	 * False when no dialog was ever shown.
	 */
	private static boolean showing()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void integratedPurchaseEndsUnpaid()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		listen();
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.startIntegratedUI(1, null));
		assertEquals("[10 pièces pour 0,99 €, Acheter, Payé sur votre facture, Conditions, Retour]", texts(page()).toString());
		touch(page(), "Acheter");
		// The UI event for the touch comes before the payment result, as the next assertion
		// checks.
		await(() -> events.contains("payment 1 -3"));
		assertEquals("[ui 1 -6, payment 1 -3]", events.toString());
		assertEquals("[Envoi impossible, Réessayer, Retour]", texts(page()).toString());
		assertEquals(PXInapp.PAYMENT_ERROR, PXInapp.checkPayment(1));
	}

	@Test
	public void paymentProgressPageBeforeTheResult()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		// The progress page is there right after the touch, before any await; its text ends with a
		// newline.
		PXInapp.startSdkUI(1, null);
		touch(page(), "Acheter");
		assertEquals("Paiement en cours\n", texts(page()).get(0));
	}

	@Test
	public void termsPageLoadsTheTermsUrlAndGoesBack()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInapp.startIntegratedUI(1, null);
		touch(page(), "Conditions");
		assertEquals("http://localhost/cgv", shadowOf(views(page(), WebView.class).get(0)).getLastLoadedUrl());
		touch(page(), "OK");
		assertTrue(texts(page()).contains("Acheter"));
	}

	@Test
	public void cancelAndBackOnTheBuyPage()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		listen();
		PXInapp.startIntegratedUI(1, null);
		touch(page(), "Retour");
		assertEquals("[ui 1 -1]", events.toString());
		assertFalse(showing());

		PXInapp.startIntegratedUI(1, null);
		// The back key closes the dialog without recording another UI event, so the list keeps one
		// entry.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(showing());
		assertEquals("[ui 1 -1]", events.toString());
	}

	@Test
	public void secondConfirmationPage()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		listen();
		PXInapp.startIntegratedUI(3, null);
		// The subscription's buy button leads to a second confirmation page; Retour there records
		// a second UI event and closes the dialog.
		touch(page(), "S'abonner");
		assertEquals("[Confirmez le paiement de 2,99 €, Confirmer, Payé sur votre facture, Retour]", texts(page()).toString());
		touch(page(), "Retour");
		assertEquals("[ui 3 -6, ui 3 -1]", events.toString());
		assertFalse(showing());

		PXInapp.startIntegratedUI(3, null);
		touch(page(), "S'abonner");
		touch(page(), "Confirmer");
		await(() -> events.contains("payment 3 -3"));
	}

	@Test
	public void retryAfterTheUnpaidResult()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		listen();
		PXInapp.startIntegratedUI(1, null);
		touch(page(), "Acheter");
		await(() -> events.contains("payment 1 -3"));
		// Réessayer repeats the same pair of events; Retour on the result page then records "ui 1
		// -2", not the -1 recorded when leaving the buy page.
		touch(page(), "Réessayer");
		await(() -> events.size() == 4);
		assertEquals("[ui 1 -6, payment 1 -3, ui 1 -6, payment 1 -3]", events.toString());
		touch(page(), "Retour");
		assertEquals("ui 1 -2", events.get(4));
		assertFalse(showing());
	}

	@Test
	public void hybridPurchaseEndsUnpaid()
	{
		create(PXInapp.UI_MODE_HYBRID);
		listen();
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.startHybridUI(1));
		// The hybrid UI opens on the progress page at once, and initiatePayment is refused in this
		// mode.
		assertEquals("Paiement en cours\n", texts(page()).get(0));
		await(() -> events.contains("payment 1 -3"));
		assertEquals("[Envoi impossible, Réessayer, Retour]", texts(page()).toString());
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.initiatePayment(1));
	}

	@Test
	public void fullyControlledPaymentQueuesItsError()
	{
		create(PXInapp.UI_MODE_FULLY_CONTROLLED);
		listen();
		// startPayment shows no dialog and reports both results through the payment callback; the
		// hybrid UI and setUICallback are refused in this mode.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.startPayment(1));
		assertFalse(showing());
		await(() -> events.size() == 2);
		assertEquals("[payment 1 -1, payment 1 -3]", events.toString());
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.startHybridUI(1));
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.setUICallback(null));
	}

	@Test
	public void fullyControlledSecondConfirmationCancelled()
	{
		create(PXInapp.UI_MODE_FULLY_CONTROLLED);
		listen();
		// Product 3 still opens the second confirmation page here, and Retour is reported only
		// through the payment callback.
		PXInapp.initiatePayment(3);
		touch(page(), "Retour");
		await(() -> events.size() == 1);
		assertEquals("[payment 3 -9]", events.toString());
	}

	@Test
	public void initiatePaymentOldAnswersFromTheEngine()
	{
		create(PXInapp.UI_MODE_FULLY_CONTROLLED);
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPPRODUCT, PXInapp.initiatePaymentOld(99));
		assertEquals(PXInapp.PAYMENT_IN_PROGRESS, PXInapp.initiatePaymentOld(1));
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPPRODUCT, PXInapp.initiatePayment(-1));
	}

	@Test
	public void paymentCallbackPollsTheProductCheck()
	{
		create(PXInapp.UI_MODE_FULLY_CONTROLLED);
		PXInapp.initiatePaymentOld(4);
		assertEquals(PXInapp.PAYMENT_ERROR, PXInapp.checkPayment(4));
		// A callback set after the payment still gets the result, as the Timer poll reads the
		// queued product check.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.setPaymentCallback((ip, result) -> events.add(ip.id + " " + result)));
		await(() -> !events.isEmpty());
		assertEquals("[4 -3]", events.toString());
	}

	@Test
	public void paymentCallbackSetAgainAfterClearing()
	{
		create(PXInapp.UI_MODE_FULLY_CONTROLLED);
		PXInapp.setPaymentCallback((ip, result) -> events.add("cleared " + ip.id));
		PXInapp.setPaymentCallback(null);
		// Setting a callback again after clearing it with null still works for later payments.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.setPaymentCallback((ip, result) -> events.add(ip.id + " " + result)));
		PXInapp.initiatePaymentOld(4);
		await(() -> !events.isEmpty());
		assertEquals("[4 -3]", events.toString());
	}

	@Test
	public void termsPageAlone()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		// Opened on its own, the terms page closes on OK instead of going back to a buy page.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.startTCUI());
		assertEquals("http://localhost/cgv", shadowOf(views(page(), WebView.class).get(0)).getLastLoadedUrl());
		touch(page(), "OK");
		assertFalse(showing());
	}

	@Test
	public void wrongSmsCodeShowsTheCodeErrorPage()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		listen();
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.startCodeUI());
		// The empty EditText appears as "" in the texts; the typed code fills the %s of the error
		// text.
		assertEquals("[Saisissez le code reçu par SMS, , Valider, Retour]", texts(page()).toString());
		views(page(), EditText.class).get(0).setText("123456");
		touch(page(), "Valider");
		assertEquals("Code 123456 erroné", texts(page()).get(0));
		assertEquals(PXInapp.RESULT_ERROR_WRONG_CODE, PXInapp.checkPaymentCode("123456"));
		touch(page(), "Retour");
		assertFalse(showing());
	}
}
