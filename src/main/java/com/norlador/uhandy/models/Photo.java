/*
 * Photo record with item id, description, size, location, path and lens, where the lens is stored
 * as an integer code. The two static methods convert between Lens and that code.
 */
package com.norlador.uhandy.models;

import java.util.Date;

public class Photo {
    final static public int INT_LENS_UNDEFINED = 0;
    final static public int INT_LENS_HIGH      = 1;
    final static public int INT_LENS_LOW       = 2;

    static public enum Lens {
        PRO,
        HIGH,
        LOW,
        UNDEFINED
    }

    public String itemId;
    public String description;
    public float size;
    public double lat;
    public double lng;
    public String path;
    public int intLens;
    public Date time;
    public boolean isUploaded;

    public Photo(String itemId, String description, float size, double lat, double lng, String path, Lens lens) {
        this.itemId = itemId;
        this.description = description;
        this.size = size;
        this.lat = lat;
        this.lng = lng;
        this.path = path;
        // Only the integer code is kept, so a photo built with PRO reads back as UNDEFINED.
        this.intLens = Photo.getIntegerFromLensEnum(lens);
    }

    /**
     * LOW gives 2 and HIGH gives 1; PRO and UNDEFINED both fall through to 0. A null lens throws
     * NullPointerException in the switch.
     */
    public static int getIntegerFromLensEnum(Lens lens) {
        int intLens = Photo.INT_LENS_UNDEFINED;
        switch (lens) {
            case LOW:
                intLens = Photo.INT_LENS_LOW;
                break;
            case HIGH:
                intLens = Photo.INT_LENS_HIGH;
                break;
        }
        return intLens;
    }

    /**
     * Inverse mapping: 2 gives LOW, 1 gives HIGH, and any other value, 0 included, gives
     * UNDEFINED.
     */
    public static Lens getLensEnumFromInteger(int intLens) {
        Lens lens = Lens.UNDEFINED;
        switch (intLens) {
            case Photo.INT_LENS_LOW:
                lens = Lens.LOW;
                break;
            case Photo.INT_LENS_HIGH:
                lens = Lens.HIGH;
                break;
        }
        return lens;
    }
}
