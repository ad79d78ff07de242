/*
 * Wraps the button_keyboard layout, whose root is itself a Button. inflate builds it and bind
 * casts the root, so rootView and buttonKey are the same object. No child lookup takes place, so
 * there is no missing-view error.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fr.raldario.thuit.R;

public final class ButtonKeyboardBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button buttonKey;

  private ButtonKeyboardBinding(@NonNull Button rootView, @NonNull Button buttonKey) {
    this.rootView = rootView;
    this.buttonKey = buttonKey;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonKeyboardBinding bind(@NonNull View rootView) {
    // This is the only explicit check bind makes; a root of another type fails instead at the
    // Button cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search is made: the key is the root view.
    Button buttonKey = (Button) rootView;

    return new ButtonKeyboardBinding((Button) rootView, buttonKey);
  }
}
