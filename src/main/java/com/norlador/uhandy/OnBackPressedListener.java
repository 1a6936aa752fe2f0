/*
 * Fragments implement this; MainActivity skips default back handling when it returns true.
 */
package com.norlador.uhandy;

public interface OnBackPressedListener {
    public boolean onBackPressed();
}
