/*
 * Wraps the board_listitem layout in a holder with a ConstraintLayout root, a name TextView and
 * two ImageViews. inflate creates the tree and hands the root to bind. bind resolves the three
 * children in order; the first missing id breaks out of the labeled block and is reported in a
 * NullPointerException. Otherwise one final holder is returned whose fields stay fixed for its
 * lifetime.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class BoardListitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView boardListitemBoardname;

  /**
   * Shares the ImageView type with the field below, so bind cannot tell the two apart if their ids
   * are swapped in the layout; only the id decides which view lands here.
   */
  @NonNull
  public final ImageView boardListitemFavourite;

  @NonNull
  public final ImageView boardListitemImageView;

  private BoardListitemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView boardListitemBoardname, @NonNull ImageView boardListitemFavourite,
      @NonNull ImageView boardListitemImageView) {
    this.rootView = rootView;
    this.boardListitemBoardname = boardListitemBoardname;
    this.boardListitemFavourite = boardListitemFavourite;
    this.boardListitemImageView = boardListitemImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BoardListitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BoardListitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The parent, when given, is used for layout params only; attaching is left to the flag check
    // that follows.
    View root = inflater.inflate(R.layout.board_listitem, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BoardListitemBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    // Break exits skip the constructor, so a returned binding never holds a null view.
    missingId: {
      id = R.id.board_listitem_boardname;
      // The generic lookup is cast to TextView on assignment; a different widget class under this
      // id throws ClassCastException here rather than returning null.
      TextView boardListitemBoardname = ViewBindings.findChildViewById(rootView, R.id.board_listitem_boardname);
      if (boardListitemBoardname == null) {
        break missingId;
      }

      id = R.id.board_listitem_favourite;
      ImageView boardListitemFavourite = ViewBindings.findChildViewById(rootView, R.id.board_listitem_favourite);
      if (boardListitemFavourite == null) {
        break missingId;
      }

      id = R.id.board_listitem_imageView;
      ImageView boardListitemImageView = ViewBindings.findChildViewById(rootView, R.id.board_listitem_imageView);
      if (boardListitemImageView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root.
      return new BoardListitemBinding((ConstraintLayout) rootView, boardListitemBoardname,
          boardListitemFavourite, boardListitemImageView);
    }
    // id holds the first failed lookup: if the name view is absent, later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
