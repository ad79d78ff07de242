/*
 * View binding for the barcode scanner layout: inflate loads the layout and passes it to bind,
 * which looks up the required checkbox, return button, type label and scanner view by id. bind
 * returns a binding holding those views, or throws naming the first id that is missing.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import fr.raldario.thuit.R;

public final class ActivityBarcodeScannerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox barcodeScanRequiredCheckbox;

  @NonNull
  public final Button barcodeScanReturn;

  @NonNull
  public final TextView barcodeScanType;

  @NonNull
  public final CompoundBarcodeView barcodeScanner;

  private ActivityBarcodeScannerBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox barcodeScanRequiredCheckbox, @NonNull Button barcodeScanReturn,
      @NonNull TextView barcodeScanType, @NonNull CompoundBarcodeView barcodeScanner) {
    this.rootView = rootView;
    this.barcodeScanRequiredCheckbox = barcodeScanRequiredCheckbox;
    this.barcodeScanReturn = barcodeScanReturn;
    this.barcodeScanType = barcodeScanType;
    this.barcodeScanner = barcodeScanner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the layout root becomes the binding root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when attachToParent is true the root is added by hand, so bind
    // receives the layout root rather than the parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.activity_barcode_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id holding the missing view's id, skipping
    // the constructor and reaching the throw below.
    missingId: {
      id = R.id.barcode_scan_required_checkbox;
      CheckBox barcodeScanRequiredCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScanRequiredCheckbox == null) {
        break missingId;
      }

      id = R.id.barcode_scan_return;
      Button barcodeScanReturn = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScanReturn == null) {
        break missingId;
      }

      id = R.id.barcode_scan_type;
      TextView barcodeScanType = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScanType == null) {
        break missingId;
      }

      id = R.id.barcode_scanner;
      CompoundBarcodeView barcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScanner == null) {
        break missingId;
      }

      return new ActivityBarcodeScannerBinding((RelativeLayout) rootView,
          barcodeScanRequiredCheckbox, barcodeScanReturn, barcodeScanType, barcodeScanner);
    }
    // getResourceName turns the id into its resource name so the error message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
