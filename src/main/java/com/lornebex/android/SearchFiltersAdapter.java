/*
 * Binds search filters into rows whose behaviour depends on SearchFiltersSetupType. In IN_APP
 * mode, each row has a checkbox that writes SearchFilter.enabled directly into the list, and a
 * reorder handle that starts an ItemTouchHelper drag. In WIDGET mode, those controls are hidden
 * and a row click goes to the listener supplied by the caller. Drags and swipes reported back
 * through ActionCompletionContract reorder or remove entries in the same list object the caller
 * passed in. setTouchHelper must be called before the first drag.
 */
package com.lornebex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.android.Model.SearchFilter;

import java.util.ArrayList;

class SearchFiltersAdapter extends RecyclerView.Adapter<SearchFiltersAdapter.ViewHolder>
        implements SwipeAndDragHelper.ActionCompletionContract {

    /**
     * The caller's list, not a copy. Toggles, moves and swipes change it in place, and the caller
     * later saves it.
     */
    private ArrayList<SearchFilter> mSearchFilters;
    private SearchFiltersSetupType mType;
    private View.OnClickListener mWidgetClickListener;
    /**
     * Must be set through setTouchHelper before a user touches a reorder handle; otherwise
     * startDrag has nothing to call.
     */
    private ItemTouchHelper mTouchHelper;

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox mCheckBox;
        TextView mTextView;
        ImageButton mReorderButton;

        ViewHolder(View itemView) {
            super(itemView);
            mCheckBox = itemView.findViewById(R.id.check_box);
            mTextView = itemView.findViewById(R.id.text_view);
            mReorderButton = itemView.findViewById(R.id.reorder_button);
        }
    }

    SearchFiltersAdapter(ArrayList<SearchFilter> data, SearchFiltersSetupType type, View.OnClickListener listener) {
        mSearchFilters = data;
        mType = type;
        mWidgetClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.search_list_item, parent, false);

        // The mode is fixed for the adapter's lifetime, so the row click listener is attached once
        // when the view is created rather than on every bind.
        if (mType == SearchFiltersSetupType.WIDGET)
            itemView.setOnClickListener(mWidgetClickListener);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final SearchFilter searchFilter = mSearchFilters.get(position);
        holder.mTextView.setText(searchFilter.name);

        if (mType == SearchFiltersSetupType.IN_APP) {
            // Recycled holders still carry the previous row's listener, and the tag still points
            // at the previous filter. Detaching first stops setChecked from writing this row's
            // state into the old filter.
            holder.mCheckBox.setOnCheckedChangeListener(null);
            holder.mCheckBox.setChecked(searchFilter.enabled);
            // The listener reads the filter from the tag rather than capturing it, so it always
            // follows the row currently bound.
            holder.mCheckBox.setTag(searchFilter);
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SearchFilter filter = (SearchFilter) buttonView.getTag();
                    filter.enabled = isChecked;
                }
            });

            holder.mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the checkbox fires its listener, which updates enabled. Tapping the
                    // name therefore behaves like tapping the box.
                    holder.mCheckBox.setChecked(!searchFilter.enabled);
                }
            });

            holder.mReorderButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        mTouchHelper.startDrag(holder);

                    // Returning false leaves the touch event unconsumed, so the view still handles
                    // it normally after the drag starts.
                    return false;
                }
            });
        }
        else if (mType == SearchFiltersSetupType.WIDGET) {
            holder.mCheckBox.setVisibility(View.GONE);
            holder.mReorderButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mSearchFilters.size();
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        mTouchHelper = touchHelper;
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        // Moving from 0 to 2 in [A, B, C]: removing A gives [B, C], then inserting at 2 gives [B,
        // C, A].
        SearchFilter item = mSearchFilters.get(oldPosition);
        mSearchFilters.remove(item);
        mSearchFilters.add(newPosition, item);
        notifyItemMoved(oldPosition, newPosition);
    }

    @Override
    public void onViewSwiped(int position) {
        // Removal only affects the in-memory list; nothing is persisted until the activity saves
        // it.
        mSearchFilters.remove(position);
        notifyItemRemoved(position);
    }
}
