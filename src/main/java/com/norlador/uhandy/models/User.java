/*
 * Holds a single set of strings, mCompleteItems, without duplicates.
 */
package com.norlador.uhandy.models;

import java.util.Set;

public class User {
    public Set<String> mCompleteItems;
}
