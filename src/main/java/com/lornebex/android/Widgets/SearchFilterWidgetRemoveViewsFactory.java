/*
 * Supplies the rows of a home-screen collection widget that lists the tasks matching a saved
 * search query. When the host refreshes the data, onDataSetChanged starts a search through
 * LornebexService tagged with a request code. It then blocks its thread for up to sixty seconds
 * while a local broadcast receiver, registered in onCreate, waits for the matching result. On
 * success the receiver keeps at most 100 returned task ids and requeries the content provider for
 * them. getCount and getViewAt read from that shared cursor and build either an initiative layout
 * or a task card layout for each row, and onDestroy closes the cursor and unregisters the
 * receiver.
 */
package com.lornebex.android.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.R;
import com.lornebex.android.Utilities.General;
import com.lornebex.android.Utilities.GlideApp;
import com.lornebex.android.Utilities.ImageUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one widget id; its fields are shared between the host's factory callbacks
 * and the broadcast receiver, which run on different threads.
 */
class SearchFilterWidgetRemoveViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    private Cursor mCursor;

    /**
     * Holds INVALID_APPWIDGET_ID when the creating intent carries no id; it is used both to load
     * the saved query and to target the update broadcast.
     */
    private int mAppWidgetId;
    private BroadcastReceiver networkReceiver;

    /**
     * The receiver drops every result whose request code differs from this value, which stays -1
     * until the first search. Because it is always set from identityHashCode(this), it separates
     * this factory's searches from other senders' but not one refresh of this factory from the
     * next.
     */
    private int lastRequestCode = -1;

    /**
     * Ids of the tasks to show, filled only by a successful search result; while it is empty,
     * loadCursor queries the id 0 instead.
     */
    private long[] taskIds = new long[0];
    /**
     * Volatile because the receiver clears it on the thread that delivers broadcasts while
     * onDataSetChanged polls it on another thread.
     */
    private volatile boolean dataIsLoading = false;

    SearchFilterWidgetRemoveViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        networkReceiver = getNetworkReceiver();
        // Registration has to precede any search, otherwise the result broadcast would arrive with
        // no receiver listening.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(networkReceiver, filter);

        // At this point taskIds is still empty, so this first cursor selects only a task with id
        // 0; the real rows arrive after onDataSetChanged.
        mCursor = loadCursor();
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        // The receiver is unregistered only if onCreate got far enough to create it.
        if (mContext != null && networkReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(networkReceiver);
        }

    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The receiver can swap in a shorter cursor after the host has read getCount, so a
        // position past the end gets a blank card instead of a failed moveToPosition.
        if (position >= getCount()) {
            return new RemoteViews(mContext.getPackageName(), R.layout.widget_card_item);
        }
        mCursor.moveToPosition(position);

        String taskId = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_ID));
        Long boardId = mCursor.getLong(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BOARD_ID));
        String color = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_COLOR));
        String assignee = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_ASSIGNEE));
        String title = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_TITLE));
        String avatarUrl = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_USERNAMES_AVATAR_URL));
        String priority = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_PRIORITY));
        Integer subtasks = mCursor.getInt(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_SUBTASKS));
        Integer subtasksComplete = mCursor.getInt(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_SUBTASKSCOMPLETE));
        Integer comments = mCursor.getInt(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_COMMENTS_COUNT));
        Integer attachments = mCursor.getInt(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_ATTACHMENTS));
        String deadline = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_DEADLINE));
        Integer blocked = mCursor.getInt(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BLOCKED));
        String workItem = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_WORK_ITEM));
        String parentId = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_TASK_PARENT_ID));

        // Initiative specific
        Integer childrenProgress = mCursor.getInt(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_CHILD_CARDS_PROGRESS));
        String childrenJson = mCursor.getString(mCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_CHILD_CARDS));

        RemoteViews rv;

        // The color column holds a string Color.parseColor accepts, such as "#RRGGBB", or null or
        // "null" for a card without a colour, which is drawn white.
        int colorValue = color != null && !color.equals("null") ? Color.parseColor(color) : Color.WHITE;
        // Picks a light or dark text colour against the card colour so the assignee, id and
        // percent text stay readable, with white as the base when the card has no colour.
        int textColor = General.getColorLightOrDark(mContext, colorValue);

        int idColorHeader, idAvatar, idTitle, idContainer;

        // The two branches use different layouts, so each sets the ids of its avatar, title, click
        // target and colour header, which are filled in after the branch.
        boolean isInitiative = workItem.equals("Initiative");
        if (isInitiative) {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_initiative_item);
            // The stored progress value is shown as a percentage, for example 40 becomes "40%".
            rv.setTextViewText(R.id.initiative_view_color_percent_text, childrenProgress.toString() + "%");
            rv.setTextColor(R.id.initiative_view_color_percent_text, textColor);


            // All counters stay zero when the JSON is empty; if parsing fails partway, the counts
            // gathered before the failure are still displayed.
            int backlog = 0, requested = 0, progress = 0, done = 0, archive = 0, blocked_ = 0;
            if (childrenJson.length() > 0) {
                try {
                    JSONArray array = new JSONArray(childrenJson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        // Blocked is counted separately from the section, so a blocked child in
                        // section 3 adds one to both the blocked and the progress counts.
                        boolean blocked_child = object.optInt("blocked") == 1;
                        if (blocked_child) {
                            blocked_++;
                        }

                        // Count children per board section
                        switch (object.optInt("section")) {
                            // Only sections 1 to 5 are counted; a child with another value, or
                            // with no section key so that optInt returns 0, appears in no section
                            // count.
                            case 1:
                                backlog++;
                                break;
                            case 2:
                                requested++;
                                break;
                            case 3:
                                progress++;
                                break;
                            case 4:
                                done++;
                                break;
                            case 5:
                                archive++;
                                break;
                        }
                    }
                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().log("Could not parse child cards.");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


            rv.setTextViewText(R.id.initiative_view_children_backlog, String.valueOf(backlog));
            rv.setTextViewText(R.id.initiative_view_children_requested, String.valueOf(requested));
            rv.setTextViewText(R.id.initiative_view_children_progress, String.valueOf(progress));
            rv.setTextViewText(R.id.initiative_view_children_done, String.valueOf(done));
            rv.setTextViewText(R.id.initiative_view_children_archive, String.valueOf(archive));
            rv.setTextViewText(R.id.initiative_view_children_blocked, String.valueOf(blocked_));

            idAvatar = R.id.initiative_view_avatar;
            idTitle = R.id.initiative_view_title;
            idContainer = R.id.initiative_view_container;
            // On initiatives the percent text view doubles as the colour header, so the card
            // colour becomes its background.
            idColorHeader = R.id.initiative_view_color_percent_text;
        } else {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_card_item);
            rv.setTextViewText(R.id.task_item_view_assignee, assignee);
            rv.setTextViewText(R.id.task_item_view_taskId, taskId);

            rv.setTextColor(R.id.task_item_view_assignee, textColor);
            rv.setTextColor(R.id.task_item_view_taskId, textColor);

            idAvatar = R.id.task_item_view_avatar;
            idColorHeader = R.id.task_item_color_header;
            idTitle = R.id.task_item_view_title;
            idContainer = R.id.task_item_view_container;

            // Each RemoteViews is built from a fresh layout, so tasks that are not blocked keep
            // the layout's own icon visibility and background.
            if (blocked != 0) {
                rv.setViewVisibility(R.id.task_item_view_blocked_icon_container, View.VISIBLE);
                rv.setInt(R.id.task_item_view_container, "setBackgroundColor", ContextCompat.getColor(mContext, R.color.blocked_background));
            }

            // Set up the priority dynamically
            int color_id;
            // Upper-casing makes the match case-insensitive, so "high" selects the high colour;
            // any unrecognised value falls back to the average colour.
            if (TextUtils.equals(priority.toUpperCase(Locale.getDefault()), "LOW")) {
                color_id = R.color.priority_low;
            } else if (TextUtils.equals(priority.toUpperCase(Locale.getDefault()), "AVERAGE")) {
                color_id = R.color.priority_average;
            } else if (TextUtils.equals(priority.toUpperCase(Locale.getDefault()), "HIGH")) {
                color_id = R.color.priority_high;
            } else if (TextUtils.equals(priority.toUpperCase(Locale.getDefault()), "CRITICAL")) {
                color_id = R.color.priority_critical;
            } else {
                color_id = R.color.priority_average;
            }

            rv.setInt(R.id.task_item_view_priority, "setBackgroundColor", ContextCompat.getColor(mContext, color_id));
            // The vector icons are rasterised to bitmaps before being set on the views.
            rv.setImageViewBitmap(R.id.task_item_view_subtasks_icon,
                    ImageUtils.getBitmapFromVectorDrawable(mContext, R.drawable.ic_playlist_add_check_black_24dp));
            rv.setImageViewBitmap(R.id.task_item_view_comments_icon,
                    ImageUtils.getBitmapFromVectorDrawable(mContext, R.drawable.ic_chat_bubble_black_24dp));
            rv.setImageViewBitmap(R.id.task_item_view_deadline_icon,
                    ImageUtils.getBitmapFromVectorDrawable(mContext, R.drawable.ic_today_black_24dp));
            rv.setImageViewBitmap(R.id.task_item_view_attachments_icon,
                    ImageUtils.getBitmapFromVectorDrawable(mContext, R.drawable.ic_attachment_black_24dp));

            // Set up the subtasks
            if (subtasks == 0) {
                // Zero subtasks hides both the text and the icon; the text is still set to "0/0"
                // so the hidden view has a value.
                rv.setTextViewText(R.id.task_item_view_subtasks_text, "0/0");
                rv.setViewVisibility(R.id.task_item_view_subtasks_text, View.INVISIBLE);
                rv.setViewVisibility(R.id.task_item_view_subtasks_icon, View.INVISIBLE);
            } else {
                // Shows completed then remaining subtasks: five subtasks with two complete gives
                // "2/3".
                rv.setTextViewText(R.id.task_item_view_subtasks_text, Integer.toString(subtasksComplete)
                        + "/" +
                        Integer.toString((subtasks - subtasksComplete)));
                rv.setViewVisibility(R.id.task_item_view_subtasks_text, View.VISIBLE);
                rv.setViewVisibility(R.id.task_item_view_subtasks_icon, View.VISIBLE);
            }

            // Set up the comments
            if (comments == 0) {
                rv.setTextViewText(R.id.task_item_view_comments_text, "0");
                rv.setViewVisibility(R.id.task_item_view_comments_text, View.INVISIBLE);
                rv.setViewVisibility(R.id.task_item_view_comments_icon, View.INVISIBLE);
            } else {
                rv.setTextViewText(R.id.task_item_view_comments_text, comments.toString());
                rv.setViewVisibility(R.id.task_item_view_comments_text, View.VISIBLE);
                rv.setViewVisibility(R.id.task_item_view_comments_icon, View.VISIBLE);
            }

            // Set up the deadline
            if (TextUtils.isEmpty(deadline)) {
                // An empty or null deadline hides the text and icon behind a placeholder date.
                rv.setTextViewText(R.id.task_item_view_deadline_text, "01 Jan");
                rv.setViewVisibility(R.id.task_item_view_deadline_text, View.INVISIBLE);
                rv.setViewVisibility(R.id.task_item_view_deadline_icon, View.INVISIBLE);
            } else {
                try {
                    // The deadline is parsed with the API date format and shown in the shorter
                    // task-item format; if parsing fails, only the exception is recorded and the
                    // deadline views keep the layout defaults.
                    Date date = General.getApiDateFormat().parse(deadline);
                    rv.setTextViewText(R.id.task_item_view_deadline_text, General.getTaskItemDateFormat().format(date));
                    rv.setViewVisibility(R.id.task_item_view_deadline_text, View.VISIBLE);
                    rv.setViewVisibility(R.id.task_item_view_deadline_icon, View.VISIBLE);

                    // Mark deadline as overdue
                    if (date != null && date.getTime() < System.currentTimeMillis() - 86400000L) {
                        rv.setTextColor(R.id.task_item_view_deadline_text,
                                mContext.getResources().getColor(R.color.brown));
                    } else {
                        rv.setTextColor(R.id.task_item_view_deadline_text,
                                mContext.getResources().getColor(R.color.task_item_icon_tint));
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // set up attachments
            if (attachments == 0) {
                rv.setTextViewText(R.id.task_item_view_attachments_text, "0");
                rv.setViewVisibility(R.id.task_item_view_attachments_text, View.INVISIBLE);
                rv.setViewVisibility(R.id.task_item_view_attachments_icon, View.INVISIBLE);
            } else {
                rv.setTextViewText(R.id.task_item_view_attachments_text, attachments.toString());
                rv.setViewVisibility(R.id.task_item_view_attachments_text, View.VISIBLE);
                rv.setViewVisibility(R.id.task_item_view_attachments_icon, View.VISIBLE);
            }
        }

        rv.setTextViewText(idTitle, title);

        // Set the color header
        if (color != null && !color.equals("null")) rv.setInt(idColorHeader, "setBackgroundColor", colorValue);

        Bitmap imageBitmap = null;
        try {
            float dimens = mContext.getResources().getDimension(R.dimen.widget_avatar_size);
            int size = (int) General.convertDpToPixel(dimens);
            // submit(...).get() blocks until Glide has loaded and circle-cropped the avatar. Any
            // exception, for instance from a missing or unreachable URL, leaves imageBitmap null,
            // and the round default avatar is used instead.
            imageBitmap = GlideApp.with(mContext.getApplicationContext()).asBitmap()
                    .load(avatarUrl).apply(RequestOptions.circleCropTransform()).submit(size, size).get();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not load avatar");
        }

        if (imageBitmap != null) {
            rv.setBitmap(idAvatar, "setImageBitmap", imageBitmap);
        } else {
            Bitmap bitmap = ImageUtils.getCircularBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar));
            rv.setBitmap(idAvatar, "setImageBitmap", bitmap);
        }

        // These extras go into a fill-in intent that the widget host merges into the collection's
        // click template when the card is tapped.
        Bundle extras = new Bundle();

        extras.putLong("EXTRA_KEY_BOARD_ID", boardId);
        // A subtask with a parent opens its parent task and passes its own id as the subtask id;
        // every other item passes its own id as the task id.
        if (workItem.equals("Subtask") && parentId != null && !parentId.isEmpty()) {
            extras.putLong("EXTRA_KEY_TASK_ID", Long.valueOf(parentId));
            extras.putLong("EXTRA_KEY_SUBTASK_ID", Long.valueOf(taskId));
        } else {
            extras.putLong("EXTRA_KEY_TASK_ID", Long.valueOf(taskId));
        }

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        rv.setOnClickFillInIntent(idContainer, fillInIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types match the two layouts getViewAt can return, for initiatives and for task
        // cards.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions in the cursor, not task ids.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // This triggers when notifyAppWidgetViewDataChanged is called
        String query = SearchFilterWidget.loadQuery(mContext, mAppWidgetId);
        // The same value is sent with the search and compared by the receiver, tying the result
        // broadcast to this factory.
        lastRequestCode = System.identityHashCode(this);

        // Refresh the data
        LornebexService.searchTasksWithQuery(mContext, lastRequestCode, query);

        // Wait up to 60 seconds for the search result
        int timeout = 60;
        // The flag is polled once a second and the loop ends when the receiver clears it or after
        // 60 polls, so this returns within about a minute even when no reply comes; an interrupt
        // also ends the wait early.
        dataIsLoading = true;
        try {
            while (dataIsLoading && timeout > 0) {
                Thread.sleep(1000);
                timeout--;
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Trigger widget update so new data will be shown
        Intent intent = new Intent(mContext, SearchFilterWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Queries the visible tasks whose ids are in taskIds, newest id first, with the columns that
     * getViewAt reads.
     */
    private Cursor loadCursor() {
        String[] projection = new String[] {
                LornebexContentProvider.KEY_TASKS_ID,
                LornebexContentProvider.KEY_TASKS_BOARD_ID,
                LornebexContentProvider.KEY_TASKS_ASSIGNEE,
                LornebexContentProvider.KEY_TASKS_TITLE,
                LornebexContentProvider.KEY_TASKS_COLOR,
                LornebexContentProvider.KEY_TASKS_PRIORITY,
                LornebexContentProvider.KEY_TASKS_SUBTASKS,
                LornebexContentProvider.KEY_TASKS_SUBTASKSCOMPLETE,
                LornebexContentProvider.KEY_TASKS_COMMENTS_COUNT,
                LornebexContentProvider.KEY_TASKS_ATTACHMENTS,
                LornebexContentProvider.KEY_TASKS_DEADLINE,
                LornebexContentProvider.KEY_TASKS_POSITION,
                LornebexContentProvider.KEY_TASKS_LOGGEDTIME,
                LornebexContentProvider.KEY_TASKS_SIZE,
                LornebexContentProvider.KEY_TASKS_COLUMN_ID,
                LornebexContentProvider.KEY_TASKS_LANE_ID,
                LornebexContentProvider.KEY_TASKS_BLOCKED,
                LornebexContentProvider.KEY_TASKS_WORK_ITEM,
                LornebexContentProvider.KEY_TASKS_TASK_PARENT_ID,
                LornebexContentProvider.KEY_USERNAMES_AVATAR_URL,
                LornebexContentProvider.KEY_TASKS_CHILD_CARDS,
                LornebexContentProvider.KEY_TASKS_CHILD_CARDS_PROGRESS
        };

        Uri contentUri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;

        // An empty id list is replaced by the single id 0, so the IN list always gets at least one
        // placeholder rather than none.
        long[] idsArray = new long[] { 0 };
        if (taskIds != null && taskIds.length > 0) idsArray = taskIds;

        String inClause = LornebexContentProvider.KEY_TASKS_ID + " IN " + LornebexContentProvider.createArgumentPlaceholders(idsArray.length);
        String visibleClause = LornebexContentProvider.KEY_TASKS_ISVISIBLE + "=?";
        String selection = inClause + " AND " + visibleClause;

        // Arguments are the ids in order followed by "1" for the visibility test; for ids {7, 3}
        // they are "7", "3" and "1".
        String[] argSelection = new String[idsArray.length + 1];
        for (int i = 0; i < idsArray.length; i++) {
            argSelection[i] = Long.valueOf(idsArray[i]).toString();
        }
        argSelection[idsArray.length] = "1";

        String orderBy = LornebexContentProvider.KEY_TASKS_ID + " DESC";

        return mContext.getContentResolver().query(contentUri, projection, selection, argSelection, orderBy);
    }
    private BroadcastReceiver getNetworkReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                // Results for other request codes, such as searches started by other components,
                // are ignored.
                if (requestCode != lastRequestCode) return;

                // A failed search only stops the wait; the previous ids and cursor stay in place.
                if (!intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                    dataIsLoading = false;
                    return;
                }


                // Show at most 100 tasks
                long[] allTaskIds = intent.getLongArrayExtra(LornebexService.EXTRA_TASK_IDS);
                // A success without an id array keeps the previous ids but still reloads the
                // cursor.
                if (allTaskIds != null) {
                    // Keeps the first 100 ids in the order they were sent; a result with 250 ids
                    // is cut down to its first 100.
                    int length = allTaskIds.length < 100 ? allTaskIds.length : 100;
                    taskIds = new long[length];
                    System.arraycopy(allTaskIds, 0, taskIds, 0, taskIds.length);
                }

                // LocalBroadcastManager delivers on the main thread, while onDataSetChanged is
                // waiting on another thread for this. The cursor it replaces is closed.
                Cursor previous = mCursor;
                // Loading the new cursor before closing the old one leaves mCursor valid at every
                // moment; the flag is cleared last, so onDataSetChanged stops waiting only after
                // the new cursor is in place.
                mCursor = loadCursor();
                if (previous != null) previous.close();
                dataIsLoading = false;
            }
        };
    }

}
