/*
 * Callback contract that hands the chosen color to the listener as an int.
 */
package com.lornebex.android;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
