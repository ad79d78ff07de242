/*
 * Binds the activity_tube_scan_greiner layout, whose RelativeLayout root holds a RecyclerView and
 * a CompoundBarcodeView from the barcode scanner library. inflate builds the layout and passes its
 * root to bind, which finds both views beneath it or throws naming the missing id; getRoot returns
 * the RelativeLayout.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import fr.raldario.thuit.R;

public final class ActivityTubeScanGreinerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView tubeListScan;

  /**
   * Typed as CompoundBarcodeView; bind fails with ClassCastException if the view under
   * tube_scanner is of another class.
   */
  @NonNull
  public final CompoundBarcodeView tubeScanner;

  private ActivityTubeScanGreinerBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView tubeListScan, @NonNull CompoundBarcodeView tubeScanner) {
    this.rootView = rootView;
    this.tubeListScan = tubeListScan;
    this.tubeScanner = tubeScanner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTubeScanGreinerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTubeScanGreinerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is this layout's root; a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tube_scan_greiner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTubeScanGreinerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // tube_list_scan is tried first, so if both views are missing the message names only
    // tube_list_scan.
    missingId: {
      id = R.id.tube_list_scan;
      RecyclerView tubeListScan = ViewBindings.findChildViewById(rootView, id);
      if (tubeListScan == null) {
        break missingId;
      }

      id = R.id.tube_scanner;
      CompoundBarcodeView tubeScanner = ViewBindings.findChildViewById(rootView, id);
      if (tubeScanner == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after both lookups succeed.
      return new ActivityTubeScanGreinerBinding((RelativeLayout) rootView, tubeListScan,
          tubeScanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
