/*
 * Selects whether filters are edited in the app or picked for a widget.
 */
package com.lornebex.android;

enum SearchFiltersSetupType {
    IN_APP,
    WIDGET
}
