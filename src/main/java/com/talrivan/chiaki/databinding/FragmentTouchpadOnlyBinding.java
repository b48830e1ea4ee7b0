/*
 * Wraps the touchpad-only layout so its single TouchpadView can be reached as a typed field.
 * inflate creates the view tree and passes it to bind, which checks that the view exists before
 * building the holder.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;
import com.talrivan.chiaki.touchcontrols.TouchpadView;

public final class FragmentTouchpadOnlyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TouchpadView touchpadView;

  private FragmentTouchpadOnlyBinding(@NonNull ConstraintLayout rootView,
      @NonNull TouchpadView touchpadView) {
    this.rootView = rootView;
    this.touchpadView = touchpadView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTouchpadOnlyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when present, only shapes the root's layout parameters during inflation. Attaching
   * is a separate addView, so bind always receives the layout's own root.
   */
  @NonNull
  public static FragmentTouchpadOnlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_touchpad_only, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTouchpadOnlyBinding bind(@NonNull View rootView) {
    int id;
    // If touchpadView is not under rootView, the break skips the return, and the exception below
    // reports that id by its resource name.
    missingId: {
      id = R.id.touchpadView;
      TouchpadView touchpadView = ViewBindings.findChildViewById(rootView, id);
      if (touchpadView == null) {
        break missingId;
      }

      return new FragmentTouchpadOnlyBinding((ConstraintLayout) rootView, touchpadView);
    }

    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
