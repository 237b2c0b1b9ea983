/*
 * Hands the widget host a fresh row factory, built from the application context and the binding
 * intent.
 */
package com.lornebex.android.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SearchFilterWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SearchFilterWidgetRemoveViewsFactory(getApplicationContext(), intent);
    }

}
