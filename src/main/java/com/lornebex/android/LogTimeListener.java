/*
 * Callback for reporting that time has been logged; LogTimeActivity implements it.
 */
package com.lornebex.android;

public interface LogTimeListener {
    void onLoggedTime();
}
