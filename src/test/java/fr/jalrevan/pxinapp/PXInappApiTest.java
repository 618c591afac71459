/*
 * Tests the static PXInapp API against the EngineTestBase settings: lifecycle, products,
 * customization, offer, texts, payments and DRM. Most getters report their outcome through
 * getResult, so a test reads getResult right after the call it belongs to. Calls made before
 * create, after destroy or after a failed create answer RESULT_ERROR_UNINITIALIZED_LIBRARY or
 * null. Tests that call settings(...) append lines to a copy of the settings before create, and a
 * later line wins.
 */
package fr.jalrevan.pxinapp;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

/** The static API without the dialogs. */
public class PXInappApiTest extends EngineTestBase
{
	@Test
	public void createStartsTheEngine()
	{
		assertEquals(PXInapp.RESULT_SUCCESS, create(PXInapp.UI_MODE_INTEGRATED));
		assertEquals(4242, PXInapp.getReference());
		// The three-argument create also succeeds while the library is already created.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.create(activity, "key", true));
	}

	@Test
	public void createFailsOnAnEmptyKeyOrMissingSettings() throws Exception
	{
		// An empty key, and then a settings path that doesn't exist, both make create fail and
		// leave the library uninitialized.
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.create(activity, "", PXInapp.UI_MODE_INTEGRATED, true));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, PXInapp.getReference());
		System.setProperty("pxinapp.catalog", "no/such.settings");
		assertEquals(PXInapp.RESULT_FAILED, create(PXInapp.UI_MODE_INTEGRATED));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, PXInapp.checkPayment(1));
	}

	@Test
	public void callsBeforeCreateAnswerUninitialized()
	{
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, PXInapp.setUIMode(PXInapp.UI_MODE_HYBRID));
		assertNull(PXInapp.getInappProduct(1));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, PXInapp.getResult());
		assertNull(PXInapp.getUIText(PXInapp.TXTID_UI_BTN_OK));
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, PXInapp.startIntegratedUI(1, null));
	}

	@Test
	public void uiAndSkinModes()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		// UI mode 7 is refused; hybrid is accepted, after which the integrated UI is refused.
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.setUIMode(7));
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.setUIMode(PXInapp.UI_MODE_HYBRID));
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.startIntegratedUI(1, null));
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.setSkinMode(3));
	}

	@Test
	public void skinModeIsRefusedInPrivateMode() throws Exception
	{
		// The appended line makes setSkinMode fail where it succeeds with the plain settings.
		settings("privatemode=-1");
		create(PXInapp.UI_MODE_INTEGRATED);
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.setSkinMode(3));
	}

	@Test
	public void lifecycleUntilDestroy()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInapp.resume();
		PXInapp.pause();
		// The lifecycle calls leave getResult at success; destroy makes the library uninitialized
		// again, and a new create works.
		PXInapp.requestpermissionsresult();
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.getResult());
		PXInapp.destroy();
		assertEquals(PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY, PXInapp.checkPayment(1));
		assertEquals(PXInapp.RESULT_SUCCESS, create(PXInapp.UI_MODE_INTEGRATED));
	}

	@Test
	public void productFieldsAndTexts()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInappProduct ip = PXInapp.getInappProduct(1);
		// getResult reports the outcome of the getInappProduct call just before it.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.getResult());
		assertEquals(1, ip.id);
		assertEquals(10, ip.amount);
		assertEquals(978, ip.currency);
		assertEquals(99, ip.price);
		assertEquals("0,99 €", ip.priceString);
		// Float fields are compared exactly: 0.99 for product 1 and 1.99 for product 4.
		assertEquals(0.99f, ip.priceFloat, 0);
		assertEquals(1.99f, PXInapp.getInappProduct(4).priceFloat, 0);
		assertEquals(20, ip.discountRate);
		assertTrue(ip.discountDisplay);
		assertEquals("-20 %", ip.discountString);
		assertEquals("10 pièces pour 0,99 €", ip.descriptionString);
		assertEquals("Acheter", ip.btnConfirmPayment);
		assertEquals("Paiement en cours", ip.txtInProgress);
		// The confirmation text is built around the product's price string.
		assertEquals("Confirmez le paiement de 0,99 €", ip.txtConfirmDetails);
		assertFalse(ip.isFree || ip.isSubscription || ip.isDescriptionHtml);
	}

	@Test
	public void buttonAndMessageTextsFollowTheKind()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		// Texts depend on the product kind: the free product 2 gets "Obtenir" and "Activé", the
		// subscription 3 gets "S'abonner" and "Abonnement en cours", and the paid product 4 gets
		// "Paiement réussi".
		PXInappProduct free = PXInapp.getInappProduct(2);
		assertTrue(free.isFree);
		assertEquals("Obtenir", free.btnConfirmPayment);
		assertEquals("Activé", free.txtPaymentOk);
		PXInappProduct sub = PXInapp.getInappProduct(3);
		assertTrue(sub.isSubscription);
		assertEquals("S'abonner", sub.btnConfirmPayment);
		assertEquals("Abonnement en cours", sub.txtInProgress);
		assertEquals("Paiement réussi", PXInapp.getInappProduct(4).txtPaymentOk);
	}

	@Test
	public void descriptionForms()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		assertEquals("Bonus offert", PXInapp.getInappProduct(2).descriptionString);
		assertEquals("Abonnement à 2,99 € par mois", PXInapp.getInappProduct(3).descriptionString);
		PXInappProduct html = PXInapp.getInappProduct(4);
		// The HTML description keeps its leading "<html>" and sets isDescriptionHtml; in English,
		// product 1's description puts the price first.
		assertEquals("<html>Pack à 1,99 €", html.descriptionString);
		assertTrue(html.isDescriptionHtml);
		PXInapp.setLanguage("en");
		assertEquals("0,99 € for 10 coins", PXInapp.getInappProduct(1).descriptionString);
	}

	@Test
	public void descriptionWithoutProductText() throws Exception
	{
		// A product that has only a price string gets a description built from that price.
		settings("product.5.pricestring=3,00 €");
		create(PXInapp.UI_MODE_INTEGRATED);
		assertEquals("Paiement de 3,00 €", PXInapp.getInappProduct(5).descriptionString);
	}

	@Test
	public void unknownProductAndCustomization()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		// Unknown products and customizations give null and an error through getResult;
		// startIntegratedUI refuses -1 the same way.
		assertNull(PXInapp.getInappProduct(99));
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPPRODUCT, PXInapp.getResult());
		assertNull(PXInapp.getInappCustomization(5));
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPCUSTOMIZATION, PXInapp.getResult());
		assertEquals(PXInapp.RESULT_ERROR_BAD_INAPPPRODUCT, PXInapp.startIntegratedUI(-1, null));
	}

	@Test
	public void customizationAndOffer()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInappCustomization c = PXInapp.getInappCustomization(1);
		assertEquals(7, c.p1);
		assertEquals(8, c.p2);
		assertEquals(9, c.p3);
		assertEquals(10, c.p4);
		assertEquals("Thème rouge", c.p5String);
		PXInappOffer offer = PXInapp.getInappOffer();
		assertEquals(PXInapp.RESULT_OFFER_IN_PROGRESS, offer.state);
		// The Date milliseconds equal the AIR promo seconds times 1000.
		assertEquals(new Date(1767225600000L), offer.startDate);
		assertEquals(new Date(1798761600000L), offer.endDate);
		assertEquals("Soldes d'hiver", offer.description);
	}

	@Test
	public void noOfferWhenThePromoIsOff() throws Exception
	{
		// With the promo state at 0 there is no offer, and getResult says why.
		settings("promo.state=0");
		create(PXInapp.UI_MODE_INTEGRATED);
		assertNull(PXInapp.getInappOffer());
		assertEquals(PXInapp.RESULT_NO_OFFER_AVAILABLE, PXInapp.getResult());
	}

	@Test
	public void languageAndTexts()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		assertEquals("Acheter", PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRMPAYMENT));
		// "de" is refused and "en" accepted; button texts then follow the new language.
		assertEquals(PXInapp.RESULT_ERROR_UNKNOWN_PARAMETER_VALUE, PXInapp.setLanguage("de"));
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.setLanguage("en"));
		assertEquals("Buy", PXInapp.getUIText(PXInapp.TXTID_UI_BTN_CONFIRMPAYMENT));
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.getResult());
		// A text with no English entry falls back to French and reports the fallback; a text with
		// no entry at all gives null and an error.
		assertEquals("Envoi impossible", PXInapp.getUIText(PXInapp.TXTID_UI_MSG_ERRSEND));
		assertEquals(PXInapp.RESULT_TRANSLATION_FALLBACK, PXInapp.getResult());
		assertNull(PXInapp.getUIText(PXInapp.TXTID_UI_MSG_ERRWIFI));
		assertEquals(PXInapp.RESULT_ERROR_UNKNOWN_PARAMETER_VALUE, PXInapp.getResult());
		// The "<html>" marker only counts at the very start; a leading space stops it from
		// matching.
		assertTrue(PXInapp.isTextHtml("<html><b>x</b>"));
		assertFalse(PXInapp.isTextHtml(" <html>"));
	}

	@Test
	public void paymentErrorTexts()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		assertEquals("Envoi impossible", PXInapp.getUIPaymentErrorText(PXInapp.PAYMENT_ERROR));
		// The timeout text joins two parts with a blank line; the wrong-code text keeps its %s,
		// which PXInappDialogTest sees filled with the typed code; -42 gets the generic error
		// text.
		assertEquals("Échec du paiement\n\nDélai dépassé", PXInapp.getUIPaymentErrorText(PXInapp.PAYMENT_TIMEOUT));
		assertEquals("Code %s erroné", PXInapp.getUIPaymentErrorText(PXInapp.RESULT_ERROR_WRONG_CODE));
		assertEquals("Erreur de paiement", PXInapp.getUIPaymentErrorText(-42));
	}

	@Test
	public void urlReferenceSmsCodeAndResult()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		assertEquals("http://localhost/cgv", PXInapp.getUrl("TC"));
		assertNull(PXInapp.getUrl("FAQ"));
		assertEquals(PXInapp.RESULT_ERROR_UNKNOWN_PARAMETER_VALUE, PXInapp.getResult());
		assertEquals(4242, PXInapp.getReference());
		// getPaymentAskforSmsCode returns 1, and getResult then also reads 1.
		assertEquals(1, PXInapp.getPaymentAskforSmsCode());
		assertEquals(1, PXInapp.getResult());
	}

	@Test
	public void resetAndClearPayment()
	{
		create(PXInapp.UI_MODE_FULLY_CONTROLLED);
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.reset());
		// initiatePaymentOld returns PAYMENT_IN_PROGRESS, yet checkPayment already reads
		// PAYMENT_ERROR; clearPayment and reset both set the status back to not created.
		assertEquals(PXInapp.PAYMENT_IN_PROGRESS, PXInapp.initiatePaymentOld(1));
		assertEquals(PXInapp.PAYMENT_ERROR, PXInapp.checkPayment(1));
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.clearPayment(1));
		assertEquals(PXInapp.PAYMENT_NOT_CREATED, PXInapp.checkPayment(1));
		PXInapp.initiatePaymentOld(1);
		PXInapp.reset();
		assertEquals(PXInapp.PAYMENT_NOT_CREATED, PXInapp.checkPayment(1));
	}

	@Test
	public void resetOnlyInTestMode()
	{
		// With the flag false, reset is refused and the payment status is kept.
		PXInapp.create(activity, "key", PXInapp.UI_MODE_FULLY_CONTROLLED, false);
		PXInapp.initiatePaymentOld(1);
		assertEquals(PXInapp.RESULT_FAILED, PXInapp.reset());
		assertEquals(PXInapp.PAYMENT_ERROR, PXInapp.checkPayment(1));
	}

	@Test
	public void drmCheckRefuses()
	{
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInapp.setDRMCallback(result -> events.add("drm " + result));
		PXInapp.checkDRM();
		assertEquals("[drm " + PXInapp.PXINGAME_DRM_RESULT_NOK + "]", events.toString());
		assertFalse(PXInapp.isDrmInOff());
	}

	@Test
	public void refusedDrmCheckOpensTheDrmProduct() throws Exception
	{
		// With drmproduct=3 the refusal opens product 3's page instead of calling the DRM
		// callback; await is needed because the dialog appears later.
		settings("drmproduct=3");
		create(PXInapp.UI_MODE_INTEGRATED);
		PXInapp.setDRMCallback(result -> events.add("drm " + result));
		PXInapp.checkDRM();
		await(() -> page() != null);
		assertTrue(texts(page()).contains("Abonnement à 2,99 € par mois"));
		assertTrue(events.isEmpty());
		assertTrue(PXInapp.isDrmInOff());
	}

	@Test
	public void dialogAnswersAndParameters()
	{
		create(PXInapp.UI_MODE_GAME);
		// In game mode the dialog answers run without assertions beyond not throwing;
		// isProduct2ConfSdk is true for the subscription 3, whose purchase has a second
		// confirmation page, and false for 1.
		assertEquals(PXInapp.RESULT_SUCCESS, PXInapp.setProductDialogCallback(null));
		PXInapp.textDialogResult(PXInapp.TXTID_UI_MSG_DESACTIVWIFI, true);
		PXInapp.textDialogResult(PXInapp.TXTID_UI_MSG_ACTIVDBLCNX, false);
		PXInapp.proceedWithoutWifi(false);
		PXInapp.proceedWithDblCnx(true);
		assertTrue(PXInapp.isProduct2ConfSdk(3));
		assertFalse(PXInapp.isProduct2ConfSdk(1));
		assertFalse(PXInapp.isParam2ConfX());
		assertFalse(PXInapp.isParamHideOk());
		assertFalse(PXInapp.isDrmInOff());
	}
}
