/*
 * Implemented by activities hosting ErrorFragment to redo the failed work when refresh is tapped.
 */
package com.lornebex.android;

interface ErrorFragmentRefreshListener {
    void refresh();
}
