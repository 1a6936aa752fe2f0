/*
 * Checked camera exception whose message is given directly or built as "CameraAccessException: "
 * followed by the wrapped exception's message.
 */
package com.norlador.uhandy.camera;

import android.hardware.camera2.CameraAccessException;

public class CameraException extends Exception {

    private String message;

    CameraException(String message) {
        this.message = message;
    }

    CameraException(CameraAccessException e) {
        this.message = "CameraAccessException: " + e.getMessage();
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
