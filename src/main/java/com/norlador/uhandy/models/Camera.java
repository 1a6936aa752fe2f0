/*
 * Plain holder for one camera's id, output resolution, focal length array and physical sensor
 * size, all public and set by the constructor.
 */
package com.norlador.uhandy.models;

import android.util.Size;
import android.util.SizeF;

public class Camera {
    public String id;
    public Size resolution;
    public float[] focalLength;
    public SizeF sensorSize;

    public Camera(String id, Size resolution, float[] focalLength, SizeF sensorSize) {
        this.id = id;
        this.resolution = resolution;
        this.focalLength = focalLength;
        this.sensorSize = sensorSize;
    }
}
