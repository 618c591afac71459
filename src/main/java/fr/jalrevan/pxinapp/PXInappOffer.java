/*
 * Plain holder of a state code, a description and a start and end date, with no behaviour of its
 * own.
 */
package fr.jalrevan.pxinapp;

import java.util.Date;

/* Offer structure
 */
public class PXInappOffer {
    public int state;
    public String description;
    public Date startDate;
    public Date endDate;
}
