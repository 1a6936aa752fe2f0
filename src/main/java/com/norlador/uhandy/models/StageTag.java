/*
 * Pairs a tag name with its color given as a string.
 */
package com.norlador.uhandy.models;

public class StageTag {
    public String name;
    public String color;
}
