package com.norlador.uhandy.models;

import java.util.ArrayList;

/**
 * Front and rear options kept apart; frontCamera and rearCamera are positions in the matching
 * list (-1 when it is empty), and default to 0.
 */
public class CameraChoices {
    public ArrayList<Camera> frontChoices;
    public ArrayList<Camera> rearChoices;

    public int frontCamera;
    public int rearCamera;

    public CameraChoices() {
        frontChoices = new ArrayList<>();
        rearChoices = new ArrayList<>();
    }
}
