/*
 * View binding for the camera layout: inflate loads the layout and passes it to bind, which finds
 * the flash button, options row and preview container by id. bind returns a binding holding them,
 * or throws naming the first id that is absent.
 */
package fr.raldario.thuit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.raldario.thuit.R;

public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton cameraFlash;

  @NonNull
  public final LinearLayout cameraOptions;

  @NonNull
  public final RelativeLayout cameraPreview;

  private ActivityCameraBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton cameraFlash, @NonNull LinearLayout cameraOptions,
      @NonNull RelativeLayout cameraPreview) {
    this.rootView = rootView;
    this.cameraFlash = cameraFlash;
    this.cameraOptions = cameraOptions;
    this.cameraPreview = cameraPreview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation; the returned binding's root is the layout's RelativeLayout.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by addView instead of inflate, so bind always gets the inflated
    // root; passing true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order; the first null breaks out with id left at that view's id.
    missingId: {
      id = R.id.camera_flash;
      ImageButton cameraFlash = ViewBindings.findChildViewById(rootView, id);
      if (cameraFlash == null) {
        break missingId;
      }

      id = R.id.camera_options;
      LinearLayout cameraOptions = ViewBindings.findChildViewById(rootView, id);
      if (cameraOptions == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      RelativeLayout cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      // The cast expects the layout root to be a RelativeLayout.
      return new ActivityCameraBinding((RelativeLayout) rootView, cameraFlash, cameraOptions,
          cameraPreview);
    }
    // The message carries the resource name of the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
