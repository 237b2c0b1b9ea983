/*
 * Drives "@" mentions in a board's text editor by listening to every edit and offering matching
 * board members in a popup. Each text change finds the last "@" before the end of the edit and
 * lowercases the text after it into a query. It then asks the content provider for the board's
 * usernames that start with that query. Matches are shown in a PopupWindow whose list uses
 * MentionsAdapter, and each row shows a username with its avatar. The window is created once and
 * refilled on later queries. Picking a row completes the username in the editor, and clearing the
 * popup resets the shared state so the next "@" starts fresh.
 */
package com.lornebex.android;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.RequestOptions;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Utilities.GlideApp;

import java.util.ArrayList;
import java.util.List;

/**
 * TextWatcher whose state (popup, query, suggestions, avatar map) is shared between the edit
 * callback, the popup builder and the adapter rows.
 */
public class MentionsController implements TextWatcher {
    private Context mContext;
    private Long mBoardID;
    private EditText mEditor;

    private static final String TAG = "MentionsController";

    /**
     * Index of the "@" that started the current query, used to place the popup; reset to -1
     * whenever the popup is cleared.
     */
    private int mLastAtPosition;
    /**
     * Lowercased text typed after the "@"; its length decides how much of a chosen username is
     * already in the editor.
     */
    private String mCurrentQuery;
    private List<String> mSuggestions;
    /**
     * Maps each matching username to its avatar URL, read by the adapter rows.
     */
    private Bundle mAvatarUrls;
    private ListView mSuggestionsListView;
    /**
     * Row count used to size the popup height; 0 until the first query result sets it.
     */
    private int mMaxSuggestions;

    /**
     * Null whenever no popup is showing; showSuggestions uses this to decide between creating a
     * window and refilling the existing one.
     */
    private PopupWindow mPopupWindow;

    public MentionsController(Context context, Long boardID, EditText editor) {
        mContext = context;
        mBoardID = boardID;
        mEditor = editor;
        // Registers this object for the editor's edits, so onTextChanged runs on every change
        // without the caller wiring anything else.
        mEditor.addTextChangedListener(this);
    }

    /**
     * Returns a Bundle of username to avatar URL for the board's users whose lowercased name
     * starts with query. An empty query matches every user, and a null cursor gives an empty
     * Bundle.
     */
    private Bundle getUsersForQuery(String query) {
        Bundle users = new Bundle();

        // The board ID is appended to the URI, so only that board's usernames are returned.
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, mBoardID);
        String[] columnNames = new String[] {
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_USERNAMES_USERNAME,
                LornebexContentProvider.KEY_USERNAMES_AVATAR_URL
        };
        String selection = LornebexContentProvider.KEY_USERNAMES_USERNAME + " != ?";  // Exclude "None" option.
        String[] selectionArgs = new String[] { "None" };
        String orderBy = LornebexContentProvider.KEY_USERNAMES_USERNAME + " ASC";

        Cursor data = mContext.getContentResolver().query(uri, columnNames, selection, selectionArgs, orderBy);

        if(data != null) {
            while (data.moveToNext()) {
                String username = data.getString(data.getColumnIndex(LornebexContentProvider.KEY_USERNAMES_USERNAME));
                String avatarUrl = data.getString(data.getColumnIndex(LornebexContentProvider.KEY_USERNAMES_AVATAR_URL));
                String usernameLowercase = username.toLowerCase();
                // A prefix test on the lowercased name: query "al" keeps "Alice" ("alice" has "al"
                // at index 0) but drops "Sal" ("sal" has it at index 1). A repeated username
                // overwrites the earlier avatar URL.
                if (usernameLowercase.indexOf(query) == 0)
                    users.putString(username, avatarUrl);

            }
        data.close();
        }
        return users;
    }

    /**
     * On the first call, builds and shows the popup window. Later calls only swap the adapter's
     * contents, so the window keeps its first size and position.
     */
    private void showSuggestions(List<String> suggestions) {
        if(mPopupWindow == null) {
            final PopupWindow window = new PopupWindow(mContext);
            ListView mSuggestionsListView = new ListView(mContext);
            this.mSuggestionsListView = mSuggestionsListView;
            mSuggestionsListView.setBackgroundColor(Color.WHITE);
            mSuggestionsListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Forwards keys pressed while the list has focus to the editor so typing keeps
                    // going. Returning false also lets the list handle the key.
                    mEditor.dispatchKeyEvent(event);
                    return false;
                }
            });
            mSuggestionsListView.setAdapter(new MentionsAdapter(mContext, suggestions));
            mSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // mSuggestions holds the same entries in the same order as the adapter,
                    // because the adapter is refilled from that list each time.
                    String usernameSelected = mSuggestions.get(position);
                    // Only the untyped rest of the name is inserted: with query "al" and "Alice"
                    // chosen, "ice " goes in at the cursor, giving "@alice " with a trailing space
                    // that ends the mention.
                    String usernameSelectedFilteredQuery = usernameSelected.substring(mCurrentQuery.length()).concat(" ");
                    mEditor.getText().insert(mEditor.getSelectionEnd(), usernameSelectedFilteredQuery);
                    hideSuggestions();
                }
            });
            window.setContentView(mSuggestionsListView);
            // Not focusable, so the editor keeps input focus and the keyboard while the list is
            // showing.
            window.setFocusable(false);
            window.setTouchable(true);
            window.setOutsideTouchable(true);
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // A dismissal from an outside touch resets the state too, so the next
                    // suggestion builds a new window.
                    clearPopupData();
                }
            });

            Rect popupPosition = calculatePopupPosition();
            window.setWidth(popupPosition.width());
            window.setHeight(popupPosition.height());
            window.showAtLocation(mEditor, Gravity.TOP | Gravity.START, popupPosition.left, popupPosition.top);
            mPopupWindow = window;
        } else {
            ArrayAdapter adapter = (ArrayAdapter) mSuggestionsListView.getAdapter();
            adapter.clear();
            adapter.addAll(suggestions);
        }
    }

    /**
     * Works out the popup's screen rectangle. Horizontally, it starts just right of the "@" and is
     * half the screen wide. Vertically, it sits below the "@" line when that line is in the upper
     * half of the visible frame and above it otherwise, with its height capped to the room on that
     * side.
     */
    private Rect calculatePopupPosition() {
        int[] containingLoc = new int[]{0, 0};
        mEditor.getLocationOnScreen(containingLoc);
        Layout layout = mEditor.getLayout();
        // Measures at the character after the "@", so the popup follows the start of the typed
        // query.
        int line = layout.getLineForOffset(mLastAtPosition + 1);
        int bottom = layout.getLineBaseline(line);
        // Line ascent is negative, so adding it moves up and subtracting it moves down.
        int top = layout.getLineAscent(line);
        int left = (int) (layout.getPrimaryHorizontal(mLastAtPosition + 1)
                + mEditor.getTextSize() * 0.6F);
        int[] popupXY = new int[] {containingLoc[0] + left, containingLoc[1] + bottom};
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Example: on a 1080 px wide screen the popup is 540 px wide; a start x of 700 is past the
        // middle, so it moves left to 160.
        int width = (int) (dm.widthPixels * 0.5);
        // Position the pop-up to the left of the at symbol if the popup is too close to the right edge of the screen.
        if(popupXY[0] > dm.widthPixels/2) {
            popupXY[0] -= width;
        }

        int popupHeightMax;
        Rect editorRect = new Rect();
        mEditor.getWindowVisibleDisplayFrame(editorRect);
        int editorHeight = (editorRect.bottom - editorRect.top);
        boolean abs = false;
        int tempY = popupXY[1];
        // Compares the line's top with half the visible frame height to choose whether the popup
        // goes above or below.
        if(tempY + top > editorHeight/2){
            abs = true;
            tempY += top / 1.75;
            popupXY[1] = tempY;
            popupHeightMax = popupXY[1] - editorRect.top;
        } else {
            tempY -= top / 1.5;
            popupXY[1] = tempY;
            popupHeightMax = editorRect.bottom - popupXY[1];
        }
        // Example: 3 suggestions at density 2 give 3 × 80 + 24 = 264 px, before the cap to the
        // free space.
        int popupHeight = (mMaxSuggestions * convertDPtoPixels(40)) + convertDPtoPixels(12);

        if(popupHeight > popupHeightMax) {
            popupHeight = popupHeightMax;
        }

        // Show the dropdown above the editor when there is not enough space to display it below.
        if(abs) {
            popupXY[1] -= popupHeight;
        }

        return new Rect(popupXY[0], popupXY[1], popupXY[0] + width, popupXY[1] + popupHeight);
    }

    private int convertDPtoPixels(int dp) {
        // Adding 0.5 rounds to the nearest pixel: 40 dp at density 2.625 is 105.0 + 0.5, which
        // truncates to 105.
        return (int) (mContext.getResources().getDisplayMetrics().density * dp + 0.5F);
    }

    public void hideSuggestions() {
        if(mPopupWindow != null) {
            mPopupWindow.dismiss();
            // Dismissing also fires the dismiss listener; clearPopupData only resets fields, so
            // running it twice leaves the same state.
            clearPopupData();
        }
    }

    private void clearPopupData() {
        mPopupWindow = null;
        mLastAtPosition = -1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Looks only at the text up to the end of this edit. Example: typing "l" into "hi @A"
        // gives start 5 and count 1, so the buffer is "hi @Al", the "@" is at 3 and the query is
        // "al". A space after the name stays in the query, so no user matches and the popup hides.
        String buffer = s.toString();
        int bufferLength = start + count;
        buffer = buffer.substring(0, bufferLength);
        int lastCharAt = buffer.lastIndexOf('@');
        if (lastCharAt >= 0) {
            mLastAtPosition = lastCharAt;
            String newQuery = buffer.substring(lastCharAt + 1, bufferLength).toLowerCase();
            mCurrentQuery = newQuery;
            // Queries the provider synchronously on every change that has an "@" before it.
            mAvatarUrls = getUsersForQuery(newQuery);
            mSuggestions = new ArrayList<>(mAvatarUrls.keySet());

            // Set the popup window size to be the number of usernames to display before trimming the list
            // returned from the DB.
            if(mCurrentQuery.equals("") || mMaxSuggestions == 0) {
                // mMaxSuggestions is set right after "@" is typed, when the full list is known,
                // or from the first list found when no empty query was seen. The popup height
                // uses whatever value it has when the popup is created.
                mMaxSuggestions = mSuggestions.size();
            }

            // An empty match list closes the popup rather than showing an empty window.
            if (mSuggestions.size() > 0) {
                showSuggestions(mSuggestions);
            } else {
                hideSuggestions();
            }
        } else {
            // With no "@" in the text up to the edit, any open popup is closed.
            hideSuggestions();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Row adapter for the suggestion list. Because ArrayAdapter keeps the given list as its
     * storage, values sees the clear and addAll done in showSuggestions.
     */
    public class MentionsAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final List<String> values;

        public MentionsAdapter(Context context, List<String> values) {
            super(context, R.layout.mention_item_view, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses a recycled row view when the list supplies one, and inflates a new row only
            // otherwise.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.mention_item_view, parent, false);
            }
            TextView username = convertView.findViewById(R.id.mention_item_text);
            ImageView avatar = convertView.findViewById(R.id.mention_item_avatar);

            String usernameString = values.get(position);
            username.setText(usernameString);

            // Reads from the outer controller's current avatar map, so rows always show the URLs
            // of the latest query.
            String avatarUrl  = mAvatarUrls.getString(usernameString);
            Resources resources = mContext.getResources();
            Bitmap defaultAvatar = BitmapFactory.decodeResource(resources, R.drawable.default_avatar);
            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(resources, defaultAvatar);
            // A corner radius of half the larger side makes the default avatar round, matching the
            // circle crop applied to loaded avatars.
            bitmapDrawable.setCornerRadius(Math.max(defaultAvatar.getWidth(), defaultAvatar.getHeight()) / 2.0f);
            // Shows the rounded default until the avatar at the URL loads, then shows it
            // circle-cropped.
            GlideApp.with(getContext())
                    .load(avatarUrl)
                    .placeholder(bitmapDrawable)
                    .apply(RequestOptions.circleCropTransform())
                    .into(avatar);

            return convertView;
        }
    }
}
