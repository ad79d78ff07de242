/*
 * Binds the text_view_keyboard layout, a single TextView that serves both as root and as
 * textViewKey. Both inflate overloads end in bind; the one-argument form inflates without a parent
 * and never attaches.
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

public final class TextViewKeyboardBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textViewKey;

  private TextViewKeyboardBinding(@NonNull TextView rootView, @NonNull TextView textViewKey) {
    this.rootView = rootView;
    this.textViewKey = textViewKey;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextViewKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextViewKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.text_view_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextViewKeyboardBinding bind(@NonNull View rootView) {
    // Null is rejected at runtime with the parameter name as the message, since the annotation
    // alone does not enforce it.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // textViewKey is the root itself, not a child found by id, so no missing-view check is needed
    // here.
    TextView textViewKey = (TextView) rootView;

    return new TextViewKeyboardBinding((TextView) rootView, textViewKey);
  }
}
