/*
 * Lets the user log time against a task and browse that task's worklog on a two-tab screen. The
 * task and board ids come from the fragment arguments in onAttach. Two cursor loaders then fill
 * the task spinner (the task and its subtasks) and the worklog list, and onLoadFinished routes
 * each result by loader identity. The log button checks the entered amount, converts it to hours,
 * registers a local broadcast receiver, shows a progress dialog and calls LornebexService.logTime
 * with request code 122. The receiver follows a successful log with a task-details refresh (code
 * 121), whose reply closes the dialog, recomputes the total hours and switches to the worklog
 * scrolled to its last row.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Utilities.General;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LogTimeLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	TabHost mTabHost;
	Spinner mTaskSpinner;
	/**
	 * Kept so onLoadFinished and onLoaderReset can tell, by reference, which loader delivered a
	 * cursor.
	 */
	Loader<Cursor> mTaskSpinnerLoader;
	SpinnerAdapter mTaskSpinnerAdapter;

	Loader<Cursor> mWorkLogLoader;
	WorklogAdapter mWorklogAdapter;

	TextView mTotalTimeTextView;
	ListView mWorklogListView;

	LogTimeListener listener;
	Spinner timeunit;
	Button logtime;
	EditText time;
	EditText description;
	ProgressDialog progress;
	DatePicker mDatePicker;

	/**
	 * Labels from the time unit resource array, matched against the literal strings "Minutes",
	 * "Hours" and "Days" to find spinner positions.
	 */
	List<String> mTimeUnits;

	/**
	 * These ids also serve as switch case labels in onCreateLoader, which needs them to be final
	 * constants.
	 */
	final int mTaskLoaderID = 0;
	final int mWorklogLoaderID = 1;

	/**
	 * Bundle.getLong returns 0 when the key is absent, so a missing argument queries task id 0
	 * rather than failing.
	 */
	Long mTaskID;
	Long mBoardID;

	BroadcastReceiver lornebexReceiver;

	/**
	 * The attached activity, used to build dialogs and to call the service.
	 */
	Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Read before any loader is created, since onCreateLoader builds both selections from
		// mTaskID.
		mTaskID = getArguments().getLong("EXTRA_KEY_TASK_ID");
		mBoardID = getArguments().getLong("EXTRA_KEY_BOARD_ID");
		context = activity;

		// onCreateView calls initLoader again with the same id, and a second call with an existing
		// id reuses this loader instead of creating another.
		getLoaderManager().initLoader(mTaskLoaderID, null, this);

		// Loaded here, before onCreateView, which needs it to preselect Hours.
		mTimeUnits = Arrays.asList(getResources().getStringArray(R.array.logtime_time_units));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		// Tab index 0 is the entry form and index 1 the worklog, which switchToWorklog relies on.
		View rootView = inflater.inflate(R.layout.fragment_logtime_log, parent, false);

		mTabHost = rootView.findViewById(R.id.logtime_tab_host);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		mTabHost.setup();

		TabHost.TabSpec spec1 = mTabHost.newTabSpec("New Entry");
		spec1.setContent(R.id.logtime_tab1);
		spec1.setIndicator("New Entry");
		
		mTabHost.addTab(spec1);

		TabHost.TabSpec spec2 = mTabHost.newTabSpec("Worklog");
		spec2.setContent(R.id.logtime_tab2);
		spec2.setIndicator("Worklog");
		mTabHost.addTab(spec2);
		
		// Touching the background hides the soft keyboard; getCurrentFocus can be null, and the
		// catch absorbs that.
		rootView.findViewById(R.id.logtime_background)
				.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent ev) {
						try {
							InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
									Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
									0);
						} catch (Exception e) {
							// Expected to fail when background get tap, but we
							// don't want the app to crash
						}
						// Returning false leaves the touch unconsumed, so other handlers still
						// receive it.
						return false;
					}
				});

		// Replies from LornebexService are told apart by the request code passed to each call: 122
		// is the logTime reply and 121 the follow-up task-details reply.
		lornebexReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
				boolean status = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);

				if (requestCode == 122) {
					if (status) {
						// After a successful log the task details are reloaded so the history
						// includes the new entry; the progress dialog stays open until that 121
						// reply arrives.
						LornebexService.getTaskDetails(context, 121, mBoardID, mTaskID, true, true);
					} else {
						closeProgress();

						// On failure the service supplies a string resource id for the message
						// and, separately, the server's own text.
						int errorMessageID = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
						String errorMessage = getString(errorMessageID);
						String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);

						General.showErrorDialog(getActivity(), errorMessage, serverMessage, false);
					}
				} else if (requestCode == 121) {
					// This runs whether or not the refresh succeeded, so the total and the worklog
					// tab update either way; a failure only adds a dialog saying the time was
					// logged but the worklog was not updated.
					closeProgress();
					updateTotalLoggedHours();
					switchToWorklog();
					scrollWorklogToBottom();
					
					if (!status) {
						String errorMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
						General.showErrorDialog(getActivity(),
								context.getString(R.string.time_logged_worklog_not_updated), errorMessage, false);
					}

				}
			}
		};

		// The host activity must implement LogTimeListener, or this cast throws
		// ClassCastException.
		listener = (LogTimeListener) getActivity();
		
		//Task tab
		mTaskSpinner = rootView.findViewById(R.id.logtime_log_task);
		time = rootView.findViewById(R.id.logtime_log_time);
		timeunit = rootView.findViewById(R.id.logtime_log_timeunit);
		timeunit.setSelection(mTimeUnits.indexOf("Hours"));
		description = rootView.findViewById(R.id.logtime_log_description);
		logtime = rootView.findViewById(R.id.logtime_log_logtime);
		mDatePicker = rootView.findViewById(R.id.logtime_date_picker);
		
		logtime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field gets its own alert before any parsing.
				if (TextUtils.isEmpty(time.getText().toString())) {
					AlertDialog alert = new AlertDialog.Builder(context).
							setIcon(R.mipmap.ic_launcher).
							setCancelable(false).
							setTitle(R.string.app_name).
							setPositiveButton(android.R.string.ok, null).
							setMessage(R.string.youneedputlogtime).create();
					alert.show();
					return;
				}

				float time_result;
				try {
					time_result = Float.parseFloat(time.getText().toString());
				} catch (NumberFormatException e) {
					// Text that is no number, such as ".", gets the minimum value alert below
					time_result = 0;
				}
				// Converts the amount to hours: 90 Minutes gives 1.5, and 2 Days gives 16 because
				// a day counts as 8 hours; any other position leaves the number as entered.
				int pos = timeunit.getSelectedItemPosition();

				if (pos == mTimeUnits.indexOf("Minutes")) {
					time_result = time_result / 60;
				} else if (pos == mTimeUnits.indexOf("Hours")) {
					time_result = time_result * 1;
				} else if (pos == mTimeUnits.indexOf("Days")) {
					time_result = time_result * 8;
				}

				// Only amounts in (0, 100000] hours after conversion are sent; for example 0 gets
				// the minimum alert, and 12501 Days (100008 hours) gets the maximum alert.
				if (time_result <= 0 || time_result > 100000) {
					int message_id;
					if (time_result <= 0) {
						message_id = R.string.logtime_min_value_alert;
					} else {
						message_id = R.string.logtime_max_value_alert;
					}
					
					AlertDialog alert = new AlertDialog.Builder(context).
							setIcon(R.mipmap.ic_launcher).
							setCancelable(false).
							setTitle(R.string.app_name).
							setPositiveButton(android.R.string.ok, null).
							setMessage(message_id).create();
					alert.show();
					return;
				}

				// The receiver is registered only when time is actually submitted. That is why
				// onDestroyView has to tolerate a receiver that was never registered. A second log
				// replaces the earlier registration, so each reply is handled once.
				IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
				LocalBroadcastManager.getInstance(context).unregisterReceiver(lornebexReceiver);
				LocalBroadcastManager.getInstance(context).registerReceiver(lornebexReceiver, filter);

				showProgress(R.string.loggingtime);				

				// Takes the day chosen in the picker; see getDateFromDatePicker for the time of
				// day.
				Date date = getDateFromDatePicker();
				
				// Sends the amount in hours with request code 122, the code the receiver matches
				// for the log reply.
				LornebexService.logTime(context, 122, mTaskID, time_result, description.getText()
						.toString(), date);
			}
		});

		getLoaderManager().initLoader(mTaskLoaderID, null, this);
		// Starts with no cursor; onLoadFinished supplies one when the task loader delivers.
		mTaskSpinnerAdapter = new SpinnerAdapter(getActivity(), null, true);
		mTaskSpinner.setAdapter(mTaskSpinnerAdapter);

		//Worklog tab
		getLoaderManager().initLoader(mWorklogLoaderID, null, this);
		mWorklogAdapter = new WorklogAdapter(getActivity(), null, true);
		mWorklogListView = rootView.findViewById(R.id.logtime_worklog_list);
		mWorklogListView.setAdapter(mWorklogAdapter);
		mTotalTimeTextView = rootView.findViewById(R.id.logtime_total_time);
		// Runs a synchronous query, so the total is shown as soon as the view is created, before
		// any loader result.
		updateTotalLoggedHours();

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (lornebexReceiver != null) {
			try {
				// getActivity is still attached during onDestroyView, so the same
				// LocalBroadcastManager instance used for registration is reached.
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(lornebexReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver is not registered, do nothing
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> returnLoader = null;

		switch (loaderId) {
		case mTaskLoaderID:
			
			// Matches the task row itself or any row whose subtask parent id is the task; no sort
			// order is given, so row order is left to the provider.
			String SELECTION = LornebexContentProvider.KEY_ID + " = " + mTaskID + " or "
					+ LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID + " = " + mTaskID;
			returnLoader = new CursorLoader(getActivity(), LornebexContentProvider.CONTENT_BOARD_TASKS_AND_SUBTASKS_URI,
					null, SELECTION, null, null);
			mTaskSpinnerLoader = returnLoader;
			break;

		case mWorklogLoaderID:

			Uri uri = LornebexContentProvider.CONTENT_BOARD_HISTORY_URI;
			String[] projection = { LornebexContentProvider.KEY_ID, LornebexContentProvider.KEY_HISTORY_AUTHOR,
					LornebexContentProvider.KEY_HISTORY_DETAILS, LornebexContentProvider.KEY_HISTORY_ENTRYDATE,
					LornebexContentProvider.KEY_HISTORY_EVENTTYPE, LornebexContentProvider.KEY_HISTORY_HISTORYEVENT };
			// Uses bound arguments to keep only visible history rows of type "Updates" with event
			// "Worklog updated" for this task.
			String selection = LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + "=? AND "
					+ LornebexContentProvider.KEY_HISTORY_ISVISIBLE + "=? AND "
					+ LornebexContentProvider.KEY_HISTORY_HISTORYEVENT + "=? AND "
					+ LornebexContentProvider.KEY_HISTORY_EVENTTYPE + "=?";
			String[] selectionArgs = { Long.toString(mTaskID), "1", "Worklog updated", "Updates" };
			// Oldest first, so the last list row is the newest entry, which scrollWorklogToBottom
			// depends on.
			String sortOrder = LornebexContentProvider.KEY_HISTORY_ENTRYDATE + " asc";

			returnLoader = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
			
			mWorkLogLoader = returnLoader;
			break;
		}

		return returnLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// changeCursor closes the previous cursor, while swapCursor hands the previous one back
		// without closing it.
		if (loader == mTaskSpinnerLoader) {
			mTaskSpinnerAdapter.changeCursor(cursor);
		} else if (loader == mWorkLogLoader) {
			mWorklogAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		if (loader == mTaskSpinnerLoader) {
			mTaskSpinnerAdapter.changeCursor(null);
		} else if (loader == mWorkLogLoader) {
			mWorklogAdapter.swapCursor(null);
		}
	}

	private void showProgress(int text_resource) {
		// Each call creates a new dialog and replaces the field; it cannot be cancelled by the
		// user, so only closeProgress, called from the receiver, dismisses it.
		progress = new ProgressDialog(context);
		progress.setMessage(getString(text_resource));
		progress.setCancelable(false);
		progress.show();
	}

	private void closeProgress() {
		progress.cancel();
	}

	private void switchToWorklog() {
		mTabHost.setCurrentTab(1);
	}

	private void scrollWorklogToBottom() {
		mWorklogListView.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the selection runs after the list has laid out its rows; getCount() -
				// 1 is the last row, the newest entry.
				mWorklogListView.setSelection(mWorklogListView.getCount() - 1);
			}
		});
	}

	private Date getDateFromDatePicker(){
		int day = mDatePicker.getDayOfMonth();
		int month = mDatePicker.getMonth();
		int year =  mDatePicker.getYear();

		// Calendar.set(year, month, day) keeps the current hour, minute and second; DatePicker and
		// Calendar both count months from zero, so no adjustment is needed.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		return c.getTime();
	}

	/**
	 * getView builds the closed spinner's view without indentation, while dropdown rows go through
	 * CursorAdapter's newView and bindView, where setIsSubTask applies the indent.
	 */
	private class SpinnerAdapter extends CursorAdapter {

		public SpinnerAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		public SpinnerAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					
			// CursorAdapter.getItem moves the shared cursor to this position before returning it,
			// so the reads below come from that row.
			Cursor c = (Cursor) getItem(position);

			SpinnerItemHolder holder;
			LogTimeTaskItemView itemView = (LogTimeTaskItemView) convertView;
			if (itemView == null) {
				itemView = new LogTimeTaskItemView(context);
				holder = new SpinnerItemHolder();	
				itemView.setTag(holder);
			} else {
				holder = (SpinnerItemHolder) itemView.getTag();
			}
			
			// Looked up again on every call, so the holder keeps only the latest references.
			holder.assignee = itemView.findViewById(R.id.logtimeitemview_assignee);
			holder.title = itemView.findViewById(R.id.logtimeitemview_task);
			
			long id = c.getLong(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
			String assignee_value = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_ASSIGNEE));
			String title_value = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_TITLE));			
			// Rows whose type column equals 2 are treated as subtasks.
			boolean issubtask = c.getInt(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_TYPE)) == 2;
			
			holder.taskid = id;
			holder.assignee.setText(assignee_value);		
			// Titles are stored as HTML; fromHtml strips the markup, and trim removes surrounding
			// whitespace such as trailing newlines.
			holder.title.setText(Html.fromHtml(title_value).toString().trim());		
			holder.issubtask = issubtask;
			
			return itemView;
			
		}

		@Override
		public void bindView(View view, Context viewContext, Cursor c) {

			SpinnerItemHolder holder = (SpinnerItemHolder) view.getTag();
			LogTimeTaskItemView itemView = (LogTimeTaskItemView) view;
			// Views from newView carry no tag, so a new holder is made for this call.
			if (holder == null) {
				holder = new SpinnerItemHolder();
			}
	
			holder.assignee = view.findViewById(R.id.logtimeitemview_assignee);
			holder.title = view.findViewById(R.id.logtimeitemview_task);
			
			long id = c.getLong(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
			String assignee_value = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_ASSIGNEE));
			String title_value = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_TITLE));
			boolean issubtask = c.getInt(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_TYPE)) == 2;
			
			holder.taskid = id;
			holder.assignee.setText(assignee_value);
			holder.title.setText(Html.fromHtml(title_value).toString().trim());
			holder.issubtask = issubtask;
			
			itemView.setIsSubTask(issubtask);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new LogTimeTaskItemView(context);
		}
	}

	private class WorklogAdapter extends CursorAdapter {

		public WorklogAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		public WorklogAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		/**
		 * Reads the five columns of the worklog loader's projection; getColumnIndexOrThrow throws
		 * if the projection ever drops one.
		 */
		@Override
		public void bindView(View view, Context viewContext, Cursor c) {
			HistoryItemView itemView = (HistoryItemView) view;

			String author = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_HISTORY_AUTHOR));
			String date = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_HISTORY_ENTRYDATE));
			String details = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_HISTORY_DETAILS));
			String eventType = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_HISTORY_EVENTTYPE));
			String historyEvent = c.getString(c.getColumnIndexOrThrow(LornebexContentProvider.KEY_HISTORY_HISTORYEVENT));

			itemView.setHistory(author, date, details, eventType, historyEvent);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new HistoryItemView(context);
		}
	}

	/**
	 * Queries the history synchronously on the calling thread and adds up the number that starts
	 * each "Worklog updated" detail before " hours". For example, "2.5 hours" gives posHours 3, so
	 * "2.5" is parsed and added. Text without " hours", or starting with it, is skipped. A prefix
	 * that is not a number is logged and reported to Crashlytics, and the loop continues.
	 */
	private void updateTotalLoggedHours() {
		Uri uri = LornebexContentProvider.CONTENT_BOARD_HISTORY_URI;
		String[] projection = { LornebexContentProvider.KEY_HISTORY_DETAILS,
				LornebexContentProvider.KEY_HISTORY_HISTORYEVENT };
		String selection = LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + "=? AND "
				+ LornebexContentProvider.KEY_HISTORY_ISVISIBLE + "=? AND "
				+ LornebexContentProvider.KEY_HISTORY_HISTORYEVENT + "=?";
		String[] selectionArgs = { Long.toString(mTaskID), "1", "Worklog updated" };

		Cursor c_log = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);
		float total_time = 0;

		if (c_log != null) {
			String details;
			while (c_log.moveToNext()) {
				details = c_log.getString(c_log.getColumnIndexOrThrow(LornebexContentProvider.KEY_HISTORY_DETAILS));
				int posHours = details.indexOf(" hours");
				if (posHours > 0) {
					try {
						String time = details.substring(0, posHours);
						total_time += Float.parseFloat(time);
					} catch (Exception e) {
						Log.d(getClass().getSimpleName(), "Failed to parse logged hours");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}

			c_log.close();
		}

		// The float total fills the format placeholder in the total_logged_time string.
		String text = String.format(getString(R.string.total_logged_time), total_time);
		mTotalTimeTextView.setText(text);
	}

	/**
	 * Per-row cache of the task id, subtask flag and the row's two text views.
	 */
	private static class SpinnerItemHolder {
		public TextView assignee;
		public TextView title;
		public Long taskid;
		public boolean issubtask;
	}
}
