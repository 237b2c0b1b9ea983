/*
 * Shows the cards linked to a task in a pull-to-refresh list. A refresh asks LornebexService for
 * the linked card ids under request 136, and the local broadcast reply either ends loading or asks
 * for those tasks under request 137. Once that second reply arrives, a CursorLoader reads the link
 * rows for this task from the content provider, ordered by link position, and the adapter binds
 * them. The dataIsLoaded and dataIsLoading flags decide whether onResume only re-queries the local
 * data or fetches from the service again. Tapping a row opens TaskDetailsActivity for that card,
 * using ids that bindView stores as view tags.
 */
package com.lornebex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Task;
import com.lornebex.android.Utilities.General;

public class TaskDetailsLinksFragment extends Fragment implements TaskDetailsInterface, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onCreateView with no cursor; it gets its cursor only through the loader
     * callbacks.
     */
    LinksListViewAdapter linksViewAdapter;
    ListView listView;
    TextView errorView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Listens for service replies; it is registered only between onResume and onPause, so replies
     * are handled only while the fragment is resumed.
     */
    BroadcastReceiver networkReceiver;
    Task task;
    View view;

    /**
     * True after a fetch has fully succeeded, so the local data can be re-queried without a new
     * network fetch.
     */
    boolean dataIsLoaded = false;
    /**
     * True from onRefresh until a reply ends the fetch or the fragment pauses; it keeps onResume
     * from starting a second fetch.
     */
    boolean dataIsLoading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // autoRequery is true, so the adapter itself watches its cursor for content changes.
        linksViewAdapter = new LinksListViewAdapter(getActivity(), null, true);

        view = inflater.inflate(R.layout.fragment_task_links, container, false);
        listView = view.findViewById(R.id.task_links_list);
        errorView = view.findViewById(R.id.task_links_error);
        listView.setAdapter(linksViewAdapter);
        listView.setOnItemClickListener(getOnClickListener());

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.red);

        networkReceiver = getNetworkReceiver();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // setTask must be called before the fragment is attached. Without a task the host activity
        // is finished.
        if(task == null) {
            super.onAttach(activity);
            if(getActivity() != null)
                getActivity().finish();
        }
        else {
            super.onAttach(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);

        // The receiver is created in onCreateView, which runs before the first onResume, so the
        // null check only matters if the view was never created.
        if(getActivity()!= null && networkReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(networkReceiver, filter);
        }

        // After a successful fetch, restartLoader throws away the old loader and queries the
        // provider again instead of calling the service.
        if(dataIsLoaded) {
            getLoaderManager().restartLoader(0, null, this);
        }
        else if(!dataIsLoading) {
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A reply that comes while paused is not seen, so the next onResume fetches again
        dataIsLoading = false;

        if (getActivity() != null && networkReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // findItem returns null if the host menu has no save action, and the next line would then
        // throw.
        MenuItem item = menu.findItem(R.id.action_save);
        item.setVisible(false);
    }

    @Override
    public void onRefresh() {
        dataIsLoading = true;
        // The spinner is switched on through post, so it is set once the pending work on the
        // view's message queue has run, even when this is called before the layout is shown.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        // Reads the task id, so it relies on onAttach having kept a non-null task.
        LornebexService.getLinkedCards(getActivity(), 136, task.getTaskId());
    }

    @Override
    public void setTask(int operation, Task task) {
        this.task = task;
    }

    @Override
    public Task getTask() {
        return task;
    }

    private AdapterView.OnItemClickListener getOnClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent =  new Intent(getActivity(), TaskDetailsActivity.class);
                // The ids come from the tags bindView set on this row; a row without them puts
                // null extras in the intent.
                intent.putExtra("EXTRA_KEY_TASK_ID", (Long) view.getTag(R.id.KEY_TASK_ID));
                intent.putExtra("EXTRA_KEY_BOARD_ID", (Long) view.getTag(R.id.KEY_BOARD_ID));
                intent.putExtra(TaskDetailsActivity.EXTRA_KEY_OPERATION, TaskDetailsActivity.OPERATION_EDIT);
                intent.putExtra(TaskDetailsActivity.EXTRA_KEY_TAB, TaskDetailsActivity.TAB_DETAILS);
                startActivity(intent);
            }
        };
    }

    private BroadcastReceiver getNetworkReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing request code reads as 0 and is ignored, as is any code other than this
                // fragment's two requests.
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                if(requestCode != 136 && requestCode != 137) {
                    return;
                }

                if(intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                    errorView.setVisibility(View.GONE);
                    if(requestCode == 136) {
                        // The first reply only lists the linked ids. If it lists some, they are
                        // fetched under request 137; if it lists none, loading ends at once and
                        // the empty list is shown.
                        long[] tasks = intent.getLongArrayExtra(LornebexService.EXTRA_TASK_IDS);
                        if(tasks.length > 0)
                            LornebexService.getTasksWithIds(getActivity(), 137, tasks);
                        else {
                            onDataLoaded();
                        }
                    }
                    else if(requestCode == 137) {
                        onDataLoaded();
                    }
                }
                else {
                    // On failure both flags are cleared, so the next onResume calls onRefresh
                    // again, and the server's message replaces the list's error text.
                    dataIsLoaded = false;
                    dataIsLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
                    errorView.setText(serverMessage);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void onDataLoaded() {
        dataIsLoaded = true;
        dataIsLoading = false;
        swipeRefreshLayout.setRefreshing(false);
        // initLoader creates loader 0 the first time. If it already exists, the loader is kept and
        // its last result is delivered again, which is why onResume uses restartLoader to force a
        // new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = LornebexContentProvider.CONTENT_CARD_LINKS_URI;

        String[] projection = {LornebexContentProvider.KEY_TASKS_TITLE};

        String selection = LornebexContentProvider.KEY_LINKS_CARD_ID + "=?";
        // Only link rows whose card id equals this task's id are returned.
        String[] selectionArgs = {Long.toString(task.getTaskId())};
        String sortOrder = LornebexContentProvider.KEY_LINKS_POSITION;

        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it, because the loader owns and
        // closes the cursors it delivers.
        linksViewAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        linksViewAdapter.swapCursor(null);
    }

    private class LinksListViewAdapter extends CursorAdapter {
        LinksListViewAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.card_link_item_view, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView cardTitle = view.findViewById(R.id.cl_card_title);
            AppCompatImageView imageView = view.findViewById(R.id.cl_link_type_icon);

            // Reads the card's id, board id, link type and column id along with the title, so each
            // column must be present in the cursor.
            String title = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_TITLE));
            Long id = cursor.getLong(cursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_ID));
            Long boardId = cursor.getLong(cursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BOARD_ID));
            String link_type = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_LINKS_LINK_TYPE));
            String column_id = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_COLUMN_ID));

            cardTitle.setText(title);
            // The link type picks a level on the icon drawable, for example "Child" becomes 2
            // after lowercasing. The icon background colour comes from the section that the card's
            // column id maps to.
            imageView.setImageLevel(getImageLevel(link_type));
            Drawable background = General.getColorDrawableForSection(context, General.getSectionFromColumnId(column_id));
            imageView.setBackground(background);
            // These tags are what the item click listener reads to open the linked card.
            view.setTag(R.id.KEY_TASK_ID, id);
            view.setTag(R.id.KEY_BOARD_ID, boardId);
        }
    }

    /**
     * Maps a link type name to a drawable level without regard to case. Null and any unknown name
     * give 0; "parent" through "successor" give 1 to 5.
     */
    private int getImageLevel(String linkType) {
        if(linkType == null)
            return 0;

        switch (linkType.toLowerCase()) {
            case "parent":
                return 1;
            case "child":
                return 2;
            case "relative":
                return 3;
            case "mirror":
                return 4;
            case "successor":
                return 5;
            default:
                return 0;
        }
    }
}
