/*
 * Shows the board picker and runs the chain of service requests that loads a chosen board, then
 * hands that board to the Flutter board screen. onCreate and onNewIntent read the focus extras
 * from the intent and then either select a board or ask the service for projects and boards.
 * Results come back through a local broadcast receiver and are routed by request code: 103 shows
 * the picker; 101 (structure) leads to 102 (settings), which may lead to 125 (task details) before
 * a workflow is opened. The workflow, column and lane cursors, together with currentBoard and the
 * focus fields, form shared state, and a cursor's current row marks the selected item. After the
 * board screen is launched, a delayed step clears that state and shows the picker again.
 */
package com.lornebex.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lornebex.android.Data.HttpResponseException;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Data.MfaManager;
import com.lornebex.android.Model.Board;
import com.lornebex.android.Model.Workflow;
import com.lornebex.android.Utilities.General;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Serves as the board picker's selection listener and as the error fragment's retry listener. It
 * also watches preference changes, swipe-to-refresh and navigation drawer item clicks.
 */
public class BoardViewActivity extends AppCompatActivity implements BoardSelectionFragment.OnBoardItemSelectedListener, ErrorFragmentRefreshListener,
		SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener {

	public static final String LAUNCHED_FROM_NOTIFICATIONS_LIST_KEY = "LAUNCHED_FROM_NOTIFICATIONS_LIST_KEY";
	private static final String BOARD_KEY = "BOARD_KEY";
	// Logging
	private static final String TAG = "BoardViewActivity";
	/**
	 * Guards against registering the receiver twice, because registerReceivers runs from both
	 * onCreate and onStart.
	 */
	boolean receiversAreRegistered;
	BoardSelectionFragment boardSelectionFragment;
	/**
	 * Opened lazily, once per board, by loadCursorWorkflows. Its current row is the selected
	 * workflow, which getCurrentWorkflowId and the Workflow constructor read. Only
	 * showBoardSelection closes it and sets it back to null.
	 */
	Cursor cursorWorkflows;

	/**
	 * The current rows of these two cursors mark the focused column and lane. They are reloaded
	 * for each workflow that is opened, and clearBoard closes them.
	 */
	Cursor cursorColumns, cursorLanes;
	/**
	 * The board currently being loaded or opened. It stays null while the picker is shown and is
	 * saved across recreation in onSaveInstanceState.
	 */
	Board currentBoard;
	ProgressBar progressBar;
	BroadcastReceiver lornebexReceiverFunction;
	ActionBar actionBar;
	Menu menu;
	Bundle bundleSavedInstanceState;
	private String originalNotificationAction;
	private final int CURRENT_FRAGMENT_TYPE_BOARD_SELECTION = 1;
	private final int CURRENT_FRAGMENT_TYPE_COLUMN = 2;
	/**
	 * Starts at construction time, so a first onResume with no earlier onPause measures from when
	 * the activity was created.
	 */
	private Date onPauseTime = new Date();
	/**
	 * Set by onNewIntent and cleared at the end of the next onResume, so only the resume that
	 * follows a new intent skips the automatic refresh.
	 */
	private boolean skipAutoRefresh = false;
	/**
	 * Task IDs from the launching intent. When the list is non-empty, its first entry triggers
	 * request 125 after board settings load. Set to null once the board screen is launched, so the
	 * focus applies only once.
	 */
	private ArrayList<Long> focusedTasks;
	private String focusSwimlaneID;
	private String focusColumnID;
	private DrawerLayout mDrawerLayout;
	private int mInitiativesBackstackId;
	private boolean accountsDropdownIsExpanded;
	private FirebaseAnalytics mFirebaseAnalytics;
	private General.WorkflowType visibleWorkflowType = General.WorkflowType.Card;

	/**
	 * Builds the intent that getFocusExtras and loadAppropriateFragment read back, using the same
	 * extra keys. The swimlane, column and notification-ID extras are not set here, so those focus
	 * paths stay inactive for intents made by this method.
	 */
	public static Intent newNotificationIntent(Context packageContext, long boardId, long[] taskIds, String originalNotificationAction) {
		Intent intent = new Intent(packageContext, BoardViewActivity.class);
		intent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
		intent.putExtra("EXTRA_KEY_TASK_IDS", taskIds);
		intent.putExtra("EXTRA_KEY_ORIGINAL_NOTIFICATION_ACTION", originalNotificationAction);
		return intent;
	}

	/**
	 * Always replaces focusedTasks with a new list, even when no task IDs are present. After this
	 * call an empty list, not null, means there are no focused tasks.
	 */
	private void getFocusExtras(Intent intent) {
		this.focusedTasks = new ArrayList<>();
		long[] taskIds = intent.getLongArrayExtra("EXTRA_KEY_TASK_IDS");
		if (taskIds != null && taskIds.length > 0) {
			for (long taskId : taskIds) {
				this.focusedTasks.add(taskId);
			}
		}

		focusSwimlaneID = intent.getStringExtra("EXTRA_KEY_SWIMLANE_ID");
		focusColumnID = intent.getStringExtra("EXTRA_KEY_COLUMN_ID");

		// The default of -1 marks the extra as absent. Only positive IDs cancel the posted
		// notification, so an ID of 0 is also left alone.
		int notificationId = intent.getIntExtra("EXTRA_KEY_NOTIFICATION_ID", -1);
		if (notificationId > 0) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(notificationId);
			}
		}

		// Stays null when the intent lacks this extra. The receiver reads it only when a
		// task-details request (125) fails.
		originalNotificationAction = intent.getStringExtra("EXTRA_KEY_ORIGINAL_NOTIFICATION_ACTION");
	}

	/**
	 * A board ID in the intent takes priority over the board passed in, for example one restored
	 * from a saved state. The default of -1 means no ID was sent. If neither source yields a
	 * board, the action bar switches to picker mode and projects and boards are fetched (request
	 * 103).
	 */
	private void loadAppropriateFragment(Intent intent, Board board) {
		FirebaseCrashlytics.getInstance().log(TAG + ", loadAppropriateFragment");
		long boardId = intent.getLongExtra("EXTRA_KEY_BOARD_ID", -1);
		if (boardId >= 0) {
			board = BoardControl.getBoardFromId(this, boardId);
		}
		if (board != null) {
			onBoardItemSelected(board);
		} else {
			setActionBarToBoardSelection();
			startLoaderProjectsAndBoards();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stops the onResume that follows from starting a second reload on top of the one
		// loadAppropriateFragment starts here.
		this.skipAutoRefresh = true;
		getFocusExtras(intent);
		// Passes null so that only the board ID in the new intent can select a board.
		loadAppropriateFragment(intent, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FirebaseCrashlytics.getInstance().log(TAG + ", onCreate");

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board_view);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLayout.closeDrawer(Gravity.START);

		NavigationView nVView = findViewById(R.id.nav_view);
		nVView.setNavigationItemSelectedListener(this);
		setupNavigationMenu(nVView);

		// Stored so the restored bundle remains available after onCreate returns.
		bundleSavedInstanceState = savedInstanceState;
		// Register for preference changes
		LornebexPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
		progressBar = findViewById(R.id.boardviewactivity_progressBar);

		// The receiver is created and registered before loadAppropriateFragment fires any service
		// request, so the broadcasts replying to those requests are not missed.
		lornebexReceiverFunction = getBroadcastReceiverForNetworkRequests();

		registerReceivers();

		getFocusExtras(getIntent());
		Board board = null;
		if (savedInstanceState != null) {
			// Restores the board saved by onSaveInstanceState. It may be null when no board was
			// open.
			board = (Board) savedInstanceState.getSerializable(BOARD_KEY);
		}

		loadAppropriateFragment(getIntent(), board);

		setupPushNotifications();

		General.showFeedbackInvitationIfNeeded(this);
	}

	/**
	 * newToken holds the device token already stored in preferences, not the freshly fetched one.
	 * When push is enabled, the fetched FCM token is sent with request 123, together with the
	 * stored token. When push is disabled, the stored token is unregistered with request 124, and
	 * only if one exists. The receiver ignores both request codes.
	 */
	private void setupPushNotifications() {
		final String newToken = LornebexPreferences.getDeviceToken(BoardViewActivity.this);
		if (LornebexPreferences.getPushNotificationsEnabled(this)) {
			// Get a FirebasePushNotification token and send it to Lornebex
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(task -> {
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}
						// Get new FCM registration token
						String token = task.getResult();
						// Send the new token to Lornebex
						LornebexService.registerNewDeviceToken(BoardViewActivity.this.getApplicationContext(), 123, token, newToken);
					});
		} else {
			if (newToken != null) {
				LornebexService.unregisterDeviceToken(BoardViewActivity.this, 124, newToken);
			}
		}
	}

	/**
	 * Puts the user's name and email on two lines in the drawer header. It adds one item to the
	 * hidden accounts group for each stored account other than the current one; tapping an item
	 * switches to that account. The header's dropdown button swaps which of the two menu groups is
	 * visible.
	 */
	private void setupNavigationMenu(NavigationView nVView) {
		View header = nVView.getHeaderView(0);
		TextView nav_header_label_textview = header.findViewById(R.id.nav_header_user_label);
		// Set user real name and email
		nav_header_label_textview.setText(String.format("%s\n%s", LornebexPreferences.getUserRealName(this), LornebexPreferences.getUserEmail(this)));

		// Accounts available on this device
		LornebexPreferences.getUserAccounts(this).forEach(userAccount -> {
			// The current account is skipped so the list only offers accounts the user can switch
			// to.
			if (!userAccount.equals(LornebexPreferences.currentUserAccount)) {
				final String userSelectedAccount = userAccount;
				String accountLabel = LornebexPreferences.getUserEmail(this, userAccount) + " (" + LornebexPreferences.getCompanyName(this, userAccount) + ")";
				nVView.getMenu().add(R.id.accounts_menu, 0, 0, accountLabel)
						.setIcon(R.drawable.default_avatar)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switchUserAccount(userSelectedAccount);
								return true;
							}
						});
			}
		});
		// Hide accounts menu items
		nVView.getMenu().setGroupVisible(R.id.accounts_menu, false);

		ImageButton imageButton = header.findViewById(R.id.nav_header_accounts_dropdown_button);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag starts out false, so the first tap expands the list. The general and
				// accounts groups are always shown one at a time.
				accountsDropdownIsExpanded = !accountsDropdownIsExpanded;
				ImageButton button = (ImageButton) view;

				if (accountsDropdownIsExpanded) {
					// set image
					button.setImageResource(R.drawable.ic_arrow_drop_up_24dp);

					// hide general menu
					nVView.getMenu().setGroupVisible(R.id.general_menu, false);

					// show accounts menu
					nVView.getMenu().setGroupVisible(R.id.accounts_menu, true);
				} else {
					// set image
					button.setImageResource(R.drawable.ic_arrow_drop_down_24dp);

					// show general menu
					nVView.getMenu().setGroupVisible(R.id.general_menu, true);

					// hide accounts menu
					nVView.getMenu().setGroupVisible(R.id.accounts_menu, false);
				}
			}
		});
	}

	/**
	 * The steps run in this order: local data is wiped and the current account's device token is
	 * unregistered before the new account becomes the last user account. The MFA key is then
	 * reloaded, and the activity is restarted to load the new account's boards. Saved search
	 * filters are requested with code 135, which the receiver ignores.
	 */
	void switchUserAccount(String userSelectedAccount) {
		// Delete the stored content of this account
		LornebexContentProvider.clearDatabase(this);

		// Tell Lornebex not to send push notifications for the current account
		LornebexService.unregisterDeviceToken(BoardViewActivity.this, 124,
				LornebexPreferences.getDeviceToken(BoardViewActivity.this));

		// Set the new account as last user
		LornebexPreferences.setLastUserAccount(BoardViewActivity.this, userSelectedAccount);
		// The subdomain is read only after setLastUserAccount has run.
		LornebexPreferences.setLastSubdomain(BoardViewActivity.this, LornebexPreferences.getUserSubdomain(BoardViewActivity.this));

		// Refresh MFA key
		MfaManager.getInstance(BoardViewActivity.this).loadKey();

		// Restart the activity
		Intent intent = new Intent(BoardViewActivity.this, BoardViewActivity.class);
		// With CLEAR_TOP, any activities above an existing instance of this activity in the task
		// are removed before the new start.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		// Get saved search filters
		LornebexService.getSavedSearchFilters(BoardViewActivity.this, 135);
	}

	@Override
	protected void onDestroy() {
		FirebaseCrashlytics.getInstance().log(TAG + ", onDestroy");
		super.onDestroy();
		// Drops the broadcast receiver and the preference listener that onCreate registered. It
		// then deletes the whole cache directory.
		unregisterReceivers();
		LornebexPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		deleteCache();
	}

	@Override
	protected void onStart() {
		FirebaseCrashlytics.getInstance().log(TAG + ", onStart");
		// Safe to call again after onCreate, because the registration flag prevents a duplicate
		// registration. Paired with onStop, it means broadcasts that arrive while the activity is
		// stopped are not handled.
		registerReceivers();

		super.onStart();
	}

	@Override
	protected void onStop() {
		FirebaseCrashlytics.getInstance().log(TAG + ", onStop");
		unregisterReceivers();
		super.onStop();
	}

	@Override
	protected void onResume() {
		FirebaseCrashlytics.getInstance().log(TAG + ", onResume");
		super.onResume();

		// Check if autorefresh is needed; skipAutoRefresh is set when a new intent was delivered
		if (onPauseTime != null && !skipAutoRefresh) {
			// Integer division turns the elapsed milliseconds into whole minutes, so a refresh
			// needs at least four of them. For example, 239,999 ms gives 3, which does not
			// refresh, while 240,000 ms gives 4, which does. Math.abs still catches a gap when the
			// clock moved backwards.
			if (Math.abs((new Date()).getTime() - onPauseTime.getTime()) / (60 * 1000) > 3) {
				refresh();
			}
		}

		// Cleared here so that only the first resume after a new intent is exempt.
		skipAutoRefresh = false;
	}

	@Override
	protected void onPause() {
		FirebaseCrashlytics.getInstance().log(TAG + ", onPause");
		onPauseTime = new Date();

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle args) {
		FirebaseCrashlytics.getInstance().log(TAG + ", onSaveInstanceState");
		// currentBoard may be null. onCreate casts the stored value back to Board and hands it to
		// loadAppropriateFragment.
		args.putSerializable(BOARD_KEY, currentBoard);
		super.onSaveInstanceState(args);
	}

	private void registerReceivers() {
		if (!receiversAreRegistered) {
			IntentFilter filterFunction = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
			LocalBroadcastManager.getInstance(this).registerReceiver(
					lornebexReceiverFunction, filterFunction);
			receiversAreRegistered = true;
		}
	}

	private void unregisterReceivers() {
		if (receiversAreRegistered) {
			// The receiver is created in onCreate before the first registration, so this null
			// check only guards against an unset field.
			if (lornebexReceiverFunction != null)
				LocalBroadcastManager.getInstance(this).unregisterReceiver(lornebexReceiverFunction);
			receiversAreRegistered = false;
		}
	}

	private void setActionBarToBoard(Board board) {
		actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayShowTitleEnabled(true);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			actionBar.setTitle(board.getName());
		}

		invalidateOptionsMenu();
	}

	/**
	 * Switches the home button to a menu icon. onOptionsItemSelected treats that button as a
	 * drawer toggle, and the drawer is unlocked here.
	 */
	private void setActionBarToBoardSelection() {
		actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

			String companyName = LornebexPreferences.getCompanyName(this);
			actionBar.setTitle(companyName + " " + getString(R.string.title_activity_board_view));
		}

		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		invalidateOptionsMenu();
	}

	/**
	 * Closes the workflow cursor and clears every focus field, so the next board starts with no
	 * stale workflow row or focus. commitAllowingStateLoss is used because this can run from a
	 * broadcast, a dialog or the delayed handler after state is saved, where a plain commit would
	 * throw.
	 */
	private void showBoardSelection() {
		FirebaseCrashlytics.getInstance().log(TAG + ", showBoardSelection");

		if (cursorWorkflows != null) cursorWorkflows.close();
		cursorWorkflows = null;
		focusColumnID = null;
		focusSwimlaneID = null;
		focusedTasks = null;

		setActionBarToBoardSelection();

		boardSelectionFragment = BoardSelectionFragment.newInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out); // Animate fade of one fragment into another (xml in anim)
		fragmentTransaction.replace(R.id.boardviewactivity_content, boardSelectionFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Queries the workflows only once per board; on later calls it rewinds to before the first
	 * row. Callers that iterate with moveToNext therefore always start at row 0.
	 */
	private void loadCursorWorkflows() {
		if (cursorWorkflows == null) {
			cursorWorkflows = BoardControl.getCursorWorkflows(this, currentBoard.getID(), true);
		} else {
			cursorWorkflows.moveToPosition(-1);
		}
	}

	/**
	 * Replaces cursorColumns with a new cursor for one workflow, positioned before its first row.
	 */
	private void loadCursorColumns(long workflowId) {
		cursorColumns = BoardControl.getCursorColumns(this, currentBoard.getID(), workflowId, false);
	}

	private Cursor getCursorForAllColumns() {
		return BoardControl.getCursorColumns(this, currentBoard.getID(), null, true);
	}

	private void loadCursorLanes(long workflowId) {
		cursorLanes = BoardControl.getCursorLanes(this, currentBoard.getID(), workflowId);
	}

	/**
	 * Covers the lanes of every workflow on the board, unlike loadCursorLanes. The caller must
	 * close the returned cursor.
	 */
	private Cursor getCursorForAllLanes() {
		return BoardControl.getCursorLanes(this, currentBoard.getID(), null);
	}

	private void updateColumnAndLane(long workflowId) {
		if (cursorColumns == null) {
			loadCursorColumns(workflowId);
		}
		if (cursorLanes == null) {
			loadCursorLanes(workflowId);
		}
		if (cursorColumns.getPosition() == -1 || cursorColumns.getPosition() == cursorColumns.getCount())
			cursorColumns.moveToPosition(1);
		if (cursorLanes.getPosition() == -1 || cursorLanes.getPosition() == cursorLanes.getCount())
			cursorLanes.moveToFirst();
	}

	/**
	 * Returns the row index of the first workflow of Card type, or 0 when none matches or the
	 * cursor is empty. For example, with types [other, Card, Card] it returns 1. The cursor is
	 * left on the matching row, or after the last row.
	 */
	private int getDefaultWorkflowPosition() {
		loadCursorWorkflows();
		int index = 0;
		while (cursorWorkflows.moveToNext()) {
			if (cursorWorkflows.getInt(cursorWorkflows.getColumnIndex(LornebexContentProvider.KEY_WORKFLOW_TYPE)) == General.WorkflowType.Card.ordinal()) {
				index = cursorWorkflows.getPosition();
				break;
			}
		}
		return index;
	}

	private void openBoard() {
		FirebaseCrashlytics.getInstance().log(TAG + ", openBoard");
		int position = getDefaultWorkflowPosition();
		openBoardWorkflowInPosition(position);
	}

	/**
	 * The empty check must come before the cursor is moved and read. After loading columns and
	 * lanes, it advances cursorColumns to the first column in the "requested" section; the loop
	 * flag never changes, so only the breaks end the loop. For example, sections [backlog,
	 * requested, done] stop at row 1, and with no requested column the cursor ends after the last
	 * row.
	 */
	private void openBoardWorkflowInPosition(int position) {
		FirebaseCrashlytics.getInstance().log(TAG + String.format(", openBoardWorkflowInPosition: %d", position));

		if (cursorWorkflows.getCount() == 0) {
			showNoSupportedWorkflowsAlert();
			return;
		}

		cursorWorkflows.moveToPosition(position);
		long workflowId = getCurrentWorkflowId();

		loadCursorColumns(workflowId);
		loadCursorLanes(workflowId);

		// Move the columns cursor to the first column in the requested section
		boolean canMoveToColumnWhichIsNotInTheArchiveSection = true;
		while (canMoveToColumnWhichIsNotInTheArchiveSection) {
			if (cursorColumns.moveToNext()) {
				String columnSection = cursorColumns.getString(cursorColumns.getColumnIndex(LornebexContentProvider.KEY_COLUMN_SECTION));
				if (columnSection.equals("requested")) {
					break;
				}
			} else {
				// there is no other column in the requested section
				break;
			}
		}
		openBoardWorkflowWithId(workflowId);
	}

	/**
	 * workflowId is only logged here. The Workflow is built from cursorWorkflows' current row, so
	 * callers must position that cursor first. After launching the board screen, a 500 ms delayed
	 * step clears the board and returns to the picker, so this activity sits on the picker behind
	 * the new screen.
	 */
	private void openBoardWorkflowWithId(long workflowId) {
		FirebaseCrashlytics.getInstance().log(TAG + String.format(", openBoardWorkflowWithId: %d", workflowId));

		if (cursorWorkflows.getCount() == 0) {
			showNoSupportedWorkflowsAlert();
			return;
		}

		Workflow workflow = new Workflow(cursorWorkflows);
		mFirebaseAnalytics.logEvent("open_board", new Bundle());

		FlutterBoardViewActivity.startActivity(this, currentBoard, workflow, focusedTasks);
		focusedTasks = null;

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				backToBoardSelection();
			}
		}, 500);
	}

	private void showNoSupportedWorkflowsAlert() {
		// Not cancelable, so the OK button is the only way out, and it returns to the picker.
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.txt_not_supported)
				.setMessage(R.string.error_board_contains_no_supported_workflows)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showBoardSelection();
					}
				})
				.create()
				.show();
	}

	/**
	 * An open drawer is closed first; otherwise the activity finishes.
	 */
	private void handleBackButton() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			finish();
		}
	}

	private void backToBoardSelection() {
		clearBoard();
		showBoardSelection();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is intercepted only while a board is set. Otherwise default key handling
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (currentBoard != null)) {
			handleBackButton();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Handle back button press
	@Override
	public void onBackPressed() {
		handleBackButton();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_otp:
				otp();
				return true;
			case R.id.action_settings:
				settings();
				return true;
			case R.id.action_about:
				about();
				return true;
			case R.id.action_feedback:
				General.sendFeedback(this);
				return true;
			// Only this item and logout act on the drawer or activity here. Logout also finishes
			// the activity so the signed-out screen is not left in the back stack.
			case R.id.action_add_account:
				addAccount();
				mDrawerLayout.closeDrawer(Gravity.START);
				return true;
			case R.id.action_logout:
				General.logout(this, true);
				finish();
				return true;
			case R.id.action_privacy_policy:
				General.showPrivacyPolicy(this);
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// In both action bar modes the home button opens or closes the drawer rather than
			// navigating up.
			case android.R.id.home:
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				} else {
					mDrawerLayout.openDrawer(Gravity.START);
				}
				return true;
			case R.id.action_notifications:
				openNotificationsPopup(findViewById(R.id.action_notifications));
				return true;
			case R.id.action_search:
				search();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void search() {
		FlutterSearchFiltersActivity.startActivity(this);
	}

	private void settings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Request code 0 is ignored by onActivityResult, which reacts only to 141.
		startActivityForResult(intent, 0);
	}

	private void otp() {
		Intent intent = new Intent(this, OtpActivity.class);
		startActivity(intent);
	}

	private void about() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	private void addAccount() {
		Intent intent = new Intent(this, LoginActivity.class);
		// The login screen receives the reason as the enum's ordinal.
		intent.putExtra("EXTRA_KEY_LOGIN_REASON", General.LoginReason.ADD_ACCOUNT.ordinal());
		startActivity(intent);
	}

	private void openNotificationsPopup(final View anchorView) {
		NotificationsListFragment dialog = NotificationsListFragment.newInstance(anchorView);
		dialog.show(getSupportFragmentManager(), "NotificationsListFragment");
	}

	/**
	 * Re-reads the board by ID from local storage instead of using the passed object. currentBoard
	 * is assigned even when the lookup gives null, so a failed lookup clears it and shows an error
	 * dialog instead of loading. On success, request 101 starts the load chain.
	 */
	@Override
	public void onBoardItemSelected(Board board) {
		FirebaseCrashlytics.getInstance().log(TAG + String.format(", onBoardItemSelected: %d", board.getID()));

		Board localBoard = BoardControl.getBoardFromId(this, board.getID());
		currentBoard = localBoard;
		if (localBoard != null) {
			startLoaderBoard(currentBoard);
		} else {
			String message = "Board with ID " + board.getID() + " not found!";
			FirebaseCrashlytics.getInstance().recordException(new Throwable(message));
			General.showErrorDialog(this, message, null, false);
		}
	}

	/**
	 * Leaves cursorWorkflows alone; showBoardSelection closes that one.
	 */
	private void clearBoard() {
		if (cursorColumns != null) {
			cursorColumns.close();
			cursorColumns = null;
		}
		if (cursorLanes != null) {
			cursorLanes.close();
			cursorLanes = null;
		}
		currentBoard = null;
	}

	private void refreshFragment() {
		FirebaseCrashlytics.getInstance().log(TAG + ", refreshFragment");
		startLoaderProjectsAndBoards();
	}

	@Override
	public void onRefresh() {
		refreshFragment();
	}

	/**
	 * Shows a loading fragment and requests projects and boards with code 103. On success the
	 * receiver replaces the loading fragment with the picker.
	 */
	private void startLoaderProjectsAndBoards() {
		FirebaseCrashlytics.getInstance().log(TAG + ", startLoaderProjectsAndBoards");

		LoaderFragment loaderFragment = new LoaderFragment();
		Bundle args = new Bundle();
		args.putInt("extra_loader_fragment_caption_key", R.string.loading_projects_and_boards);
		loaderFragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.alpha_in, 0);
		fragmentTransaction.replace(R.id.boardviewactivity_content, loaderFragment);
		fragmentTransaction.commitAllowingStateLoss();

		LornebexService.getProjectsAndBoards(this, 103);
	}

	/**
	 * Request 101 fetches the board structure; on success the receiver chains to settings (102).
	 */
	private void startLoaderBoard(Board board) {
		FirebaseCrashlytics.getInstance().log(TAG + ", startLoaderBoard");

		LoaderFragment loaderFragment = new LoaderFragment();
		Bundle args = new Bundle();
		args.putInt("extra_loader_fragment_caption_key", R.string.loading_board);
		loaderFragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.alpha_in, 0);
		fragmentTransaction.replace(R.id.boardviewactivity_content, loaderFragment);
		fragmentTransaction.commitAllowingStateLoss();

		LornebexService.getCurrentBoardStructure(this, 101, board.getID(), false);
	}

	/**
	 * Replaces the content with an error fragment, whose retry calls refresh.
	 */
	private void showError(String message) {
		FirebaseCrashlytics.getInstance().log(TAG + ", showError");

		ErrorFragment errorFragment = ErrorFragment.newInstance(getString(R.string.error_executing_operation), message);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.alpha_in, 0);
		fragmentTransaction.replace(R.id.boardviewactivity_content, errorFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void refresh() {
		refreshFragment();
	}

	/**
	 * The task's column ID is split on underscores and its last part is taken as the column LCID.
	 * For example, "12_34_56" gives "56", while "56" has no underscore and leaves the LCID null.
	 * Any exception, such as a missing task row, is recorded, and the defaults (null and -1) are
	 * passed on, which skip the column and lane searches below.
	 */
	private void setColumnAndSwimlaneForFocusedTask(long taskId) {
		FirebaseCrashlytics.getInstance().log(TAG + String.format(", setColumnAndSwimlaneForFocusedTask: %d", taskId));

		String task_LCID = null;
		int task_LaneID = -1;
		// get the task and set the appropriate column and swimlane ID
		Cursor taskCursor = getContentResolver().query(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, null,
				LornebexContentProvider.KEY_TASKS_ID + "=?", new String[]{Long.toString(taskId)}, null);
		try {
			taskCursor.moveToFirst();
			String[] tmpColumnId = taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_COLUMN_ID)).split("_");
			if (tmpColumnId.length > 1) {
				task_LCID = tmpColumnId[tmpColumnId.length - 1];
			}

			task_LaneID = taskCursor.getInt(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_LANE_ID));
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(TAG + ", Getting task from ID failed!");
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			if (taskCursor != null)
				taskCursor.close();
		}

		setFocusedColumnAndSwimlane(task_LCID, task_LaneID);
	}

	/**
	 * Finds the workflow that owns the lane, falling back to ID 0 when none matches. It positions
	 * cursorWorkflows on that workflow, reloads columns and lanes for it, and moves each of them
	 * to the matching column LCID and lane ID. A search that finds nothing leaves that cursor
	 * after its last row.
	 */
	private void setFocusedColumnAndSwimlane(String columnLCID, int laneID) {
		FirebaseCrashlytics.getInstance().log(TAG + String.format(", setFocusedColumnAndSwimlane: %s, %d", columnLCID, laneID));

		// set cursorWorkflows for boardID AND workflowId loaded from laneId
		Cursor cursorAllLanes = getCursorForAllLanes();
		Long workflowId = 0L;
		while (cursorAllLanes.moveToNext()) {
			if (laneID == cursorAllLanes.getInt(cursorAllLanes.getColumnIndex(LornebexContentProvider.KEY_LANE_LCID))) {
				workflowId = cursorAllLanes.getLong(cursorAllLanes.getColumnIndex(LornebexContentProvider.KEY_LANE_WORKFLOW_ID));
				break;
			}
		}
		cursorAllLanes.close();

		loadCursorWorkflows();

		while (cursorWorkflows.moveToNext()) {
			if (Long.valueOf(cursorWorkflows.getLong(cursorWorkflows.getColumnIndex(LornebexContentProvider.KEY_ID)))
					.equals(workflowId))
				break;
		}

		// When no workflow ID matches, moveToNext ends with the position equal to the count. For
		// example, if no row of a 3-row cursor matches, the position is 3, so it falls back to the
		// default Card workflow.
		if (cursorWorkflows.getPosition() >= (cursorWorkflows.getCount())) {
			FirebaseCrashlytics.getInstance().log(TAG + String.format(", workflowId is %d", workflowId));
			FirebaseCrashlytics.getInstance().recordException(new Exception("cursorWorkflows overflow! Reseting to default workflow."));
			int index = getDefaultWorkflowPosition();
			cursorWorkflows.moveToPosition(index);
			workflowId = cursorWorkflows.getLong(cursorWorkflows.getColumnIndex(LornebexContentProvider.KEY_ID));
		}
		loadCursorColumns(workflowId);

		try {

			// With a null LCID there is no search, and the column cursor stays before its first
			// row.
			if (columnLCID != null && cursorColumns != null && cursorColumns.getCount() > 0) {
				cursorColumns.moveToPosition(-1);
				while (cursorColumns.moveToNext()) {
					if (columnLCID.equals(cursorColumns.getString(cursorColumns.getColumnIndex(LornebexContentProvider.KEY_COLUMN_LCID)))) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Finding task column failed!", e);
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		loadCursorLanes(workflowId);
		try {
			// A lane ID of -1 from a failed task lookup skips the search.
			if (laneID >= 0 && cursorLanes != null && cursorLanes.getCount() > 0) {
				cursorLanes.moveToPosition(-1);
				while (cursorLanes.moveToNext()) {
					if (laneID == cursorLanes.getInt(cursorLanes.getColumnIndex(LornebexContentProvider.KEY_LANE_LCID))) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Finding task lane failed!", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		String archiveVisibilityKey = getString(R.string.preference_key_archive_column);
		String backlogVisibilityKey = getString(R.string.preference_key_backlog_column);
		// Reacts only to the archive and backlog visibility keys, and only while both a board and
		// its workflow cursor exist. It reopens the workflow at the cursor's current row.
		if ((TextUtils.equals(key, archiveVisibilityKey) || TextUtils.equals(key, backlogVisibilityKey)) && currentBoard != null && cursorWorkflows != null) {
			// Preferences related to available sections are changed; reopen the current workflow
			long workflowId = getCurrentWorkflowId();

			openBoardWorkflowWithId(workflowId);
		}
	}

	private void deleteCache() {
		try {
			// Removes the app's whole cache directory. Failures are recorded, not thrown.
			FileUtils.deleteDirectory(this.getCacheDir());
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private BroadcastReceiver getBroadcastReceiverForNetworkRequests() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean successStatus = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);
				int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
				// Only the board-structure (101), settings (102), projects-and-boards (103) and
				// task-details (125) results are handled. All other request codes are ignored.
				if (requestCode != 125 && requestCode != 102 && requestCode != 101 && requestCode != 103)
					return;

				if (!successStatus) {

					String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
					Exception e = (Exception) intent.getSerializableExtra(LornebexService.EXTRA_EXCEPTION);
					int exceptionMsgId = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
					String exceptionMsg = BoardViewActivity.this.getString(exceptionMsgId);

					// A failed task lookup drops the focus, and the branch does not return.
					// Control falls through to the success handling below, where the now-null
					// focusedTasks makes 125 open the default workflow.
					if (requestCode == 125) {
						// API call for getting single task returned error!
						BoardViewActivity.this.focusedTasks = null;
						// only show error dialog if the original notification action was to open the board
						if (originalNotificationAction.equalsIgnoreCase("OpenBoard")) {
							String errorTitle = BoardViewActivity.this.getString(R.string.error_getting_task);
							General.showErrorDialog(BoardViewActivity.this, exceptionMsg, serverMessage, errorTitle, null);
						}
					} else if (requestCode == 103
							&& e instanceof HttpResponseException
							&& ((HttpResponseException) e).httpResponseCode == 401
							&& (serverMessage == null || !serverMessage.equalsIgnoreCase(context.getString(R.string.server_error_invalid_otp)))) {
						General.logout(BoardViewActivity.this, true);
						finish();
						return;
					} else {
						// The MFA dialog is shown on top of the error fragment. Its setup activity
						// uses request 141, whose OK result triggers a refresh.
						if (serverMessage != null && serverMessage.equalsIgnoreCase(context.getString(R.string.server_error_invalid_otp))) {
							// Tell the user that he needs to setup MFA

							// Start MFA setup
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(BoardViewActivity.this, MfaSetupActivity.class);
									startActivityForResult(intent, 141);
								}
							};

							AlertDialog alertDialog = new AlertDialog.Builder(BoardViewActivity.this)
									.setCancelable(true)
									.setTitle(context.getString(R.string.general_error_title))
									.setMessage(context.getString(R.string.error_mfa_not_setup))
									.setIcon(R.mipmap.ic_launcher)
									.setNegativeButton(android.R.string.cancel, null)
									.setPositiveButton(context.getString(R.string.setup_now), dialogClickListener)
									.create();
							alertDialog.show();
						}

						String errorMessage;
						// A non-empty server message takes priority over the local exception text.
						if (serverMessage != null && !serverMessage.equals(""))
							errorMessage = serverMessage;
						else
							errorMessage = exceptionMsg;
						showError(errorMessage);
						return;
					}
				}

				// Reaching this point means success, or a 125 failure that fell through.
				// Favourites are requested with code 142, which this receiver does not handle.
				if (requestCode == 103) {
					// Refreshing all projects and boards
					showBoardSelection();
					LornebexService.getFavouriteBoards(BoardViewActivity.this, 142);
				} else if (currentBoard != null) {
					if (requestCode == 101) {
						// Getting board settings after getting current board's structure
						LornebexService.getBoardSettings(context, 102, currentBoard.getID(), false);
					} else if (requestCode == 102) {
						// Getting board structure followed by getting board settings when a board was selected

						if (focusedTasks != null && !focusedTasks.isEmpty()) {
							// Only the first focused task is fetched; its result arrives as 125.
							LornebexService.getTaskDetails(BoardViewActivity.this, 125, currentBoard.getID(), focusedTasks.get(0));
						} else {

							//set the correct position to cursorLanes and cursorColumns before opening the board
							if (focusSwimlaneID != null && focusColumnID != null) {
								// The swimlane extra must be numeric for Integer.valueOf. Both
								// focus IDs are cleared so they apply only once.
								setFocusedColumnAndSwimlane(focusColumnID, Integer.valueOf(focusSwimlaneID));
								focusColumnID = null;
								focusSwimlaneID = null;
								openBoardWorkflowWithId(getCurrentWorkflowId());
							} else {
								openBoard();
							}
						}
					} else if (requestCode == 125) {
						// Getting task details

						if (focusedTasks != null && !focusedTasks.isEmpty()) {
							setColumnAndSwimlaneForFocusedTask(focusedTasks.get(0));
							//after setting the correct focus column and swimlane cursorColumn position to open that card when opening the board
							openBoardWorkflowWithId(getCurrentWorkflowId());
						} else {
							openBoard();
						}
					}
				}
			}
		};
	}

	/**
	 * Requires cursorWorkflows to sit on a valid row. Before the first row or after the last row,
	 * the read fails.
	 */
	private long getCurrentWorkflowId() {
		return cursorWorkflows.getLong(cursorWorkflows.getColumnIndex(LornebexContentProvider.KEY_ID));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// After MFA setup succeeds, the failed load is retried and push registration runs again.
		if (requestCode == 141 && resultCode == RESULT_OK) {
			refresh();
			setupPushNotifications();
		}
	}

}
