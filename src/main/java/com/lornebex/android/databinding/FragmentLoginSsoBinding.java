/*
 * Wraps the fragment_login_sso layout, whose FrameLayout root contains a button, a progress bar, a
 * subdomain text field, a WebView and a text view. The inflate overloads build the tree and call
 * bind. bind looks up the five children in a fixed order and builds the binding only when every
 * one is found. The first missing id is reported through a NullPointerException.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentLoginSsoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button loginSsoFragmentButton;

  @NonNull
  public final ProgressBar loginSsoFragmentProgressBar;

  @NonNull
  public final EditText loginSsoFragmentSubdomainEditText;

  @NonNull
  public final WebView loginSsoFragmentWebView;

  @NonNull
  public final TextView textView;

  /**
   * The constructor is private, so bind is the only path that creates a binding. Each argument has
   * already been checked for null before this runs.
   */
  private FragmentLoginSsoBinding(@NonNull FrameLayout rootView,
      @NonNull Button loginSsoFragmentButton, @NonNull ProgressBar loginSsoFragmentProgressBar,
      @NonNull EditText loginSsoFragmentSubdomainEditText, @NonNull WebView loginSsoFragmentWebView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.loginSsoFragmentButton = loginSsoFragmentButton;
    this.loginSsoFragmentProgressBar = loginSsoFragmentProgressBar;
    this.loginSsoFragmentSubdomainEditText = loginSsoFragmentSubdomainEditText;
    this.loginSsoFragmentWebView = loginSsoFragmentWebView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginSsoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginSsoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. Attachment is done by addView below when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_login_sso, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginSsoBinding bind(@NonNull View rootView) {
    int id;
    // id must be set before each findChildViewById so that breaking out leaves the failing id for
    // the message below. The search covers only the descendants of rootView.
    missingId: {
      id = R.id.loginSsoFragment_button;
      Button loginSsoFragmentButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (loginSsoFragmentButton == null) {
        break missingId;
      }

      id = R.id.loginSsoFragment_progressBar;
      ProgressBar loginSsoFragmentProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (loginSsoFragmentProgressBar == null) {
        break missingId;
      }

      id = R.id.loginSsoFragment_subdomainEditText;
      EditText loginSsoFragmentSubdomainEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (loginSsoFragmentSubdomainEditText == null) {
        break missingId;
      }

      id = R.id.loginSsoFragment_webView;
      WebView loginSsoFragmentWebView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (loginSsoFragmentWebView == null) {
        break missingId;
      }

      // A view with this id that is not a TextView makes the cast throw ClassCastException rather
      // than being reported as missing.
      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new FragmentLoginSsoBinding((FrameLayout) rootView, loginSsoFragmentButton,
          loginSsoFragmentProgressBar, loginSsoFragmentSubdomainEditText, loginSsoFragmentWebView,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
