/*
 * Wraps the fragment_logtime_log layout, whose LinearLayout root must contain fifteen descendants:
 * a background layout, a scroll view, a date picker, two text fields, two spinners, a button, a
 * TabHost, a tab widget, a tab content frame, two tab page layouts, a total-time label and a
 * worklog list. inflate builds the tree and passes it to bind. bind resolves the children one by
 * one and throws a NullPointerException naming the first missing id. When bind succeeds, every
 * public field is non-null and refers to a view inside the tree that getRoot returns.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentLogtimeLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView logTimeScrollView;

  @NonNull
  public final LinearLayout logtimeBackground;

  @NonNull
  public final DatePicker logtimeDatePicker;

  @NonNull
  public final EditText logtimeLogDescription;

  @NonNull
  public final Button logtimeLogLogtime;

  @NonNull
  public final Spinner logtimeLogTask;

  @NonNull
  public final EditText logtimeLogTime;

  @NonNull
  public final Spinner logtimeLogTimeunit;

  @NonNull
  public final LinearLayout logtimeTab1;

  @NonNull
  public final LinearLayout logtimeTab2;

  @NonNull
  public final TabHost logtimeTabHost;

  @NonNull
  public final TextView logtimeTotalTime;

  @NonNull
  public final ListView logtimeWorklogList;

  @NonNull
  public final FrameLayout tabcontent;

  @NonNull
  public final TabWidget tabs;

  /**
   * All sixteen views are positional, and several share a type: two EditTexts, two Spinners, and
   * three LinearLayouts besides the root. A misordered argument therefore still compiles but binds
   * the wrong field. For example, swapping logtimeLogTime and logtimeLogDescription would make
   * each field refer to the other's view.
   */
  private FragmentLogtimeLogBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView logTimeScrollView, @NonNull LinearLayout logtimeBackground,
      @NonNull DatePicker logtimeDatePicker, @NonNull EditText logtimeLogDescription,
      @NonNull Button logtimeLogLogtime, @NonNull Spinner logtimeLogTask,
      @NonNull EditText logtimeLogTime, @NonNull Spinner logtimeLogTimeunit,
      @NonNull LinearLayout logtimeTab1, @NonNull LinearLayout logtimeTab2,
      @NonNull TabHost logtimeTabHost, @NonNull TextView logtimeTotalTime,
      @NonNull ListView logtimeWorklogList, @NonNull FrameLayout tabcontent,
      @NonNull TabWidget tabs) {
    this.rootView = rootView;
    this.logTimeScrollView = logTimeScrollView;
    this.logtimeBackground = logtimeBackground;
    this.logtimeDatePicker = logtimeDatePicker;
    this.logtimeLogDescription = logtimeLogDescription;
    this.logtimeLogLogtime = logtimeLogLogtime;
    this.logtimeLogTask = logtimeLogTask;
    this.logtimeLogTime = logtimeLogTime;
    this.logtimeLogTimeunit = logtimeLogTimeunit;
    this.logtimeTab1 = logtimeTab1;
    this.logtimeTab2 = logtimeTab2;
    this.logtimeTabHost = logtimeTabHost;
    this.logtimeTotalTime = logtimeTotalTime;
    this.logtimeWorklogList = logtimeWorklogList;
    this.tabcontent = tabcontent;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogtimeLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogtimeLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToParent false so the parent only supplies layout params.
    // The addView below attaches it when requested, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_logtime_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogtimeLogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups proceed through fifteen ids in this fixed order, and id is set before each one. Only
    // the first missing id is reported. If both logtime_tab1 and logtime_total_time are absent,
    // the message names logtime_tab1 and the later lookups never run.
    missingId: {
      id = R.id.logTimeScrollView;
      ScrollView logTimeScrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (logTimeScrollView == null) {
        break missingId;
      }

      id = R.id.logtime_background;
      LinearLayout logtimeBackground = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (logtimeBackground == null) {
        break missingId;
      }

      id = R.id.logtime_date_picker;
      DatePicker logtimeDatePicker = (DatePicker) ViewBindings.findChildViewById(rootView, id);
      if (logtimeDatePicker == null) {
        break missingId;
      }

      id = R.id.logtime_log_description;
      EditText logtimeLogDescription = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (logtimeLogDescription == null) {
        break missingId;
      }

      id = R.id.logtime_log_logtime;
      Button logtimeLogLogtime = (Button) ViewBindings.findChildViewById(rootView, id);
      if (logtimeLogLogtime == null) {
        break missingId;
      }

      id = R.id.logtime_log_task;
      Spinner logtimeLogTask = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (logtimeLogTask == null) {
        break missingId;
      }

      id = R.id.logtime_log_time;
      EditText logtimeLogTime = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (logtimeLogTime == null) {
        break missingId;
      }

      id = R.id.logtime_log_timeunit;
      Spinner logtimeLogTimeunit = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (logtimeLogTimeunit == null) {
        break missingId;
      }

      id = R.id.logtime_tab1;
      LinearLayout logtimeTab1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (logtimeTab1 == null) {
        break missingId;
      }

      id = R.id.logtime_tab2;
      LinearLayout logtimeTab2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (logtimeTab2 == null) {
        break missingId;
      }

      id = R.id.logtime_tab_host;
      // findChildViewById matches views at any depth below the root, so views nested inside
      // containers resolve from rootView just as direct children do.
      TabHost logtimeTabHost = (TabHost) ViewBindings.findChildViewById(rootView, id);
      if (logtimeTabHost == null) {
        break missingId;
      }

      id = R.id.logtime_total_time;
      TextView logtimeTotalTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (logtimeTotalTime == null) {
        break missingId;
      }

      id = R.id.logtime_worklog_list;
      ListView logtimeWorklogList = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (logtimeWorklogList == null) {
        break missingId;
      }

      // tabcontent and tabs use framework ids from android.R, the ids TabHost.setup() expects for
      // its content frame and tab widget. A missing one is reported as android:id/tabcontent or
      // android:id/tabs.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      id = android.R.id.tabs;
      TabWidget tabs = (TabWidget) ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // Both the root cast and the child casts throw ClassCastException if a view has another
      // class, which is a different failure from the missing-view path below.
      return new FragmentLogtimeLogBinding((LinearLayout) rootView, logTimeScrollView,
          logtimeBackground, logtimeDatePicker, logtimeLogDescription, logtimeLogLogtime,
          logtimeLogTask, logtimeLogTime, logtimeLogTimeunit, logtimeTab1, logtimeTab2,
          logtimeTabHost, logtimeTotalTime, logtimeWorklogList, tabcontent, tabs);
    }
    // This point is reached only through a break, with id holding the first lookup that returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
