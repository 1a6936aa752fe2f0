/*
 * Describes one photo or video capture: lens, facing, camera id, magnification and ruler overlay,
 * plus a callback told when it starts and when it completes. It is Serializable so PhotoFragment
 * can put it into fragment arguments.
 */
package com.norlador.uhandy.models;

import com.norlador.uhandy.camera.CameraController;

import java.io.Serializable;

public class CaptureTask implements Serializable {
    public enum MediaType {
        PHOTO,
        VIDEO
    }

    public MediaType type;
    public String tag;
    public Photo.Lens lens;
    public CameraController.Facing facing;

    public float magnification;
    public String cameraId;
    public int jpegOrientation;
    public Ruler ruler;
    public String path;
    /**
     * Transient, so a deserialized copy of the task has a null callback.
     */
    public transient CaptureCallback callback;

    public CaptureTask(MediaType type, String tag, Photo.Lens lens, float magnification, Ruler ruler, String cameraId, CameraController.Facing facing, CaptureCallback callback) {
        this.type = type;
        this.tag = tag;
        this.lens = lens;
        this.magnification = magnification;
        this.ruler = ruler;
        this.cameraId = cameraId;
        this.facing = facing;
        this.callback = callback;
    }

    public interface CaptureCallback {
        void onStarted();

        void onCompleted(CaptureTask task);
    }
}
