/*
 * Wraps the card_link_item_view layout in a holder for a LinearLayout root with a title TextView
 * and an AppCompatImageView icon. inflate creates the tree and hands the root to bind. bind finds
 * both children in order and throws a NullPointerException naming the first id it cannot find;
 * otherwise it returns a holder with both fields set.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class CardLinkItemViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clCardTitle;

  @NonNull
  public final AppCompatImageView clLinkTypeIcon;

  private CardLinkItemViewBinding(@NonNull LinearLayout rootView, @NonNull TextView clCardTitle,
      @NonNull AppCompatImageView clLinkTypeIcon) {
    this.rootView = rootView;
    this.clCardTitle = clCardTitle;
    this.clLinkTypeIcon = clLinkTypeIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardLinkItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardLinkItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Passing false keeps the inflater from attaching, so the flag check below is the only place
    // attaching happens.
    View root = inflater.inflate(R.layout.card_link_item_view, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardLinkItemViewBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    missingId: {
      // The title is checked first, so if both children are missing the message names
      // cl_card_title.
      id = R.id.cl_card_title;
      TextView clCardTitle = ViewBindings.findChildViewById(rootView, R.id.cl_card_title);
      if (clCardTitle == null) {
        break missingId;
      }

      id = R.id.cl_link_type_icon;
      // The result is cast to AppCompatImageView on assignment. A plain view of another class
      // under this id throws ClassCastException, not the missing-view error.
      AppCompatImageView clLinkTypeIcon = ViewBindings.findChildViewById(rootView, R.id.cl_link_type_icon);
      if (clLinkTypeIcon == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root.
      return new CardLinkItemViewBinding((LinearLayout) rootView, clCardTitle, clLinkTypeIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
