/*
 * Binds the row_spinner_label_left layout, whose root is a single TextView with no children to
 * look up. Both inflate overloads inflate the layout and hand the view to bind, which wraps it.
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

public final class RowSpinnerLabelLeftBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private RowSpinnerLabelLeftBinding(@NonNull TextView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSpinnerLabelLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSpinnerLabelLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_spinner_label_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSpinnerLabelLeftBinding bind(@NonNull View rootView) {
    // This runtime check is needed because @NonNull is only an annotation and does not stop a null
    // argument coming from Java callers.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text1 and the root are the same TextView object, so changes made through either reference
    // affect the one view; a root of another type fails this cast.
    TextView text1 = (TextView) rootView;

    return new RowSpinnerLabelLeftBinding((TextView) rootView, text1);
  }
}
