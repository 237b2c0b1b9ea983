/*
 * Gives typed access to the 26 named children of the fragment_task_details layout and to its
 * FrameLayout root. Either inflate overload builds the tree and passes its root to bind. bind
 * looks up each child by ID in a fixed order and stops at the first one that is absent; otherwise
 * it builds one instance whose final fields hold every view. Since the constructor runs only after
 * all lookups succeed, each public field is non-null for the life of the binding, and a new view
 * tree needs a new binding because no field can be reassigned.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lornebex.android.R;
import com.lornebex.android.Reusable.HtmlTextEditor;
import com.lornebex.android.TagsTokenView;

public final class FragmentTaskDetailsBinding implements ViewBinding {
  /**
   * Root of the whole layout, exposed only through getRoot; it comes from a cast of the view
   * passed to bind, so that view must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Bound from R.id.task_details_fragment_assignee, the first ID checked in bind; if it is absent,
   * none of the later lookups run.
   */
  @NonNull
  public final Spinner taskDetailsFragmentAssignee;

  @NonNull
  public final TextView taskDetailsFragmentAttachmentsLabel;

  /**
   * The lookup's generic result is cast to RecyclerView when bind assigns it, so a view of another
   * class under this ID throws ClassCastException in bind rather than the missing-view exception.
   */
  @NonNull
  public final RecyclerView taskDetailsFragmentAttachmentsScroll;

  @NonNull
  public final TextView taskDetailsFragmentColor;

  @NonNull
  public final TextView taskDetailsFragmentColumnLabel;

  @NonNull
  public final Spinner taskDetailsFragmentColumnSpinner;

  /**
   * The deadline TextInputEditText and the deadline TextInputLayout below it use separate IDs and
   * separate fields; bind checks the edit text first, then the layout.
   */
  @NonNull
  public final TextInputEditText taskDetailsFragmentDeadline;

  @NonNull
  public final TextInputLayout taskDetailsFragmentDeadlineLayout;

  /**
   * Typed as the app's HtmlTextEditor, so bind requires the view under
   * task_details_fragment_description_web_view to be of that class.
   */
  @NonNull
  public final HtmlTextEditor taskDetailsFragmentDescriptionWebView;

  @NonNull
  public final TextInputEditText taskDetailsFragmentExtLinkEdit;

  @NonNull
  public final TextInputLayout taskDetailsFragmentExtLinkLayout;

  /**
   * Looked up under R.id.taskDetailsFragment_FabAddAttachment, whose mixed-case spelling differs
   * from the snake_case IDs used by most fields here; the three buttons and the menu all follow
   * that spelling.
   */
  @NonNull
  public final FloatingActionButton taskDetailsFragmentFabAddAttachment;

  @NonNull
  public final FloatingActionButton taskDetailsFragmentFabAddCustomField;

  @NonNull
  public final FloatingActionButton taskDetailsFragmentFabLogTime;

  @NonNull
  public final FloatingActionMenu taskDetailsFragmentFabMenu;

  /**
   * Found by a child lookup, unlike the layout fields of the history and links bindings, which
   * reuse their root view.
   */
  @NonNull
  public final LinearLayout taskDetailsFragmentLayout;

  @NonNull
  public final Spinner taskDetailsFragmentPriority;

  @NonNull
  public final ScrollView taskDetailsFragmentScrollview;

  @NonNull
  public final EditText taskDetailsFragmentSize;

  @NonNull
  public final TextView taskDetailsFragmentSwimlaneLabel;

  @NonNull
  public final Spinner taskDetailsFragmentSwimlaneSpinner;

  @NonNull
  public final TagsTokenView taskDetailsFragmentTags;

  @NonNull
  public final Spinner taskDetailsFragmentTemplate;

  @NonNull
  public final TextView taskDetailsFragmentTemplateHeader;

  @NonNull
  public final EditText taskDetailsFragmentTitle;

  @NonNull
  public final Spinner taskDetailsFragmentType;

  /**
   * Private, so instances come only from bind, directly or through inflate. It stores the
   * arguments without checks and relies on bind to have rejected every null. Arguments must be
   * passed in field order, because neighbours often share a type, for example six Spinners and
   * five TextViews, so a swap would still compile.
   */
  private FragmentTaskDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull Spinner taskDetailsFragmentAssignee,
      @NonNull TextView taskDetailsFragmentAttachmentsLabel,
      @NonNull RecyclerView taskDetailsFragmentAttachmentsScroll,
      @NonNull TextView taskDetailsFragmentColor, @NonNull TextView taskDetailsFragmentColumnLabel,
      @NonNull Spinner taskDetailsFragmentColumnSpinner,
      @NonNull TextInputEditText taskDetailsFragmentDeadline,
      @NonNull TextInputLayout taskDetailsFragmentDeadlineLayout,
      @NonNull HtmlTextEditor taskDetailsFragmentDescriptionWebView,
      @NonNull TextInputEditText taskDetailsFragmentExtLinkEdit,
      @NonNull TextInputLayout taskDetailsFragmentExtLinkLayout,
      @NonNull FloatingActionButton taskDetailsFragmentFabAddAttachment,
      @NonNull FloatingActionButton taskDetailsFragmentFabAddCustomField,
      @NonNull FloatingActionButton taskDetailsFragmentFabLogTime,
      @NonNull FloatingActionMenu taskDetailsFragmentFabMenu,
      @NonNull LinearLayout taskDetailsFragmentLayout,
      @NonNull Spinner taskDetailsFragmentPriority,
      @NonNull ScrollView taskDetailsFragmentScrollview,
      @NonNull EditText taskDetailsFragmentSize,
      @NonNull TextView taskDetailsFragmentSwimlaneLabel,
      @NonNull Spinner taskDetailsFragmentSwimlaneSpinner,
      @NonNull TagsTokenView taskDetailsFragmentTags, @NonNull Spinner taskDetailsFragmentTemplate,
      @NonNull TextView taskDetailsFragmentTemplateHeader,
      @NonNull EditText taskDetailsFragmentTitle, @NonNull Spinner taskDetailsFragmentType) {
    this.rootView = rootView;
    this.taskDetailsFragmentAssignee = taskDetailsFragmentAssignee;
    this.taskDetailsFragmentAttachmentsLabel = taskDetailsFragmentAttachmentsLabel;
    this.taskDetailsFragmentAttachmentsScroll = taskDetailsFragmentAttachmentsScroll;
    this.taskDetailsFragmentColor = taskDetailsFragmentColor;
    this.taskDetailsFragmentColumnLabel = taskDetailsFragmentColumnLabel;
    this.taskDetailsFragmentColumnSpinner = taskDetailsFragmentColumnSpinner;
    this.taskDetailsFragmentDeadline = taskDetailsFragmentDeadline;
    this.taskDetailsFragmentDeadlineLayout = taskDetailsFragmentDeadlineLayout;
    this.taskDetailsFragmentDescriptionWebView = taskDetailsFragmentDescriptionWebView;
    this.taskDetailsFragmentExtLinkEdit = taskDetailsFragmentExtLinkEdit;
    this.taskDetailsFragmentExtLinkLayout = taskDetailsFragmentExtLinkLayout;
    this.taskDetailsFragmentFabAddAttachment = taskDetailsFragmentFabAddAttachment;
    this.taskDetailsFragmentFabAddCustomField = taskDetailsFragmentFabAddCustomField;
    this.taskDetailsFragmentFabLogTime = taskDetailsFragmentFabLogTime;
    this.taskDetailsFragmentFabMenu = taskDetailsFragmentFabMenu;
    this.taskDetailsFragmentLayout = taskDetailsFragmentLayout;
    this.taskDetailsFragmentPriority = taskDetailsFragmentPriority;
    this.taskDetailsFragmentScrollview = taskDetailsFragmentScrollview;
    this.taskDetailsFragmentSize = taskDetailsFragmentSize;
    this.taskDetailsFragmentSwimlaneLabel = taskDetailsFragmentSwimlaneLabel;
    this.taskDetailsFragmentSwimlaneSpinner = taskDetailsFragmentSwimlaneSpinner;
    this.taskDetailsFragmentTags = taskDetailsFragmentTags;
    this.taskDetailsFragmentTemplate = taskDetailsFragmentTemplate;
    this.taskDetailsFragmentTemplateHeader = taskDetailsFragmentTemplateHeader;
    this.taskDetailsFragmentTitle = taskDetailsFragmentTitle;
    this.taskDetailsFragmentType = taskDetailsFragmentType;
  }

  /**
   * Overrides the ViewBinding method with the narrower FrameLayout return type, so callers get the
   * root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attach, so the root gets no layout parameters from a parent and the
   * caller must add it to a container.
   */
  @NonNull
  public static FragmentTaskDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static FragmentTaskDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given: a non-null parent still supplies layout
    // parameters, and inflate then returns the layout root rather than the parent, which is the
    // view bind must receive.
    View root = inflater.inflate(R.layout.fragment_task_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a FrameLayout, inflated here or supplied by a caller. The
   * result is either a fully populated binding or a thrown exception, never a partial one.
   */
  @NonNull
  public static FragmentTaskDetailsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets each failed check jump straight to the error path. The label and the
    // String declared after the block share the name missingId, which Java allows because labels
    // have their own namespace.
    missingId: {
      // Assigning id before every lookup is what lets the error path name the failure, because
      // after a break id still holds the ID just checked.
      id = R.id.task_details_fragment_assignee;
      Spinner taskDetailsFragmentAssignee = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentAssignee == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_attachments_label;
      TextView taskDetailsFragmentAttachmentsLabel = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentAttachmentsLabel == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_attachments_scroll;
      RecyclerView taskDetailsFragmentAttachmentsScroll = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentAttachmentsScroll == null) {
        break missingId;
      }

      // Lookups run in the same order as the fields; with both task_details_fragment_color
      // (fourth) and task_details_fragment_title (twenty-fifth) missing, the message names only
      // task_details_fragment_color.
      id = R.id.task_details_fragment_color;
      TextView taskDetailsFragmentColor = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentColor == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_column_label;
      TextView taskDetailsFragmentColumnLabel = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentColumnLabel == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_column_spinner;
      Spinner taskDetailsFragmentColumnSpinner = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentColumnSpinner == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_deadline;
      TextInputEditText taskDetailsFragmentDeadline = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentDeadline == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_deadline_layout;
      TextInputLayout taskDetailsFragmentDeadlineLayout = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentDeadlineLayout == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_description_web_view;
      HtmlTextEditor taskDetailsFragmentDescriptionWebView = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentDescriptionWebView == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_ext_link_edit;
      TextInputEditText taskDetailsFragmentExtLinkEdit = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentExtLinkEdit == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_ext_link_layout;
      TextInputLayout taskDetailsFragmentExtLinkLayout = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentExtLinkLayout == null) {
        break missingId;
      }

      // Each of these lookups is cast on assignment, so a FloatingActionButton ID that points at a
      // different widget fails with ClassCastException here.
      id = R.id.taskDetailsFragment_FabAddAttachment;
      FloatingActionButton taskDetailsFragmentFabAddAttachment = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentFabAddAttachment == null) {
        break missingId;
      }

      id = R.id.taskDetailsFragment_FabAddCustomField;
      FloatingActionButton taskDetailsFragmentFabAddCustomField = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentFabAddCustomField == null) {
        break missingId;
      }

      id = R.id.taskDetailsFragment_FabLogTime;
      FloatingActionButton taskDetailsFragmentFabLogTime = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentFabLogTime == null) {
        break missingId;
      }

      id = R.id.taskDetailsFragment_FabMenu;
      FloatingActionMenu taskDetailsFragmentFabMenu = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentFabMenu == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_layout;
      LinearLayout taskDetailsFragmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentLayout == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_priority;
      Spinner taskDetailsFragmentPriority = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentPriority == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_scrollview;
      ScrollView taskDetailsFragmentScrollview = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentScrollview == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_size;
      EditText taskDetailsFragmentSize = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentSize == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_swimlane_label;
      TextView taskDetailsFragmentSwimlaneLabel = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentSwimlaneLabel == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_swimlane_spinner;
      Spinner taskDetailsFragmentSwimlaneSpinner = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentSwimlaneSpinner == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_tags;
      TagsTokenView taskDetailsFragmentTags = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentTags == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_template;
      Spinner taskDetailsFragmentTemplate = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentTemplate == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_template_header;
      TextView taskDetailsFragmentTemplateHeader = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentTemplateHeader == null) {
        break missingId;
      }

      id = R.id.task_details_fragment_title;
      EditText taskDetailsFragmentTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentTitle == null) {
        break missingId;
      }

      // Last of the 26 checks; getting past it means every child exists and has the expected
      // class.
      id = R.id.task_details_fragment_type;
      Spinner taskDetailsFragmentType = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailsFragmentType == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all children are found, so a root of
      // another class fails with ClassCastException and not with the missing-view message.
      return new FragmentTaskDetailsBinding((FrameLayout) rootView, taskDetailsFragmentAssignee,
          taskDetailsFragmentAttachmentsLabel, taskDetailsFragmentAttachmentsScroll,
          taskDetailsFragmentColor, taskDetailsFragmentColumnLabel, taskDetailsFragmentColumnSpinner,
          taskDetailsFragmentDeadline, taskDetailsFragmentDeadlineLayout,
          taskDetailsFragmentDescriptionWebView, taskDetailsFragmentExtLinkEdit,
          taskDetailsFragmentExtLinkLayout, taskDetailsFragmentFabAddAttachment,
          taskDetailsFragmentFabAddCustomField, taskDetailsFragmentFabLogTime,
          taskDetailsFragmentFabMenu, taskDetailsFragmentLayout, taskDetailsFragmentPriority,
          taskDetailsFragmentScrollview, taskDetailsFragmentSize, taskDetailsFragmentSwimlaneLabel,
          taskDetailsFragmentSwimlaneSpinner, taskDetailsFragmentTags, taskDetailsFragmentTemplate,
          taskDetailsFragmentTemplateHeader, taskDetailsFragmentTitle, taskDetailsFragmentType);
    }
    // Reached only through a break, because the success path returns inside the block;
    // getResourceName converts the int to a name of the form
    // package:id/task_details_fragment_title, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
