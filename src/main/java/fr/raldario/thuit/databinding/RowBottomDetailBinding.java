/*
 * Binds a detail row from R.layout.row_bottom_detail. bind resolves five children beneath the
 * RelativeLayout root: three ImageViews, a TextView and a PDFView from the app's activities.utils
 * package. It keeps them in final fields beside the root. inflate is the usual entry point, but
 * bind also accepts a row that is already inflated. Any absent child stops bind with a
 * NullPointerException naming that child.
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
import fr.raldario.thuit.activities.utils.PDFView;

public final class RowBottomDetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView rowCheckbox;

  @NonNull
  public final ImageView rowFullscreen;

  @NonNull
  public final ImageView rowImage;

  @NonNull
  public final TextView rowLabel;

  /**
   * Typed as the app's PDFView, so the row_pdf element must be that class or a subclass for the
   * assignment in bind to succeed.
   */
  @NonNull
  public final PDFView rowPdf;

  /**
   * Private; bind calls it only after all five lookups have returned views.
   */
  private RowBottomDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView rowCheckbox, @NonNull ImageView rowFullscreen,
      @NonNull ImageView rowImage, @NonNull TextView rowLabel, @NonNull PDFView rowPdf) {
    this.rootView = rootView;
    this.rowCheckbox = rowCheckbox;
    this.rowFullscreen = rowFullscreen;
    this.rowImage = rowImage;
    this.rowLabel = rowLabel;
    this.rowPdf = rowPdf;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowBottomDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowBottomDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately below; attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.row_bottom_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowBottomDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
    missingId: {
      // The three ImageView lookups come first. A row that drops row_image but keeps the others
      // fails on the third check, with id set to R.id.row_image.
      id = R.id.row_checkbox;
      ImageView rowCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (rowCheckbox == null) {
        break missingId;
      }

      id = R.id.row_fullscreen;
      ImageView rowFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (rowFullscreen == null) {
        break missingId;
      }

      id = R.id.row_image;
      ImageView rowImage = ViewBindings.findChildViewById(rootView, id);
      if (rowImage == null) {
        break missingId;
      }

      id = R.id.row_label;
      TextView rowLabel = ViewBindings.findChildViewById(rootView, id);
      if (rowLabel == null) {
        break missingId;
      }

      id = R.id.row_pdf;
      // Last lookup; a row_pdf element of an unrelated type fails here with ClassCastException,
      // not with the missing-view message.
      PDFView rowPdf = ViewBindings.findChildViewById(rootView, id);
      if (rowPdf == null) {
        break missingId;
      }

      // The root cast runs after all five lookups, so a root that is not a RelativeLayout is
      // detected only once every child exists.
      return new RowBottomDetailBinding((RelativeLayout) rootView, rowCheckbox, rowFullscreen,
          rowImage, rowLabel, rowPdf);
    }
    // getResourceName turns the numeric id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
