/*
 * Lists saved search filters, either for editing inside the app or for choosing one for a
 * home-screen widget. onCreate switches to WIDGET mode when the launching intent carries a widget
 * id, then registers a local receiver and asks LornebexService for the saved filters. On a
 * successful broadcast, the list is loaded from SearchFiltersManager and bound to
 * SearchFiltersAdapter with drag and swipe support; a failed broadcast shows an error dialog. In
 * IN_APP mode, leaving through back or home stores the on-screen order and enabled flags. In
 * WIDGET mode, tapping a row sends the chosen filter id to SearchFilterWidget and finishes with
 * RESULT_OK.
 */
package com.lornebex.android;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Data.SearchFiltersManager;
import com.lornebex.android.Model.SearchFilter;
import com.lornebex.android.Utilities.General;
import com.lornebex.android.Widgets.SearchFilterWidget;

import java.util.ArrayList;

public class SearchListsSetupActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    ProgressBar mProgressBar;
    SearchFiltersSetupType mType = SearchFiltersSetupType.IN_APP;
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Null until a successful load. Afterwards it is the same list the adapter edits, so saving
     * reads the user's changes directly.
     */
    ArrayList<SearchFilter> mSearchFilters;
    BroadcastReceiver mNetworkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            mType = SearchFiltersSetupType.WIDGET;
            // Set first so leaving without picking a row reports a cancelled widget configuration;
            // only a row click replaces it with RESULT_OK.
            setResult(RESULT_CANCELED);
            setTitle("Select a filter:");
        }

        setContentView(R.layout.activity_search_lists_setup);
        mRecyclerView = findViewById(R.id.sls_recycler_view);
        mProgressBar = findViewById(R.id.sls_progress_bar);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        IntentFilter networkBroadcastFilter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        mNetworkReceiver = getNetworkReceiver();
        // Registered before the request is sent, so the reply broadcast cannot be missed. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver, networkBroadcastFilter);

        mProgressBar.setVisibility(View.VISIBLE);
        LornebexService.getSavedSearchFilters(this,
                135);
    }

    @Override
    public void onDestroy(){
        // Null only if onCreate did not reach registration.
        if (mNetworkReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_lists_setup, menu);

        MenuItem infoMenuItem = menu.findItem(R.id.action_info);
        Drawable infoIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_info_outline_white_24dp, null);
        infoMenuItem.setIcon(infoIcon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            saveAndFinish();
            return true;
        } else if (id == R.id.action_info) {
            showInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is intercepted so IN_APP edits are saved before the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    void saveAndFinish() {
        // WIDGET mode saves nothing and leaves the cancelled result in place.
        if (mType == SearchFiltersSetupType.IN_APP) {
            saveSearchFilters();
            setResult(RESULT_OK);
        }

        finish();
    }

    void saveSearchFilters() {
        // Leaving before the filters have loaded saves nothing.
        if (mSearchFilters == null) return;

        // Each filter's order is rewritten from its list position. After a drag to [B, C, A], the
        // values become B=0, C=1, A=2.
        for (int i = 0; i < mSearchFilters.size(); i++)
            mSearchFilters.get(i).order = i;

        SearchFiltersManager.updateSearchFiltersInDatabase(this, mSearchFilters);
    }

    void showInfo(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(getString(R.string.action_info));
        alertDialog.setMessage(getString(R.string.search_lists_info));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
        alertDialog.show();
    }

    void setupRecyclerView() {

        // The boolean is true only in IN_APP mode and is handed to SearchFiltersManager as its
        // second argument.
        mSearchFilters = SearchFiltersManager.getAllSearchFilters(this,
                mType == SearchFiltersSetupType.IN_APP);

        View.OnClickListener listener = null;
        if (mType == SearchFiltersSetupType.WIDGET)
            listener = getWidgetConfigurationOnClickListener();

        SearchFiltersAdapter adapter = new SearchFiltersAdapter(mSearchFilters, mType, listener);

        ItemTouchHelper.Callback callback =
                new SwipeAndDragHelper(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        // The adapter gets the helper before any row can be touched, so its reorder handles can
        // start drags. The helper is attached after the adapter is set.
        adapter.setTouchHelper(touchHelper);

        mRecyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(mRecyclerView);
    }

    private BroadcastReceiver getNetworkReceiver() {

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner is hidden whatever the outcome.
                mProgressBar.setVisibility(View.GONE);

                // A missing status extra counts as failure.
                boolean isSuccessful = intent.getBooleanExtra(
                        LornebexService.EXTRA_FUNCTION_STATUS, false);

                if (isSuccessful) {
                    setupRecyclerView();
                } else {
                    showError(intent);
                }
            }
        };
    }

    private void showError(Intent errorIntent) {
        String errorMessage = LornebexService.extractErrorMessage(this, errorIntent);
        General.showErrorDialog(this, getString(R.string.error_getting_search_filters),
                errorMessage, true);
    }

    private View.OnClickListener getWidgetConfigurationOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked row's layout position indexes the same list the adapter displays.
                int itemPosition = mRecyclerView.getChildLayoutPosition(v);
                SearchFilter selectedFilter = mSearchFilters.get(itemPosition);

                // Sends the widget update broadcast with the selected filter id before finishing,
                // so the widget is drawn with its filter.
                Intent intent = new Intent(getApplicationContext(), SearchFilterWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                intent.putExtra("com.lornebex.android.searchfilterwidget.EXTRA_FILTER_ID", selectedFilter.id);
                sendBroadcast(intent);

                Intent resultIntent = new Intent();
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultIntent);

                finish();
            }
        };
    }

}
