package com.lornebex.android;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Board;
import com.lornebex.android.Utilities.General;

/**
 * Lists projects and boards from the provider. Rows whose id is 0 are project headers, and all
 * other rows are boards.
 */
public class BoardSelectionFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {


	/*
	 * Activity Communication Callback
	 */
	public interface OnBoardItemSelectedListener {
		public void onBoardItemSelected(Board selectedBoard);
	}
	/**
	 * Assigned in onAttach. The host activity must implement the listener, or the cast throws.
	 */
	OnBoardItemSelectedListener onBoardItemSelectedCallback;


	Context context;
	BroadcastReceiver lornebexReceiverFunction;
	SwipeRefreshLayout mSwipeRefreshLayout;
	TextSwitcher mNoBoardsTextSwitcher;
	ProgressDialog mProgressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		//Set onAttach Listener
		onBoardItemSelectedCallback = (OnBoardItemSelectedListener ) activity;

		//Get Context
		context = activity;

	}

	BoardCursorAdapter adapter;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public BoardSelectionFragment() {
	}

	public static BoardSelectionFragment newInstance() {
		BoardSelectionFragment fragment = new BoardSelectionFragment();
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// get the view
		View view = inflater.inflate(R.layout.fragment_board_selection, container, false);

		ViewGroup group = (ViewGroup) view;
		// The root of fragment_board_selection must declare a layout transition, or this call
		// fails on null.
		group.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

		// Hook up swipe-to-refresh
		mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
		context = getActivity();
		// The host must be a BoardViewActivity, because it receives the swipe-to-refresh
		// callbacks.
		mSwipeRefreshLayout.setOnRefreshListener((BoardViewActivity)context);

		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.red);

		mNoBoardsTextSwitcher = view.findViewById(R.id.no_boards_text);

		Animation in = AnimationUtils.loadAnimation(this.context,android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this.context,android.R.anim.fade_out);

		in.setDuration(300);
		out.setDuration(300);

		mNoBoardsTextSwitcher.setInAnimation(in);
		mNoBoardsTextSwitcher.setOutAnimation(out);

		//Create adapter
		this.adapter = new BoardCursorAdapter(context, this, true);

		//Set the adapter
		this.setListAdapter(this.adapter);

		// Handles only request codes 143 (add favourite) and 144 (remove favourite), the same
		// codes the adapter passes to LornebexService. The progress dialog closes whether the
		// call succeeded or not.
		lornebexReceiverFunction = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				//Get if function status
				boolean functionStatus = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);
				//Get request code from result
				int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);

				//Execute functionality if request is for adding or removing a favourite board
				if(requestCode == 143 || requestCode == 144){

					closeProgress();

					// On failure, extra_exception_message must hold a valid string resource id.
					// Its default of 0 makes getString throw.
					if(functionStatus == false){

						//Get server message
						String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
						//Get exception message
						int exceptionMessage = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
						//Resolve string
						String exceptionMessageValue = getString(exceptionMessage);

						//Say error
						General.showErrorDialog(BoardSelectionFragment.this.context, exceptionMessageValue, serverMessage, null, null);
					}
				}
			}
		};

		return view;
	}


	@Override
	public void onStart() {
		super.onStart();

		setRetainInstance(true);

		// Loader id 0 is reused by restartLoader when the favourites filter changes.
		LoaderManager.getInstance(this).initLoader( 0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
		// The receiver is active only between onResume and onPause, so results broadcast while the
		// fragment is paused are not handled here.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(lornebexReceiverFunction, filter);
	}

	@Override
	public void onPause() {

		super.onPause();
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(lornebexReceiverFunction);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.board_selection, menu);

		MenuItem menuItem = menu.findItem(R.id.action_favourite);

		boolean showOnlyFavouriteBoards = LornebexPreferences.getShowOnlyFavouriteBoards(this.context);

		updateFavouriteButtonIcon(menuItem, showOnlyFavouriteBoards);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {

			//Toggle showing only favourite boards
			case R.id.action_favourite:

				switchShowOnlyFavouriteBoards(item);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Flips the stored preference first, because the icon update and the restarted loader both
	 * depend on the new value.
	 */
	private void switchShowOnlyFavouriteBoards(MenuItem item){

		// Set value for favourites
		boolean showOnlyFavouriteBoards = !LornebexPreferences.getShowOnlyFavouriteBoards(this.context);
		LornebexPreferences.setShowOnlyFavouriteBoards(this.context, showOnlyFavouriteBoards);

		// Update
		updateFavouriteButtonIcon(item, showOnlyFavouriteBoards);

		// Restart loader
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	private void updateFavouriteButtonIcon(MenuItem item, boolean showOnlyFavouriteBoards) {

		// Set value for favourites
		item.setIcon(showOnlyFavouriteBoards ? R.drawable.ic_star : R.drawable.ic_star_border);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		//If board id is 0, return
		if (id == 0) {

			return;
		}

		//Find the text in item
		TextView boardText = v.findViewById(R.id.board_listitem_boardname);

		//Extract the text as booard
		String boardName = boardText.getText().toString();

		//Create board
		Board selectedBoard = new Board(id,boardName);

		//Display fragment
		onBoardItemSelectedCallback.onBoardItemSelected(selectedBoard);
	}

	/**
	 * Not cancelable, so it stays up until the receiver gets a 143 or 144 result.
	 */
	private void showProgress(){

		// Show progress dialog
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.updating_favourite_boards));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void closeProgress(){

		// Null until showProgress has run at least once.
		if(mProgressDialog != null){
			mProgressDialog.cancel();
		}
	}

	/**
	 * Without the favourites filter, there is no selection and no sort order, so rows come in the
	 * provider's default order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loaded only from cache
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		boolean showOnlyFavouriteBoards = LornebexPreferences.getShowOnlyFavouriteBoards(this.context);

		if (showOnlyFavouriteBoards) {

			// Query for cursor
			selection = LornebexContentProvider.KEY_BOARD_IS_FAVOURITE + "=?";
			selectionArgs = new String[1];
			selectionArgs[0] = "1";

			sortOrder = LornebexContentProvider.KEY_BOARD_FAVOURITE_POSITION;
		}

		return new CursorLoader(this.context, LornebexContentProvider.CONTENT_PROJECTS_AND_BOARDS, null, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Set notifications
		cursor.setNotificationUri(context.getContentResolver(), LornebexContentProvider.CONTENT_PROJECTS_AND_BOARDS);

		//Swap the cursor
		adapter.swapCursor(cursor);

		// Count the boards available in the list of boards
		int boards = 0;

		// Counts only board rows and skips project headers. For example, 2 projects holding 3
		// boards give 5 rows but a count of 3.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);

			// Get board ID
			int boardID = cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_ID));

			// Check if is not project
			if (boardID != 0) {

				// It is board
				boards++;
			}
		}

		// Are boards available
		if (boards > 0) {

			mNoBoardsTextSwitcher.setVisibility(View.GONE);
		} else {

			// With no boards, the message depends on whether the list is filtered to favourites.
			boolean showOnlyFavouriteBoards = LornebexPreferences.getShowOnlyFavouriteBoards(this.context).booleanValue();

			int noBoardsTextResId = showOnlyFavouriteBoards ? R.string.no_favourite_boards : R.string.no_boards_assigned;

			mNoBoardsTextSwitcher.setVisibility(View.VISIBLE);
			mNoBoardsTextSwitcher.setText(this.context.getString(noBoardsTextResId));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		//Swap the cursor
		adapter.swapCursor(null);
	}

	/*
	 * CUSTOM CURSOR ADAPTER
	 */
	private static class BoardCursorAdapter extends CursorAdapter {

		Context context;

		BoardSelectionFragment fragment;

		BoardCursorAdapter(Context context, BoardSelectionFragment fragment, boolean autoRequery) {
			// Starts without a cursor. Rows appear once onLoadFinished swaps one in.
			super(context, null, autoRequery);
		
			this.context = context;
			this.fragment = fragment;
		}

		@Override
		public int getViewTypeCount() {

			// Type 0 is a project header and type 1 is a board. These must match the values from
			// getItemViewType so that recycled rows keep the right layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			// Convert position to rawPosition
			Cursor cursor = (Cursor) getItem(position);

			return getItemViewType(cursor);
		}

		private int getItemViewType(Cursor cursor){

			// Get board ID
			int boardID = cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_ID));

			// Is it a board
			if (boardID == 0) {

				//It is a project, so use project ViewType
				return 0;
			}

			// Use board ViewType
			return 1;
		}

		/*
		 * View New
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Create placeholder for our listItem
			ListViewItemHolder holder = new ListViewItemHolder();

			// Get the viewType
			int viewType = getItemViewType(cursor);

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view;

			// Check if it is projectHeader
			if (viewType == 0) {

				// It is header. Inflate projectview
				view = vi.inflate(R.layout.board_listitem_header, parent, false);

				// Connect holder with the resource
				holder.text = view.findViewById(R.id.board_listitem_header_projectname);

			} else { // It is board

				// Inflate boardView
				view = vi.inflate(R.layout.board_listitem, parent, false);

				// Connect holder with the resource
				holder.text = view.findViewById(R.id.board_listitem_boardname);
				// Only board rows get a favourite icon. On header rows it stays null, so bindView
				// touches it only when the id is not 0.
				holder.favouriteIcon = view.findViewById(R.id.board_listitem_favourite);
			}

			// Set holder as tag
			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Get Holder
			ListViewItemHolder holder = (ListViewItemHolder) view.getTag();

			// Get skipProject ID
			int skipableId = cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_ID));

			// Get value
			String value = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_BOARD_NAME));

			// Get is board favourite
			boolean isFavourite = cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_BOARD_IS_FAVOURITE)) > 0;

			// Should we hide project if it has no boards
			// If board is in fav state and project doesn't have assigned any boards there should be no project appearing
			boolean showOnlyFavouriteBoards = LornebexPreferences.getShowOnlyFavouriteBoards(this.context);

			// In favourites mode, a project header is hidden when none of its boards is a
			// favourite. This runs one provider query each time a header is bound.
			if (showOnlyFavouriteBoards && skipableId == 0) {

				// If board is in fav state and project doesn't have assigned any
				// boards there should be no project appearing

				// Get project ID
				int projectId = cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_BOARD_PROJECT_ID));
				String boardsCountSelection = LornebexContentProvider.KEY_BOARD_PROJECT_ID + "=? AND " + LornebexContentProvider.KEY_BOARD_IS_FAVOURITE + "=?";
				String[] boardsCountSelectionArgs = new String[] { Integer.toString(projectId), "1" };

				// Get boards count for project
				Cursor boardsCursor = this.context.getContentResolver().query(LornebexContentProvider.CONTENT_BOARDS_URI, null, boardsCountSelection,
						boardsCountSelectionArgs, null);

				if (boardsCursor != null) {

					// Get boards count
					int boards = boardsCursor.getCount();

					if (boards == 0) {

						// The count cursor is closed on both branches.
						boardsCursor.close();
						holder.text.setVisibility(View.GONE);
						// Returns with the header text hidden. A later bind of the same recycled
						// view sets it visible again below.
						return;
					} else {

						boardsCursor.close();
					}
				}
			}

			// Boards available
			holder.text.setVisibility(View.VISIBLE);

			// Set the value
			holder.text.setText(value);

			// If not project
			if (skipableId != 0) {

				// If board is fav
				if(isFavourite){

					// The click handler is replaced on each bind, so a recycled row always acts on
					// its current board id.
					holder.favouriteIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_star));
					holder.favouriteIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							fragment.showProgress();
							LornebexService.removeBoardFromFavourites(BoardCursorAdapter.this.context, 144, skipableId);
						}
					});
				} else {

					holder.favouriteIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_star_border));
					holder.favouriteIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							fragment.showProgress();
							LornebexService.addBoardToFavourites(BoardCursorAdapter.this.context, 143, skipableId);
						}
					});
				}
			}
		}
	}

	/**
	 * This ia a "view holder" object, used to speed up the process of inflating
	 * ListView rows.
	 */
	private static class ListViewItemHolder {

		public TextView text;
		public ImageView favouriteIcon;
	}
}
