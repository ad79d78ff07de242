/*
 * Binds the dialog_analysis_dmdiv_result layout. inflate builds the view tree, and bind resolves
 * twelve child views by ID in a fixed order. It then stores them, with the RelativeLayout root, in
 * final public fields that callers read directly. Because every field is required, each ID must
 * exist in the layout. The first absent one stops bind with a NullPointerException that carries
 * its resource name. Besides single widgets, four of the fields hold RelativeLayout containers and
 * one holds a LinearLayout.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.raldario.thuit.R;

public final class DialogAnalysisDmdivResultBinding implements ViewBinding {
  /**
   * Outer view of the inflated tree, returned by getRoot; bind casts it to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton dialogAnalysisCameraButton;

  @NonNull
  public final TextView dialogAnalysisCameraInfo;

  @NonNull
  public final RelativeLayout dialogAnalysisCameraLayout;

  @NonNull
  public final RelativeLayout dialogAnalysisCovidResultLayout;

  @NonNull
  public final TextView dialogAnalysisExternalId;

  /**
   * Declared as ImageView, so the XML element may be an ImageView or any subclass; a view of
   * another type fails the typed assignment in bind.
   */
  @NonNull
  public final ImageView dialogAnalysisFullscreenButton;

  @NonNull
  public final LinearLayout dialogAnalysisInputCat;

  /**
   * AppCompatEditText rather than EditText: the element in the layout must be this class or a
   * subclass for bind's assignment to succeed.
   */
  @NonNull
  public final AppCompatEditText dialogAnalysisInputNum;

  @NonNull
  public final TextView dialogAnalysisLabel;

  /**
   * This is a RelativeLayout found beneath the root, so it is never the same object as rootView,
   * even though both have the same type.
   */
  @NonNull
  public final RelativeLayout dialogAnalysisLayout;

  @NonNull
  public final TextView dialogAnalysisLoinc;

  @NonNull
  public final RelativeLayout dialogAnalysisNumResultLayout;

  /**
   * Takes the twelve children in alphabetical field order, which matches bind's lookup order; only
   * bind calls it, once every lookup has succeeded.
   */
  private DialogAnalysisDmdivResultBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton dialogAnalysisCameraButton,
      @NonNull TextView dialogAnalysisCameraInfo,
      @NonNull RelativeLayout dialogAnalysisCameraLayout,
      @NonNull RelativeLayout dialogAnalysisCovidResultLayout,
      @NonNull TextView dialogAnalysisExternalId,
      @NonNull ImageView dialogAnalysisFullscreenButton,
      @NonNull LinearLayout dialogAnalysisInputCat,
      @NonNull AppCompatEditText dialogAnalysisInputNum, @NonNull TextView dialogAnalysisLabel,
      @NonNull RelativeLayout dialogAnalysisLayout, @NonNull TextView dialogAnalysisLoinc,
      @NonNull RelativeLayout dialogAnalysisNumResultLayout) {
    this.rootView = rootView;
    this.dialogAnalysisCameraButton = dialogAnalysisCameraButton;
    this.dialogAnalysisCameraInfo = dialogAnalysisCameraInfo;
    this.dialogAnalysisCameraLayout = dialogAnalysisCameraLayout;
    this.dialogAnalysisCovidResultLayout = dialogAnalysisCovidResultLayout;
    this.dialogAnalysisExternalId = dialogAnalysisExternalId;
    this.dialogAnalysisFullscreenButton = dialogAnalysisFullscreenButton;
    this.dialogAnalysisInputCat = dialogAnalysisInputCat;
    this.dialogAnalysisInputNum = dialogAnalysisInputNum;
    this.dialogAnalysisLabel = dialogAnalysisLabel;
    this.dialogAnalysisLayout = dialogAnalysisLayout;
    this.dialogAnalysisLoinc = dialogAnalysisLoinc;
    this.dialogAnalysisNumResultLayout = dialogAnalysisNumResultLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnalysisDmdivResultBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_* attributes are not turned into LayoutParams while
    // inflating.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnalysisDmdivResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With parent and false, the parent shapes the LayoutParams without attaching; addView then
    // attaches exactly once. attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.dialog_analysis_dmdiv_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnalysisDmdivResultBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
    missingId: {
      // The lookup searches the descendants of rootView, not rootView itself. If rootView is not a
      // ViewGroup, every lookup returns null and this first ID is reported.
      id = R.id.dialog_analysis_camera_button;
      ImageButton dialogAnalysisCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisCameraButton == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_camera_info;
      TextView dialogAnalysisCameraInfo = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisCameraInfo == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_camera_layout;
      RelativeLayout dialogAnalysisCameraLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisCameraLayout == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_covid_result_layout;
      RelativeLayout dialogAnalysisCovidResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisCovidResultLayout == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_external_id;
      TextView dialogAnalysisExternalId = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisExternalId == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_fullscreen_button;
      ImageView dialogAnalysisFullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisFullscreenButton == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_input_cat;
      LinearLayout dialogAnalysisInputCat = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisInputCat == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_input_num;
      // The generic lookup is cast to the assigned type, so a mismatched element fails here with
      // ClassCastException rather than being reported as missing.
      AppCompatEditText dialogAnalysisInputNum = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisInputNum == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_label;
      TextView dialogAnalysisLabel = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisLabel == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_layout;
      RelativeLayout dialogAnalysisLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisLayout == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_loinc;
      TextView dialogAnalysisLoinc = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisLoinc == null) {
        break missingId;
      }

      id = R.id.dialog_analysis_num_result_layout;
      RelativeLayout dialogAnalysisNumResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogAnalysisNumResultLayout == null) {
        break missingId;
      }

      // The RelativeLayout cast is the final check and runs only once all twelve children are
      // found.
      return new DialogAnalysisDmdivResultBinding((RelativeLayout) rootView,
          dialogAnalysisCameraButton, dialogAnalysisCameraInfo, dialogAnalysisCameraLayout,
          dialogAnalysisCovidResultLayout, dialogAnalysisExternalId, dialogAnalysisFullscreenButton,
          dialogAnalysisInputCat, dialogAnalysisInputNum, dialogAnalysisLabel, dialogAnalysisLayout,
          dialogAnalysisLoinc, dialogAnalysisNumResultLayout);
    }
    // id names the failing lookup. Example: with everything through dialog_analysis_label present
    // but dialog_analysis_layout absent, the tenth assignment left id at
    // R.id.dialog_analysis_layout. getResourceName then yields its
    // package:id/dialog_analysis_layout name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
