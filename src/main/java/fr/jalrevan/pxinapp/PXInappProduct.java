/*
 * Holds one product's values as public mutable fields with no methods, so any code holding a
 * reference can read or change them, and nothing here checks or derives a value. The price appears
 * in three separate forms, int, String and float, and nothing keeps them in step; the same holds
 * for the discount ints against discountString. Booleans default to false and strings to null
 * until assigned.
 */
package fr.jalrevan.pxinapp;

/* Product structure
 *  + SDK product vars
 *  + Product vars
 *  + Display properties vars
 */
public class PXInappProduct {
    // -----------------------------
    // SDK product vars
    public int id;
    public int amount;
    public int currency;
    public int price;
    public String priceString;
    public float priceFloat;

    public int discountUnitAmount;
    public int discountUnitPrice;
    public int discountAmountOffered;
    public int discountAmountOfferedRate;
    public int discountRate;

    // -----------------------------
    // Product vars
    public String descriptionString;

    // -----------------------------
    // Display properties vars
    public String btnConfirmPayment;
    public String btnConfirm;
    public String btnCancel;
    public String txtInProgress;
    public String txtPaymentOk;
    public String txtConfirmDetails;
    @Deprecated
    public boolean isFreeSilent;
    public boolean isForceUISdk;
    public boolean isFree;
    public boolean isSubscription;
    public boolean isOnPaymentSilent;
    public boolean isDoubleConfirm;
    public boolean isSilent;
    public boolean isTCButton;
    public String btnTC;
    public boolean isDescriptionHtml;
    public String discountString;
    public boolean discountDisplay;
}
