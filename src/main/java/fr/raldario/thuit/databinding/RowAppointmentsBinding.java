/*
 * Binds one appointment row from R.layout.row_appointments. inflate creates the row, and bind
 * resolves thirteen children beneath the RelativeLayout root: four TextViews, six ImageViews, two
 * RelativeLayouts and one plain View. Every reference is kept in a final field, so the lookups
 * happen once, in bind, and callers then use the fields directly. If any child is absent, bind
 * throws a NullPointerException with that child's resource name instead of returning.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.raldario.thuit.R;

public final class RowAppointmentsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView rowAppointmentAccess;

  /**
   * Typed as a plain View, so bind accepts any element type for this ID and fails on it only when
   * it is absent.
   */
  @NonNull
  public final View rowAppointmentDivider;

  @NonNull
  public final TextView rowAppointmentError;

  @NonNull
  public final ImageView rowAppointmentFasting;

  /**
   * Nested RelativeLayout, never the root itself, since lookups search only beneath rootView.
   */
  @NonNull
  public final RelativeLayout rowAppointmentIcons;

  @NonNull
  public final ImageView rowAppointmentMenu;

  @NonNull
  public final TextView rowAppointmentName;

  @NonNull
  public final RelativeLayout rowAppointmentPatient;

  @NonNull
  public final ImageView rowAppointmentPrintStatus;

  @NonNull
  public final TextView rowAppointmentSchedule;

  @NonNull
  public final ImageView rowAppointmentSex;

  @NonNull
  public final ImageView rowAppointmentStatus;

  @NonNull
  public final ImageView rowAppointmentUrgent;

  /**
   * Arguments follow the alphabetical field order that bind also uses. The constructor is private,
   * so every instance has passed all thirteen checks.
   */
  private RowAppointmentsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView rowAppointmentAccess, @NonNull View rowAppointmentDivider,
      @NonNull TextView rowAppointmentError, @NonNull ImageView rowAppointmentFasting,
      @NonNull RelativeLayout rowAppointmentIcons, @NonNull ImageView rowAppointmentMenu,
      @NonNull TextView rowAppointmentName, @NonNull RelativeLayout rowAppointmentPatient,
      @NonNull ImageView rowAppointmentPrintStatus, @NonNull TextView rowAppointmentSchedule,
      @NonNull ImageView rowAppointmentSex, @NonNull ImageView rowAppointmentStatus,
      @NonNull ImageView rowAppointmentUrgent) {
    this.rootView = rootView;
    this.rowAppointmentAccess = rowAppointmentAccess;
    this.rowAppointmentDivider = rowAppointmentDivider;
    this.rowAppointmentError = rowAppointmentError;
    this.rowAppointmentFasting = rowAppointmentFasting;
    this.rowAppointmentIcons = rowAppointmentIcons;
    this.rowAppointmentMenu = rowAppointmentMenu;
    this.rowAppointmentName = rowAppointmentName;
    this.rowAppointmentPatient = rowAppointmentPatient;
    this.rowAppointmentPrintStatus = rowAppointmentPrintStatus;
    this.rowAppointmentSchedule = rowAppointmentSchedule;
    this.rowAppointmentSex = rowAppointmentSex;
    this.rowAppointmentStatus = rowAppointmentStatus;
    this.rowAppointmentUrgent = rowAppointmentUrgent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAppointmentsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_* attributes are not turned into LayoutParams
    // during inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAppointmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attaching happens only through addView below, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.row_appointments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAppointmentsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
    missingId: {
      // Lookup order decides which ID is reported when several are missing: with both
      // row_appointment_access and row_appointment_urgent absent, the message names
      // row_appointment_access.
      id = R.id.row_appointment_access;
      // The found view is cast to TextView on assignment; an element of another type raises
      // ClassCastException rather than the missing-view message.
      TextView rowAppointmentAccess = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentAccess == null) {
        break missingId;
      }

      id = R.id.row_appointment_divider;
      View rowAppointmentDivider = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentDivider == null) {
        break missingId;
      }

      id = R.id.row_appointment_error;
      TextView rowAppointmentError = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentError == null) {
        break missingId;
      }

      id = R.id.row_appointment_fasting;
      // The image lookups follow the same rule: the element must be an ImageView or subclass, or
      // the assignment throws ClassCastException.
      ImageView rowAppointmentFasting = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentFasting == null) {
        break missingId;
      }

      id = R.id.row_appointment_icons;
      RelativeLayout rowAppointmentIcons = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentIcons == null) {
        break missingId;
      }

      id = R.id.row_appointment_menu;
      ImageView rowAppointmentMenu = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentMenu == null) {
        break missingId;
      }

      id = R.id.row_appointment_name;
      TextView rowAppointmentName = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentName == null) {
        break missingId;
      }

      id = R.id.row_appointment_patient;
      RelativeLayout rowAppointmentPatient = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentPatient == null) {
        break missingId;
      }

      id = R.id.row_appointment_print_status;
      ImageView rowAppointmentPrintStatus = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentPrintStatus == null) {
        break missingId;
      }

      id = R.id.row_appointment_schedule;
      TextView rowAppointmentSchedule = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentSchedule == null) {
        break missingId;
      }

      id = R.id.row_appointment_sex;
      ImageView rowAppointmentSex = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentSex == null) {
        break missingId;
      }

      id = R.id.row_appointment_status;
      ImageView rowAppointmentStatus = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentStatus == null) {
        break missingId;
      }

      id = R.id.row_appointment_urgent;
      ImageView rowAppointmentUrgent = ViewBindings.findChildViewById(rootView, id);
      if (rowAppointmentUrgent == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed; the cast then requires the row's root to
      // be a RelativeLayout.
      return new RowAppointmentsBinding((RelativeLayout) rootView, rowAppointmentAccess,
          rowAppointmentDivider, rowAppointmentError, rowAppointmentFasting, rowAppointmentIcons,
          rowAppointmentMenu, rowAppointmentName, rowAppointmentPatient, rowAppointmentPrintStatus,
          rowAppointmentSchedule, rowAppointmentSex, rowAppointmentStatus, rowAppointmentUrgent);
    }
    // id is the last ID assigned before the break. Example: if the first eight children are found
    // and row_appointment_print_status is not, the message ends in
    // id/row_appointment_print_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
