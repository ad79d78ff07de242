/*
 * Holds typed references to the views of the activity_sampler layout: a contact title plus email,
 * mobile and phone inputs. The inflate overloads build the layout and pass its root to bind; bind
 * looks up every id beneath that root in a fixed order, throws on the first one missing, and
 * otherwise builds the binding through the private constructor. getRoot returns the ScrollView at
 * the top of the layout.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import fr.raldario.thuit.R;

/**
 * Only bind creates instances, so every public field is non-null and fixed for the object's
 * lifetime.
 */
public final class ActivitySamplerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView samplerContactTitle;

  @NonNull
  public final TextInputEditText samplerEmail;

  @NonNull
  public final TextInputLayout samplerEmailLayout;

  @NonNull
  public final TextInputEditText samplerMobile;

  @NonNull
  public final Spinner samplerMobileIndicator;

  /**
   * Here the TextInputLayout is named samplerMobileInput while samplerMobileLayout is a
   * RelativeLayout; unlike samplerEmailLayout, the Layout suffix does not mean TextInputLayout for
   * the mobile and phone fields.
   */
  @NonNull
  public final TextInputLayout samplerMobileInput;

  @NonNull
  public final RelativeLayout samplerMobileLayout;

  @NonNull
  public final TextInputEditText samplerPhone;

  @NonNull
  public final Spinner samplerPhoneIndicator;

  @NonNull
  public final TextInputLayout samplerPhoneInput;

  @NonNull
  public final RelativeLayout samplerPhoneLayout;

  /**
   * Assigns the arguments as given; bind has already ensured none is null.
   */
  private ActivitySamplerBinding(@NonNull ScrollView rootView,
      @NonNull TextView samplerContactTitle, @NonNull TextInputEditText samplerEmail,
      @NonNull TextInputLayout samplerEmailLayout, @NonNull TextInputEditText samplerMobile,
      @NonNull Spinner samplerMobileIndicator, @NonNull TextInputLayout samplerMobileInput,
      @NonNull RelativeLayout samplerMobileLayout, @NonNull TextInputEditText samplerPhone,
      @NonNull Spinner samplerPhoneIndicator, @NonNull TextInputLayout samplerPhoneInput,
      @NonNull RelativeLayout samplerPhoneLayout) {
    this.rootView = rootView;
    this.samplerContactTitle = samplerContactTitle;
    this.samplerEmail = samplerEmail;
    this.samplerEmailLayout = samplerEmailLayout;
    this.samplerMobile = samplerMobile;
    this.samplerMobileIndicator = samplerMobileIndicator;
    this.samplerMobileInput = samplerMobileInput;
    this.samplerMobileLayout = samplerMobileLayout;
    this.samplerPhone = samplerPhone;
    this.samplerPhoneIndicator = samplerPhoneIndicator;
    this.samplerPhoneInput = samplerPhoneInput;
    this.samplerPhoneLayout = samplerPhoneLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, so layout parameters on the root from XML are
   * not applied against any container.
   */
  @NonNull
  public static ActivitySamplerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySamplerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call so the returned view is this layout's root,
    // which bind expects; when attachToParent is true a non-null parent is required for addView.
    View root = inflater.inflate(R.layout.activity_sampler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the ScrollView root of activity_sampler: the views are searched
   * beneath it, and it is cast to ScrollView once all are found.
   */
  @NonNull
  public static ActivitySamplerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // A break from any null check leaves this block with id still set to the failed lookup and
    // skips the return; for example, a missing sampler_phone stops the search before
    // sampler_phone_indicator is tried.
    missingId: {
      id = R.id.sampler_contact_title;
      TextView samplerContactTitle = ViewBindings.findChildViewById(rootView, id);
      if (samplerContactTitle == null) {
        break missingId;
      }

      id = R.id.sampler_email;
      TextInputEditText samplerEmail = ViewBindings.findChildViewById(rootView, id);
      if (samplerEmail == null) {
        break missingId;
      }

      id = R.id.sampler_email_layout;
      TextInputLayout samplerEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (samplerEmailLayout == null) {
        break missingId;
      }

      id = R.id.sampler_mobile;
      TextInputEditText samplerMobile = ViewBindings.findChildViewById(rootView, id);
      if (samplerMobile == null) {
        break missingId;
      }

      id = R.id.sampler_mobile_indicator;
      Spinner samplerMobileIndicator = ViewBindings.findChildViewById(rootView, id);
      if (samplerMobileIndicator == null) {
        break missingId;
      }

      id = R.id.sampler_mobile_input;
      TextInputLayout samplerMobileInput = ViewBindings.findChildViewById(rootView, id);
      if (samplerMobileInput == null) {
        break missingId;
      }

      id = R.id.sampler_mobile_layout;
      RelativeLayout samplerMobileLayout = ViewBindings.findChildViewById(rootView, id);
      if (samplerMobileLayout == null) {
        break missingId;
      }

      id = R.id.sampler_phone;
      TextInputEditText samplerPhone = ViewBindings.findChildViewById(rootView, id);
      if (samplerPhone == null) {
        break missingId;
      }

      id = R.id.sampler_phone_indicator;
      Spinner samplerPhoneIndicator = ViewBindings.findChildViewById(rootView, id);
      if (samplerPhoneIndicator == null) {
        break missingId;
      }

      id = R.id.sampler_phone_input;
      TextInputLayout samplerPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (samplerPhoneInput == null) {
        break missingId;
      }

      id = R.id.sampler_phone_layout;
      RelativeLayout samplerPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (samplerPhoneLayout == null) {
        break missingId;
      }

      // Runs only when all lookups succeeded; a root that is not a ScrollView fails this cast with
      // ClassCastException.
      return new ActivitySamplerBinding((ScrollView) rootView, samplerContactTitle, samplerEmail,
          samplerEmailLayout, samplerMobile, samplerMobileIndicator, samplerMobileInput,
          samplerMobileLayout, samplerPhone, samplerPhoneIndicator, samplerPhoneInput,
          samplerPhoneLayout);
    }
    // Produces a name like fr.raldario.thuit:id/sampler_email for the message, which is more useful
    // than the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null; a layout lacking a required view ends in this exception rather than
    // in a null result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
