/*
 * Binds the row_spinner_label_right layout, whose root is a lone TextView with no id-bound field,
 * so getRoot is the only way to reach it. inflate passes false to the inflater and attaches with
 * addView only when attachToParent is true, which then requires a non-null parent.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fr.raldario.thuit.R;

public final class RowSpinnerLabelRightBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private RowSpinnerLabelRightBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSpinnerLabelRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSpinnerLabelRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_spinner_label_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSpinnerLabelRightBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Fails with a ClassCastException if the root view is not a TextView.
    return new RowSpinnerLabelRightBinding((TextView) rootView);
  }
}
