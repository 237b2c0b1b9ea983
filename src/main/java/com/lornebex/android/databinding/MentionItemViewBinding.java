/*
 * Binds a LinearLayout row from mention_item_view holding an avatar ImageView and a TextView. Both
 * inflate overloads route into bind. bind finds the avatar and then the text by ID beneath the
 * root, and throws on the first missing one.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class MentionItemViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mentionItemAvatar;

  @NonNull
  public final TextView mentionItemText;

  private MentionItemViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mentionItemAvatar, @NonNull TextView mentionItemText) {
    this.rootView = rootView;
    this.mentionItemAvatar = mentionItemAvatar;
    this.mentionItemText = mentionItemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MentionItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MentionItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation makes inflate return the row rather than the parent, which
    // bind needs as its root.
    View root = inflater.inflate(R.layout.mention_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MentionItemViewBinding bind(@NonNull View rootView) {
    int id;
    // The avatar is checked before the text. A layout lacking both reports
    // R.id.mention_item_avatar, since the break happens on that first failed lookup.
    missingId: {
      id = R.id.mention_item_avatar;
      ImageView mentionItemAvatar = ViewBindings.findChildViewById(rootView, id);
      if (mentionItemAvatar == null) {
        break missingId;
      }

      id = R.id.mention_item_text;
      TextView mentionItemText = ViewBindings.findChildViewById(rootView, id);
      if (mentionItemText == null) {
        break missingId;
      }

      // The root cast happens only after both children are found. A non-LinearLayout root with
      // both children present fails here with ClassCastException.
      return new MentionItemViewBinding((LinearLayout) rootView, mentionItemAvatar, mentionItemText);
    }
    // Resolves the stored id to its full resource name so the exception points at the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
