/*
 * Binds the tube-scan screen layout. inflate turns R.layout.activity_tube_scan_standard into a
 * view tree and hands its root to bind. bind finds the RecyclerView and CompoundBarcodeView
 * children by ID and stores them, with the RelativeLayout root, in final fields. Callers then use
 * those fields and getRoot() with no further lookups. A layout lacking either child makes bind
 * throw rather than return a partly filled binding.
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

public final class ActivityTubeScanStandardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView tubeListScan;

  @NonNull
  public final CompoundBarcodeView tubeScanner;

  private ActivityTubeScanStandardBinding(@NonNull RelativeLayout rootView,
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
  public static ActivityTubeScanStandardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTubeScanStandardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent build LayoutParams from the root's layout_*
    // attributes without attaching it; the addView below attaches it once. A true flag with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_tube_scan_standard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTubeScanStandardBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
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

      // The cast requires the layout's root to be a RelativeLayout; it runs only after both
      // children were found.
      return new ActivityTubeScanStandardBinding((RelativeLayout) rootView, tubeListScan,
          tubeScanner);
    }
    // id still holds the ID whose lookup failed: if tube_list_scan is found but tube_scanner is
    // not, the message ends with the package:id/tube_scanner resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
