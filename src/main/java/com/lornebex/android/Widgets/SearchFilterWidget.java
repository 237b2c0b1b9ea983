/*
 * Home-screen widget provider that shows a scrollable task list for one saved search filter per
 * widget instance. The filter id is kept in the app preferences under a key built from the widget
 * id; it is written when the setup screen sends EXTRA_FILTER_ID and removed in onDeleted. Every
 * change goes through updateWidget, which rebuilds the whole RemoteViews. Showing the progress bar
 * and then calling notifyAppWidgetViewDataChanged makes the list reload, and a later broadcast for
 * the same widget without either marker hides the bar again. List rows come from
 * SearchFilterWidgetService, and a tapped row uses a template that opens TaskDetailsActivity for
 * editing.
 */
package com.lornebex.android.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.SearchFiltersManager;
import com.lornebex.android.Model.SearchFilter;
import com.lornebex.android.R;
import com.lornebex.android.TaskDetailsActivity;

/**
 * The home-screen widget: the tasks of one search filter, chosen in SearchListsSetupActivity.
 * The filter id is stored per widget. A tap on a task opens it for editing.
 */
public class SearchFilterWidget extends AppWidgetProvider {

    static final String EXTRA_FILTER_ID = "com.lornebex.android.searchfilterwidget.EXTRA_FILTER_ID";
    static final String ACTION_REFRESH = "com.lornebex.android.searchfilterwidget.ACTION_REFRESH";
    /**
     * Prefix of the preference key, to which the widget id is appended; for example, widget 42
     * uses searchfilterwidget_42.
     */
    private static final String PREFERENCE_FILTER_ID = "searchfilterwidget_";

    /**
     * The search query of the widget's filter; "" when it has none.
     */
    static String loadQuery(Context context, int appWidgetId) {
        SearchFilter filter = loadFilter(context, appWidgetId);
        // Also returns "" when no filter id is stored, or when the manager returns no filter for
        // that id.
        return filter == null || filter.query == null ? "" : filter.query;
    }

    private static SearchFilter loadFilter(Context context, int appWidgetId) {
        // -1 marks a widget that has no chosen filter.
        int filterId = LornebexPreferences.getPreferences(context).getInt(PREFERENCE_FILTER_ID + appWidgetId, -1);
        return filterId == -1 ? null : SearchFiltersManager.getSearchFilter(context, filterId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Intents without a single widget id go to the base class. One example is the standard
        // update broadcast, which carries its ids as an array, and the base class hands it to
        // onUpdate.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            super.onReceive(context, intent);
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            // The refresh button shows the progress bar and tells the list's factory to reload.
            updateWidget(context, appWidgetManager, appWidgetId, true);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.search_filter_widget_list_view);
        } else if (intent.hasExtra(EXTRA_FILTER_ID)) {
            // The setup screen chose the widget's filter.
            LornebexPreferences.getPreferences(context).edit()
                    .putInt(PREFERENCE_FILTER_ID + appWidgetId, intent.getIntExtra(EXTRA_FILTER_ID, -1)).apply();
            updateWidget(context, appWidgetManager, appWidgetId, true);
        } else {
            // The list has loaded its data.
            updateWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, true);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.search_filter_widget_list_view);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            LornebexPreferences.getPreferences(context).edit().remove(PREFERENCE_FILTER_ID + appWidgetId).apply();
        }
    }

    /**
     * The loading flag controls only the progress bar. The RemoteViews is rebuilt in full each
     * time because updateAppWidget replaces everything set before, including the adapter and the
     * click intents.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean loading) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_filter_widget);
        SearchFilter filter = loadFilter(context, appWidgetId);
        views.setTextViewText(R.id.search_filter_widget_title, filter == null ? "" : filter.name);
        views.setViewVisibility(R.id.search_filter_widget_progress_bar, loading ? View.VISIBLE : View.GONE);

        // Each widget gets its own list factory: the data URI keeps the service intents apart.
        Intent serviceIntent = new Intent(context, SearchFilterWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // putExtra must come first, because toUri encodes the extra; that makes the data URI
        // differ for each widget id.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.search_filter_widget_list_view, serviceIntent);
        // R.id.empty_view is shown in place of the list whenever the adapter has no rows.
        views.setEmptyView(R.id.search_filter_widget_list_view, R.id.empty_view);

        Intent openTask = new Intent(context, TaskDetailsActivity.class);
        openTask.putExtra(TaskDetailsActivity.EXTRA_KEY_OPERATION, TaskDetailsActivity.OPERATION_EDIT);
        // The request code is the widget id, so each widget keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT cannot overwrite another widget's. The template must be mutable so
        // that each row's fill-in intent can be merged into it on a tap.
        views.setPendingIntentTemplate(R.id.search_filter_widget_list_view, PendingIntent.getActivity(context,
                appWidgetId, openTask, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        Intent refresh = new Intent(context, SearchFilterWidget.class);
        refresh.setAction(ACTION_REFRESH);
        refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Immutable is enough here because nothing is merged in; the widget id extra tells
        // onReceive which widget to refresh.
        views.setOnClickPendingIntent(R.id.search_filter_widget_refresh_button, PendingIntent.getBroadcast(context,
                appWidgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
