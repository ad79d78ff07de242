/*
 * Binds the analysis-comment dialog layout. inflate reads R.layout.dialog_analysis_comment and
 * passes the root to bind. bind finds the EditText and the LinearLayout children and keeps them,
 * with the RelativeLayout root, in final fields. Once bind returns, both child fields are set for
 * the life of the binding. A layout missing either child yields a NullPointerException naming that
 * child, never a half-filled object.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.raldario.thuit.R;

public final class DialogAnalysisCommentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText analysisCommentInput;

  @NonNull
  public final LinearLayout analysisCommentInputShortcut;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private DialogAnalysisCommentBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText analysisCommentInput,
      @NonNull LinearLayout analysisCommentInputShortcut) {
    this.rootView = rootView;
    this.analysisCommentInput = analysisCommentInput;
    this.analysisCommentInputShortcut = analysisCommentInputShortcut;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnalysisCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnalysisCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for LayoutParams here; attaching is left to the explicit addView, so
    // passing true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_analysis_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnalysisCommentBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.analysis_comment_input;
      EditText analysisCommentInput = ViewBindings.findChildViewById(rootView, id);
      if (analysisCommentInput == null) {
        break missingId;
      }

      id = R.id.analysis_comment_input_shortcut;
      // The result is cast to LinearLayout on assignment; an element of another type raises
      // ClassCastException instead of the missing-view message.
      LinearLayout analysisCommentInputShortcut = ViewBindings.findChildViewById(rootView, id);
      if (analysisCommentInputShortcut == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; it is reached only after both
      // lookups pass.
      return new DialogAnalysisCommentBinding((RelativeLayout) rootView, analysisCommentInput,
          analysisCommentInputShortcut);
    }
    // Reached only through break. Example: if the EditText is found but the LinearLayout is not,
    // id is R.id.analysis_comment_input_shortcut and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
