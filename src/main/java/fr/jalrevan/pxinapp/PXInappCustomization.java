/*
 * Plain holder of four numeric fields and one string, with no behaviour of its own.
 */
package fr.jalrevan.pxinapp;

/* Customization structure
 */
public class PXInappCustomization {
    public int p1;
    public int p2;
    public short p3;
    public short p4;
    public String p5String;
}
