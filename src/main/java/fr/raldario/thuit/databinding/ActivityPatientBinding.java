/*
 * Holds direct references to the views of the activity_patient layout, so callers read typed
 * fields instead of searching the view hierarchy. Either inflate overload builds the layout and
 * hands its root to bind, and bind can also be called on a root built elsewhere. bind looks up
 * each required id beneath the root, stops at the first one that is absent and throws, and
 * otherwise passes every view to the private constructor in a single step. Once built, the object
 * does not change: every field is final and non-null, and getRoot returns the ScrollView that
 * contains them all.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fr.raldario.core.utils.DateTextInputEditText;
import fr.raldario.thuit.R;

/**
 * Instances exist only through bind, since the constructor is private; that is what guarantees no
 * field is ever null.
 */
public final class ActivityPatientBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot with the ScrollView type, so callers get the concrete
   * root without casting.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText patientAddress1;

  @NonNull
  public final TextInputEditText patientAddress2;

  /**
   * Typed with DateTextInputEditText, a class from fr.raldario.core.utils, rather than the
   * Material TextInputEditText used by most other fields.
   */
  @NonNull
  public final DateTextInputEditText patientBirthdate;

  @NonNull
  public final ImageButton patientBirthdateCalendar;

  /**
   * This TextInputLayout is held as a reference separate from patientBirthdate; nothing in this
   * class links the two beyond their matching names.
   */
  @NonNull
  public final TextInputLayout patientBirthdateLayout;

  @NonNull
  public final TextView patientBirthdateOr;

  /**
   * Shares the DateTextInputEditText type with patientBirthdate, so the same type check in bind
   * applies to its lookup.
   */
  @NonNull
  public final DateTextInputEditText patientBirthdateString;

  @NonNull
  public final TextInputLayout patientBirthdateStringLayout;

  @NonNull
  public final TextInputEditText patientBirthfirstnameall;

  @NonNull
  public final TextInputEditText patientBirthname;

  @NonNull
  public final TextInputEditText patientBirthplace;

  @NonNull
  public final TextInputEditText patientCity;

  /**
   * patientContact is a LinearLayout container bound alongside the contact fields; bind looks up
   * each of those fields from the root, not from inside this container.
   */
  @NonNull
  public final LinearLayout patientContact;

  @NonNull
  public final TextView patientContactTitle;

  @NonNull
  public final TextInputEditText patientEmail;

  @NonNull
  public final TextInputEditText patientFirstname;

  @NonNull
  public final TextInputLayout patientFirstnameLayout;

  @NonNull
  public final ImageView patientIdLockIdentity;

  @NonNull
  public final TextView patientIdTitle;

  @NonNull
  public final LinearLayout patientIdentity;

  @NonNull
  public final RelativeLayout patientLayout;

  @NonNull
  public final TextInputEditText patientMobile;

  /**
   * Typed as Spinner; a view under this id that is not a Spinner fails inside bind rather than
   * when the field is first used.
   */
  @NonNull
  public final Spinner patientMobileIndicator;

  @NonNull
  public final TextInputLayout patientMobileLayout;

  @NonNull
  public final TextInputEditText patientName;

  @NonNull
  public final TextInputLayout patientNameLayout;

  @NonNull
  public final TextInputEditText patientPhone;

  @NonNull
  public final Spinner patientPhoneIndicator;

  @NonNull
  public final TextInputLayout patientPhoneLayout;

  /**
   * The only Button among the bound views; this class attaches no listeners, so click handling is
   * left to callers.
   */
  @NonNull
  public final Button patientScanIdentity;

  /**
   * The container patientSex is bound alongside the ImageButtons patientSexF, patientSexI and
   * patientSexM, each looked up separately from the root, so the code does not require the buttons
   * to be children of this container.
   */
  @NonNull
  public final LinearLayout patientSex;

  @NonNull
  public final ImageButton patientSexF;

  @NonNull
  public final ImageButton patientSexI;

  @NonNull
  public final ImageButton patientSexM;

  @NonNull
  public final TextInputEditText patientSocialsecurity;

  @NonNull
  public final TextInputLayout patientSocialsecurityLayout;

  @NonNull
  public final TextInputEditText patientZipcode;

  /**
   * Stores each argument unchanged and performs no checks, relying on bind to have rejected any
   * missing view before calling it.
   */
  private ActivityPatientBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText patientAddress1, @NonNull TextInputEditText patientAddress2,
      @NonNull DateTextInputEditText patientBirthdate, @NonNull ImageButton patientBirthdateCalendar,
      @NonNull TextInputLayout patientBirthdateLayout, @NonNull TextView patientBirthdateOr,
      @NonNull DateTextInputEditText patientBirthdateString,
      @NonNull TextInputLayout patientBirthdateStringLayout,
      @NonNull TextInputEditText patientBirthfirstnameall, @NonNull TextInputEditText patientBirthname,
      @NonNull TextInputEditText patientBirthplace, @NonNull TextInputEditText patientCity,
      @NonNull LinearLayout patientContact, @NonNull TextView patientContactTitle,
      @NonNull TextInputEditText patientEmail, @NonNull TextInputEditText patientFirstname,
      @NonNull TextInputLayout patientFirstnameLayout, @NonNull ImageView patientIdLockIdentity,
      @NonNull TextView patientIdTitle, @NonNull LinearLayout patientIdentity,
      @NonNull RelativeLayout patientLayout, @NonNull TextInputEditText patientMobile,
      @NonNull Spinner patientMobileIndicator, @NonNull TextInputLayout patientMobileLayout,
      @NonNull TextInputEditText patientName, @NonNull TextInputLayout patientNameLayout,
      @NonNull TextInputEditText patientPhone, @NonNull Spinner patientPhoneIndicator,
      @NonNull TextInputLayout patientPhoneLayout, @NonNull Button patientScanIdentity,
      @NonNull LinearLayout patientSex, @NonNull ImageButton patientSexF,
      @NonNull ImageButton patientSexI, @NonNull ImageButton patientSexM,
      @NonNull TextInputEditText patientSocialsecurity,
      @NonNull TextInputLayout patientSocialsecurityLayout, @NonNull TextInputEditText patientZipcode) {
    this.rootView = rootView;
    this.patientAddress1 = patientAddress1;
    this.patientAddress2 = patientAddress2;
    this.patientBirthdate = patientBirthdate;
    this.patientBirthdateCalendar = patientBirthdateCalendar;
    this.patientBirthdateLayout = patientBirthdateLayout;
    this.patientBirthdateOr = patientBirthdateOr;
    this.patientBirthdateString = patientBirthdateString;
    this.patientBirthdateStringLayout = patientBirthdateStringLayout;
    this.patientBirthfirstnameall = patientBirthfirstnameall;
    this.patientBirthname = patientBirthname;
    this.patientBirthplace = patientBirthplace;
    this.patientCity = patientCity;
    this.patientContact = patientContact;
    this.patientContactTitle = patientContactTitle;
    this.patientEmail = patientEmail;
    this.patientFirstname = patientFirstname;
    this.patientFirstnameLayout = patientFirstnameLayout;
    this.patientIdLockIdentity = patientIdLockIdentity;
    this.patientIdTitle = patientIdTitle;
    this.patientIdentity = patientIdentity;
    this.patientLayout = patientLayout;
    this.patientMobile = patientMobile;
    this.patientMobileIndicator = patientMobileIndicator;
    this.patientMobileLayout = patientMobileLayout;
    this.patientName = patientName;
    this.patientNameLayout = patientNameLayout;
    this.patientPhone = patientPhone;
    this.patientPhoneIndicator = patientPhoneIndicator;
    this.patientPhoneLayout = patientPhoneLayout;
    this.patientScanIdentity = patientScanIdentity;
    this.patientSex = patientSex;
    this.patientSexF = patientSexF;
    this.patientSexI = patientSexI;
    this.patientSexM = patientSexM;
    this.patientSocialsecurity = patientSocialsecurity;
    this.patientSocialsecurityLayout = patientSocialsecurityLayout;
    this.patientZipcode = patientZipcode;
  }

  /**
   * Returns the same ScrollView on every call; the bound fields are descendants of it because bind
   * found each one beneath it.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters from XML are not resolved against any
   * container and nothing is attached; the caller places the root itself, for example through
   * setContentView.
   */
  @NonNull
  public static ActivityPatientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is then called on
   * it.
   */
  @NonNull
  public static ActivityPatientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always with attach false, so the inflater can build layout parameters
    // matching parent while the adding happens separately below; either way the returned view is
    // the layout's own root, which is what bind needs, not parent.
    View root = inflater.inflate(R.layout.activity_patient, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view surfaces here as the exception thrown by bind; if attachToParent was true,
    // the root has already been added to parent by then.
    return bind(root);
  }

  /**
   * Searches beneath rootView for each required id in a fixed order and returns a binding only
   * when all are found, otherwise throws NullPointerException naming the first absent id. rootView
   * must be the ScrollView at the top of activity_patient, since it is cast to that type at the
   * end.
   */
  @NonNull
  public static ActivityPatientBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Every failed lookup breaks out of this labeled block and skips the return, so the code after
    // the block runs only when a view is missing, and id then still holds the id of the lookup
    // that failed.
    missingId: {
      // Lookups run in this order and stop at the first miss. For example, if both
      // patient_birthdate and patient_zipcode are absent, id holds R.id.patient_birthdate when the
      // block is left, the remaining lookups never run, and only patient_birthdate is named in the
      // message.
      id = R.id.patient_address1;
      TextInputEditText patientAddress1 = ViewBindings.findChildViewById(rootView, id);
      if (patientAddress1 == null) {
        break missingId;
      }

      id = R.id.patient_address2;
      TextInputEditText patientAddress2 = ViewBindings.findChildViewById(rootView, id);
      if (patientAddress2 == null) {
        break missingId;
      }

      id = R.id.patient_birthdate;
      // The generic lookup takes its type from this variable, so a view with this id that is not a
      // DateTextInputEditText raises ClassCastException here instead of the missing-view
      // exception.
      DateTextInputEditText patientBirthdate = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthdate == null) {
        break missingId;
      }

      id = R.id.patient_birthdate_calendar;
      ImageButton patientBirthdateCalendar = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthdateCalendar == null) {
        break missingId;
      }

      id = R.id.patient_birthdate_layout;
      TextInputLayout patientBirthdateLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthdateLayout == null) {
        break missingId;
      }

      id = R.id.patient_birthdate_or;
      TextView patientBirthdateOr = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthdateOr == null) {
        break missingId;
      }

      id = R.id.patient_birthdate_string;
      DateTextInputEditText patientBirthdateString = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthdateString == null) {
        break missingId;
      }

      id = R.id.patient_birthdate_string_layout;
      TextInputLayout patientBirthdateStringLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthdateStringLayout == null) {
        break missingId;
      }

      id = R.id.patient_birthfirstnameall;
      TextInputEditText patientBirthfirstnameall = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthfirstnameall == null) {
        break missingId;
      }

      id = R.id.patient_birthname;
      TextInputEditText patientBirthname = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthname == null) {
        break missingId;
      }

      id = R.id.patient_birthplace;
      TextInputEditText patientBirthplace = ViewBindings.findChildViewById(rootView, id);
      if (patientBirthplace == null) {
        break missingId;
      }

      id = R.id.patient_city;
      TextInputEditText patientCity = ViewBindings.findChildViewById(rootView, id);
      if (patientCity == null) {
        break missingId;
      }

      id = R.id.patient_contact;
      LinearLayout patientContact = ViewBindings.findChildViewById(rootView, id);
      if (patientContact == null) {
        break missingId;
      }

      id = R.id.patient_contact_title;
      TextView patientContactTitle = ViewBindings.findChildViewById(rootView, id);
      if (patientContactTitle == null) {
        break missingId;
      }

      id = R.id.patient_email;
      TextInputEditText patientEmail = ViewBindings.findChildViewById(rootView, id);
      if (patientEmail == null) {
        break missingId;
      }

      id = R.id.patient_firstname;
      TextInputEditText patientFirstname = ViewBindings.findChildViewById(rootView, id);
      if (patientFirstname == null) {
        break missingId;
      }

      id = R.id.patient_firstname_layout;
      TextInputLayout patientFirstnameLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientFirstnameLayout == null) {
        break missingId;
      }

      id = R.id.patient_id_lock_identity;
      ImageView patientIdLockIdentity = ViewBindings.findChildViewById(rootView, id);
      if (patientIdLockIdentity == null) {
        break missingId;
      }

      id = R.id.patient_id_title;
      TextView patientIdTitle = ViewBindings.findChildViewById(rootView, id);
      if (patientIdTitle == null) {
        break missingId;
      }

      id = R.id.patient_identity;
      LinearLayout patientIdentity = ViewBindings.findChildViewById(rootView, id);
      if (patientIdentity == null) {
        break missingId;
      }

      id = R.id.patient_layout;
      // patientLayout is a RelativeLayout bound like any other field; the root itself is not
      // looked up by id, because it arrives as rootView.
      RelativeLayout patientLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientLayout == null) {
        break missingId;
      }

      id = R.id.patient_mobile;
      TextInputEditText patientMobile = ViewBindings.findChildViewById(rootView, id);
      if (patientMobile == null) {
        break missingId;
      }

      id = R.id.patient_mobile_indicator;
      Spinner patientMobileIndicator = ViewBindings.findChildViewById(rootView, id);
      if (patientMobileIndicator == null) {
        break missingId;
      }

      id = R.id.patient_mobile_layout;
      TextInputLayout patientMobileLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientMobileLayout == null) {
        break missingId;
      }

      id = R.id.patient_name;
      TextInputEditText patientName = ViewBindings.findChildViewById(rootView, id);
      if (patientName == null) {
        break missingId;
      }

      id = R.id.patient_name_layout;
      TextInputLayout patientNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientNameLayout == null) {
        break missingId;
      }

      id = R.id.patient_phone;
      TextInputEditText patientPhone = ViewBindings.findChildViewById(rootView, id);
      if (patientPhone == null) {
        break missingId;
      }

      id = R.id.patient_phone_indicator;
      Spinner patientPhoneIndicator = ViewBindings.findChildViewById(rootView, id);
      if (patientPhoneIndicator == null) {
        break missingId;
      }

      id = R.id.patient_phone_layout;
      TextInputLayout patientPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientPhoneLayout == null) {
        break missingId;
      }

      id = R.id.patient_scan_identity;
      Button patientScanIdentity = ViewBindings.findChildViewById(rootView, id);
      if (patientScanIdentity == null) {
        break missingId;
      }

      id = R.id.patient_sex;
      LinearLayout patientSex = ViewBindings.findChildViewById(rootView, id);
      if (patientSex == null) {
        break missingId;
      }

      id = R.id.patient_sex_f;
      ImageButton patientSexF = ViewBindings.findChildViewById(rootView, id);
      if (patientSexF == null) {
        break missingId;
      }

      id = R.id.patient_sex_i;
      ImageButton patientSexI = ViewBindings.findChildViewById(rootView, id);
      if (patientSexI == null) {
        break missingId;
      }

      id = R.id.patient_sex_m;
      ImageButton patientSexM = ViewBindings.findChildViewById(rootView, id);
      if (patientSexM == null) {
        break missingId;
      }

      id = R.id.patient_socialsecurity;
      TextInputEditText patientSocialsecurity = ViewBindings.findChildViewById(rootView, id);
      if (patientSocialsecurity == null) {
        break missingId;
      }

      id = R.id.patient_socialsecurity_layout;
      TextInputLayout patientSocialsecurityLayout = ViewBindings.findChildViewById(rootView, id);
      if (patientSocialsecurityLayout == null) {
        break missingId;
      }

      id = R.id.patient_zipcode;
      TextInputEditText patientZipcode = ViewBindings.findChildViewById(rootView, id);
      if (patientZipcode == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The cast is checked last, so a root of another
      // class with all children present fails with ClassCastException rather than the missing-view
      // exception.
      return new ActivityPatientBinding((ScrollView) rootView, patientAddress1, patientAddress2,
          patientBirthdate, patientBirthdateCalendar, patientBirthdateLayout, patientBirthdateOr,
          patientBirthdateString, patientBirthdateStringLayout, patientBirthfirstnameall,
          patientBirthname, patientBirthplace, patientCity, patientContact, patientContactTitle,
          patientEmail, patientFirstname, patientFirstnameLayout, patientIdLockIdentity,
          patientIdTitle, patientIdentity, patientLayout, patientMobile, patientMobileIndicator,
          patientMobileLayout, patientName, patientNameLayout, patientPhone, patientPhoneIndicator,
          patientPhoneLayout, patientScanIdentity, patientSex, patientSexF, patientSexI, patientSexM,
          patientSocialsecurity, patientSocialsecurityLayout, patientZipcode);
    }
    // Turns the numeric id into its package:type/name form, for example
    // fr.raldario.thuit:id/patient_zipcode, so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull promise on bind's result; a
    // caller that wants to tolerate a mismatched layout must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
