/*
 * Wraps the row_renewables_prescriptions layout, whose RelativeLayout root holds a delete button,
 * an image, a PDFView and a validity text. Callers get an instance from either inflate overload or
 * from bind on a view that is already inflated. Both inflate paths end in bind, which looks up
 * each child by id and passes them all to the private constructor, so every public field is
 * non-null once an instance exists.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.PDFView;

public final class RowRenewablesPrescriptionsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton rowRenewableDelete;

  @NonNull
  public final ImageView rowRenewableImg;

  @NonNull
  public final PDFView rowRenewablePdf;

  @NonNull
  public final TextView rowValidity;

  private RowRenewablesPrescriptionsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton rowRenewableDelete, @NonNull ImageView rowRenewableImg,
      @NonNull PDFView rowRenewablePdf, @NonNull TextView rowValidity) {
    this.rootView = rootView;
    this.rowRenewableDelete = rowRenewableDelete;
    this.rowRenewableImg = rowRenewableImg;
    this.rowRenewablePdf = rowRenewablePdf;
    this.rowValidity = rowValidity;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowRenewablesPrescriptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowRenewablesPrescriptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters here.
    // Attaching is done by addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.row_renewables_prescriptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowRenewablesPrescriptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Children are looked up in a fixed order (delete, img, pdf, validity), so when several are
    // absent the exception names the earliest one.
    missingId: {
      id = R.id.row_renewable_delete;
      ImageButton rowRenewableDelete = ViewBindings.findChildViewById(rootView, id);
      if (rowRenewableDelete == null) {
        break missingId;
      }

      id = R.id.row_renewable_img;
      ImageView rowRenewableImg = ViewBindings.findChildViewById(rootView, id);
      if (rowRenewableImg == null) {
        break missingId;
      }

      id = R.id.row_renewable_pdf;
      PDFView rowRenewablePdf = ViewBindings.findChildViewById(rootView, id);
      if (rowRenewablePdf == null) {
        break missingId;
      }

      id = R.id.row_validity;
      TextView rowValidity = ViewBindings.findChildViewById(rootView, id);
      if (rowValidity == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout; any other view type fails this cast with a
      // ClassCastException.
      return new RowRenewablesPrescriptionsBinding((RelativeLayout) rootView, rowRenewableDelete,
          rowRenewableImg, rowRenewablePdf, rowValidity);
    }
    // getResourceName turns the numeric id into its resource name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
