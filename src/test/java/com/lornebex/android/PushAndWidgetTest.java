package com.lornebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexMessagingService;
import com.lornebex.android.Data.LornebexNotificationManager;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Widgets.SearchFilterWidget;
import com.lornebex.android.Widgets.SearchFilterWidgetService;
import com.lornebex.android.host.ShadowRunningJobScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAndWidgetTest extends ServerTestBase {

    private NotificationManager notifications;

    @Before
    public void signIn() {
        signInAsAnn();
        notifications = context.getSystemService(NotificationManager.class);
    }

    /**
     * Calls onMessageReceived directly on a service built by Robolectric, then settles so any work
     * the handler queued has run before the caller inspects notifications.
     */
    private static void deliver(Bundle data) throws InterruptedException {
        Robolectric.buildService(LornebexMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        settle();
    }

    /**
     * Builds a payload about task 42 on board 10, with every value sent as a string and the task
     * and history ids as bracketed lists. Only the default action and the category vary between
     * callers; a test that needs another value overwrites the key afterwards, as the later
     * Timestamp does.
     */
    private static Bundle event(String action, String category) {
        Bundle data = new Bundle();
        data.putString("NotificationCategory", category);
        data.putString("message", "bob commented on Offline mode");
        data.putString("summary", "Roadmap");
        data.putString("Timestamp", "1700000000");
        data.putString("NotificationActionUser", "bob");
        data.putString("NotificationDefaultAction", action);
        data.putString("NotificationBoardIdKey", "10");
        data.putString("NotificationTaskIdsKey", "[42]");
        data.putString("NotificationHistoryIdsKey", "[70]");
        data.putString("NotificationSubtaskIdsKey", "[]");
        data.putString("NotificationSwimlaneID", "");
        data.putString("NotificationColumnID", "");
        return data;
    }

    /**
     * Collects the action button titles in order. A notification without actions has a null
     * actions array, and that case yields an empty list instead of an exception.
     */
    private static List<String> actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    @Test
    public void aNewTokenIsRegistered() throws Exception {
        // The expected owner 1 is the user id that signInAsAnn stores, so this checks that the
        // token reached the server under the signed-in account.
        Robolectric.buildService(LornebexMessagingService.class).create().get().onNewToken("fcm-1");
        settle();
        assertEquals(Long.valueOf(1), server.deviceTokenOwner("fcm-1"));
    }

    @Test
    public void aMentionIsShownOpensItsTaskAndIsListed() throws Exception {
        deliver(event("OpenTaskComments", LornebexNotificationManager.CATEGORY_REMOTE_MENTION_NOTIFICATION));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(LornebexNotificationManager.CHANNEL_ID_GENERAL, notification.getChannelId());
        assertEquals("bob commented on Offline mode", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent exposes the intent wrapped in the content PendingIntent. The task id is
        // read as a long, and 42 comes from the payload's "[42]" task list.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(42, open.getLongExtra("EXTRA_KEY_TASK_ID", 0));
        // Both actions must be present, and in this order.
        assertEquals(List.of("Show in board", "Reply"), actionTitles(notification));
        // The message is also written to the notifications table, which is read back through the
        // column helper with no selection and no ordering.
        assertEquals(List.of("bob commented on Offline mode"),
                column(LornebexContentProvider.CONTENT_NOTIFICATIONS_URI, LornebexContentProvider.KEY_NOTIFICATIONS_MESSAGE, null, null));

        // with the Flutter task screen on, the same message opens it there
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_key_flutter_task_details), true).apply();
        // cancelAll clears the first notification, so get(0) below reads the second one; only the
        // category and the timestamp differ from the first payload.
        notifications.cancelAll();
        Bundle later = event("OpenTaskComments", LornebexNotificationManager.CATEGORY_REMOTE_NOTIFICATION);
        later.putString("Timestamp", "1700000100");
        deliver(later);
        // This content intent carries a stack of intents, and only the last one in the stack is
        // checked.
        Intent[] stack = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(FlutterBoardViewActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    @Test
    public void aBoardEventOpensTheBoard() throws Exception {
        deliver(event("OpenBoard", LornebexNotificationManager.CATEGORY_REMOTE_NOTIFICATION));
        // An OpenBoard action targets the board screen, with the id 10 taken from
        // NotificationBoardIdKey.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(BoardViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(10, open.getLongExtra("EXTRA_KEY_BOARD_ID", 0));
    }

    @Test
    public void aLoginApprovalRequestAsksToApproveOrDeny() throws Exception {
        // A login approval payload uses none of the event keys, only the category, the attempt id
        // and the secret id.
        Bundle data = new Bundle();
        data.putString("NotificationCategory", "RemotePushAuthenticationCategory");
        data.putString("LoginAttemptId", "4242");
        data.putString("SecretId", "secret");
        deliver(data);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(LornebexNotificationManager.CHANNEL_ID_PUSH_AUTHENTICATION, notification.getChannelId());
        assertEquals(String.format(context.getString(R.string.txt_do_you_approve_login), 242),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // Deny must come before Approve.
        assertEquals(List.of(context.getString(R.string.txt_deny), context.getString(R.string.txt_approve)), actionTitles(notification));
    }

    @Test
    public void withPushNotificationsOffNothingIsShown() throws Exception {
        // With this preference off, the same board event that shows a notification in
        // aBoardEventOpensTheBoard leaves the manager empty.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_key_receive_push_notifications), false).apply();
        deliver(event("OpenBoard", LornebexNotificationManager.CATEGORY_REMOTE_NOTIFICATION));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void failedSavesAreReportedAndAFailedEditIsRolledBack() throws Exception {
        // The server refuses a new task with an empty title, and the failure text is read from the
        // notification posted under id 4.
        Bundle params = new Bundle();
        params.putString("title", "");
        LornebexService.createNewTask(context, 108, 10, params);
        settle();
        assertEquals(context.getString(R.string.cannot_possible_save_task),
                shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TEXT));

        // Loads task 44 into the local table and then sets its visibility flag to 0, so the test
        // can tell afterwards whether the failed edit restored the row.
        LornebexService.getTaskDetails(context, 120, 10, 44);
        settle();
        android.content.ContentValues hidden = new android.content.ContentValues();
        hidden.put(LornebexContentProvider.KEY_TASKS_ISVISIBLE, 0);
        context.getContentResolver().update(android.content.ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, 10),
                hidden, LornebexContentProvider.KEY_ID + "=44", null);
        Bundle empty = new Bundle();
        empty.putString("title", "");
        // The edit with an empty title fails; the notification text is filled with the long id 44,
        // and the row's visibility flag must be back at 1.
        LornebexService.editTask(context, 107, 10, 44, empty, null);
        settle();
        assertEquals(String.format(context.getString(R.string.cannot_possible_change_task), 44L),
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("1"), column(android.content.ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, 10),
                LornebexContentProvider.KEY_TASKS_ISVISIBLE, LornebexContentProvider.KEY_TASKS_ID + "=44", null));
    }

    @Test
    public void theWidgetShowsTheTasksOfItsFilter() throws Exception {
        // The shadow plays the launcher's part: it creates the widget instance and later renders
        // its RemoteViews into real views.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = launcher.createWidget(SearchFilterWidget.class, R.layout.search_filter_widget);

        Intent configure = new Intent(context, SearchListsSetupActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SearchListsSetupActivity setup = Robolectric.buildActivity(SearchListsSetupActivity.class, configure).setup().get();
        settle();
        // RecyclerView only creates child views after measure and layout, so both are forced, with
        // a size tall enough for the filter rows to become children.
        RecyclerView filters = setup.findViewById(R.id.sls_recycler_view);
        filters.measure(0, 0);
        filters.layout(0, 0, 1000, 2000);
        // Stays -1 if no row reads "Urgent work"; getChildAt then returns null and the click below
        // throws.
        int urgent = -1;
        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView name = filters.getChildAt(i).findViewById(R.id.text_view);
            if ("Urgent work".equals(name.getText().toString())) {
                urgent = i;
            }
        }
        filters.getChildAt(urgent).performClick();
        settle();
        // Picking a filter ends the setup with RESULT_OK and updates the widget, whose title now
        // shows the filter's name.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        View widget = launcher.getViewFor(widgetId);
        assertEquals("Urgent work", ((TextView) widget.findViewById(R.id.search_filter_widget_title)).getText().toString());

        // the launcher asks the widget's list for its rows, off the main thread
        Intent list = new Intent(context, SearchFilterWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The intent carries the same widget id as the setup, so the factory is asked for the rows
        // of the filter just chosen.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(SearchFilterWidgetService.class).create().get().onGetViewFactory(list);
        // Task 43 on the server is given a JSON null colour before the load, so the rows are built
        // with one task whose colour is missing.
        server.storedTask(43).put("color", org.json.JSONObject.NULL);
        rows.onCreate();
        // onDataSetChanged runs on its own thread. While that thread is alive, the loop keeps the
        // job scheduler and the main looper draining between 50 ms joins, so work the load queues
        // can complete; there is no overall timeout.
        Thread loader = new Thread(rows::onDataSetChanged);
        loader.start();
        while (loader.isAlive()) {
            ShadowRunningJobScheduler.awaitIdle(30_000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            loader.join(50);
        }
        // Exactly one row matches the filter. The first row is inflated into a throwaway
        // FrameLayout parent to read its title, and the non-empty request log shows that the
        // server was asked.
        assertEquals(1, rows.getCount());
        RemoteViews card = rows.getViewAt(0);
        View cardView = card.apply(context, new FrameLayout(context));
        assertEquals("Crash on login", ((TextView) cardView.findViewById(R.id.task_item_view_title)).getText().toString());
        assertFalse(server.requests().isEmpty());

        // a tap on the row opens the task for editing: the list's template plus the row's fill-in
        android.widget.ListView widgetList = launcher.getViewFor(widgetId).findViewById(R.id.search_filter_widget_list_view);
        // The list's click template is read from the PendingIntent that the shadow keeps on the
        // list view's tag. It opens the task screen in edit mode, and each row supplies the rest.
        Intent template = shadowOf((android.app.PendingIntent) widgetList.getTag()).getSavedIntent();
        assertEquals(TaskDetailsActivity.class.getName(), template.getComponent().getClassName());
        assertEquals(TaskDetailsActivity.OPERATION_EDIT, template.getIntExtra("EXTRA_KEY_OPERATION", 0));

        // refresh shows the progress bar and asks for the rows again
        SearchFilterWidget provider = new SearchFilterWidget();
        // A new provider instance is enough because the widget id travels in the refresh intent.
        // The progress bar must be visible straight after onReceive, with no settle in between.
        provider.onReceive(context, new Intent("com.lornebex.android.searchfilterwidget.ACTION_REFRESH")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertEquals(View.VISIBLE, launcher.getViewFor(widgetId).findViewById(R.id.search_filter_widget_progress_bar).getVisibility());
    }
}
