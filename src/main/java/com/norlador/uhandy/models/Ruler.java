/*
 * Placement and look of a ruler overlay: margins, size, length, a readings text with its own
 * width, height and top margin, and a color int.
 */
package com.norlador.uhandy.models;

public class Ruler {
    public float topMargin;
    public float leftMargin;
    public float width;
    public float height;
    public float length;
    public String readings;
    public float readingsWidth;
    public float readingsHeight;
    public float readingsTopMargin;
    public int color;

    /**
     * length is not a parameter and stays 0 until assigned; readingsTopMargin comes before
     * readingsWidth and readingsHeight here, unlike the field order.
     */
    public Ruler(float topMargin, float leftMargin, float width, float height, String readings, float readingsTopMargin, float readingsWidth, float readingsHeight, int color) {
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.width = width;
        this.height = height;
        this.readings = readings;
        this.readingsTopMargin = readingsTopMargin;
        this.readingsWidth = readingsWidth;
        this.readingsHeight = readingsHeight;
        this.color = color;
    }
}
