/*
 * Binds a CardView-rooted history entry layout and exposes its five TextViews, plus the card
 * itself, as final fields. inflate builds the view tree and hands it to bind. bind checks the root
 * type first, then finds the five TextViews one after another, and stops at the first one absent.
 * commentItemRoot and getRoot() refer to the same CardView object.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class HistoryItemViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView commentItemRoot;

  @NonNull
  public final TextView historyDetailsAuthor;

  @NonNull
  public final TextView historyDetailsEntrydate;

  @NonNull
  public final TextView historyDetailsEventtype;

  @NonNull
  public final TextView historyDetailsHistorydetails;

  @NonNull
  public final TextView historyDetailsHistoryevent;

  private HistoryItemViewBinding(@NonNull CardView rootView, @NonNull CardView commentItemRoot,
      @NonNull TextView historyDetailsAuthor, @NonNull TextView historyDetailsEntrydate,
      @NonNull TextView historyDetailsEventtype, @NonNull TextView historyDetailsHistorydetails,
      @NonNull TextView historyDetailsHistoryevent) {
    this.rootView = rootView;
    this.commentItemRoot = commentItemRoot;
    this.historyDetailsAuthor = historyDetailsAuthor;
    this.historyDetailsEntrydate = historyDetailsEntrydate;
    this.historyDetailsEventtype = historyDetailsEventtype;
    this.historyDetailsHistorydetails = historyDetailsHistorydetails;
    this.historyDetailsHistoryevent = historyDetailsHistoryevent;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the inflater from returning the parent. That matters when
    // attachToParent is true, because bind must receive the card, not the container.
    View root = inflater.inflate(R.layout.history_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryItemViewBinding bind(@NonNull View rootView) {
    // The cast comes before any lookup, so a root that is not a CardView throws ClassCastException
    // before any child ID is checked. The result is reused below as commentItemRoot.
    CardView cardView = (CardView) rootView;

    int id;
    // Lookups run in field order: author, entrydate, eventtype, historydetails, historyevent. If
    // author is found but entrydate is not, the break skips the remaining three searches, and id
    // still holds R.id.history_details_entrydate for the message.
    missingId: {
      id = R.id.history_details_author;
      TextView historyDetailsAuthor = ViewBindings.findChildViewById(rootView, id);
      if (historyDetailsAuthor == null) {
        break missingId;
      }

      id = R.id.history_details_entrydate;
      TextView historyDetailsEntrydate = ViewBindings.findChildViewById(rootView, id);
      if (historyDetailsEntrydate == null) {
        break missingId;
      }

      id = R.id.history_details_eventtype;
      TextView historyDetailsEventtype = ViewBindings.findChildViewById(rootView, id);
      if (historyDetailsEventtype == null) {
        break missingId;
      }

      id = R.id.history_details_historydetails;
      TextView historyDetailsHistorydetails = ViewBindings.findChildViewById(rootView, id);
      if (historyDetailsHistorydetails == null) {
        break missingId;
      }

      id = R.id.history_details_historyevent;
      TextView historyDetailsHistoryevent = ViewBindings.findChildViewById(rootView, id);
      if (historyDetailsHistoryevent == null) {
        break missingId;
      }

      // The root is passed twice, once as the private rootView returned by getRoot() and once as
      // the public commentItemRoot field.
      return new HistoryItemViewBinding((CardView) rootView, cardView, historyDetailsAuthor,
          historyDetailsEntrydate, historyDetailsEventtype, historyDetailsHistorydetails,
          historyDetailsHistoryevent);
    }
    // Reached only through a break. The message is built from the resource name of the ID stored
    // last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
