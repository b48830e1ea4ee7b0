/*
 * Holds typed references to the views of the stream screen's layout, so callers use fields instead
 * of looking views up by id. inflate builds the layout and hands its root to bind. bind looks up
 * each view beneath the root in a fixed order, stops at the first one it cannot find and throws
 * with that view's resource name. When every lookup succeeds, bind passes the views to the private
 * constructor.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.talrivan.chiaki.R;
import com.talrivan.chiaki.stream.AspectRatioFrameLayout;

/**
 * Binds R.layout.activity_stream. The root must be a FrameLayout and every view below must exist
 * with these types, or bind throws.
 */
public final class ActivityStreamBinding implements ViewBinding {
  /**
   * rootView and mainStreamLayout refer to the same FrameLayout object. getRoot returns this one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AspectRatioFrameLayout aspectRatioLayout;

  @NonNull
  public final FragmentContainerView controlsFragment;

  @NonNull
  public final MaterialButton displayModeNormalButton;

  @NonNull
  public final MaterialButton displayModeStretchButton;

  @NonNull
  public final MaterialButtonToggleGroup displayModeToggle;

  @NonNull
  public final MaterialButton displayModeZoomButton;

  @NonNull
  public final FrameLayout mainStreamLayout;

  @NonNull
  public final SwitchMaterial onScreenControlsSwitch;

  @NonNull
  public final LinearLayout overlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView shuritStatus;

  @NonNull
  public final TextView shuritSubtitle;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final FragmentContainerView touchpadOnlyFragment;

  @NonNull
  public final SwitchMaterial touchpadOnlySwitch;

  /**
   * Reached only from bind after every lookup succeeded, so all fields are non-null once built.
   */
  private ActivityStreamBinding(@NonNull FrameLayout rootView,
      @NonNull AspectRatioFrameLayout aspectRatioLayout,
      @NonNull FragmentContainerView controlsFragment,
      @NonNull MaterialButton displayModeNormalButton,
      @NonNull MaterialButton displayModeStretchButton,
      @NonNull MaterialButtonToggleGroup displayModeToggle,
      @NonNull MaterialButton displayModeZoomButton, @NonNull FrameLayout mainStreamLayout,
      @NonNull SwitchMaterial onScreenControlsSwitch, @NonNull LinearLayout overlay,
      @NonNull ProgressBar progressBar, @NonNull TextView shuritStatus,
      @NonNull TextView shuritSubtitle, @NonNull SurfaceView surfaceView,
      @NonNull FragmentContainerView touchpadOnlyFragment,
      @NonNull SwitchMaterial touchpadOnlySwitch) {
    this.rootView = rootView;
    this.aspectRatioLayout = aspectRatioLayout;
    this.controlsFragment = controlsFragment;
    this.displayModeNormalButton = displayModeNormalButton;
    this.displayModeStretchButton = displayModeStretchButton;
    this.displayModeToggle = displayModeToggle;
    this.displayModeZoomButton = displayModeZoomButton;
    this.mainStreamLayout = mainStreamLayout;
    this.onScreenControlsSwitch = onScreenControlsSwitch;
    this.overlay = overlay;
    this.progressBar = progressBar;
    this.shuritStatus = shuritStatus;
    this.shuritSubtitle = shuritSubtitle;
    this.surfaceView = surfaceView;
    this.touchpadOnlyFragment = touchpadOnlyFragment;
    this.touchpadOnlySwitch = touchpadOnlySwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout type rather than ViewBinding's View, so callers get the root without
    // a cast.
    return rootView;
  }

  @NonNull
  public static ActivityStreamBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root has no layout params from one, and the caller attaches the returned
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is what gets bound; the parent still supplies
    // layout params. The fragment containers need the activity's inflater to add their fragments.
    View root = inflater.inflate(R.layout.activity_stream, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStreamBinding bind(@NonNull View rootView) {
    // id holds the id being looked up, so the message names the first missing view.
    int id;
    // Every failed lookup breaks out of this block to the throw below; the block ends only through
    // the return.
    missingId: {
      id = R.id.aspectRatioLayout;
      // findChildViewById searches the root's descendants, not the root itself, and casts the
      // result to the expected type, so a view with this id but another type throws
      // ClassCastException here.
      AspectRatioFrameLayout aspectRatioLayout = ViewBindings.findChildViewById(rootView, id);
      if (aspectRatioLayout == null) {
        break missingId;
      }

      id = R.id.controlsFragment;
      FragmentContainerView controlsFragment = ViewBindings.findChildViewById(rootView, id);
      if (controlsFragment == null) {
        break missingId;
      }

      // Ids mix camelCase and snake_case; each must match the layout exactly.
      id = R.id.display_mode_normal_button;
      MaterialButton displayModeNormalButton = ViewBindings.findChildViewById(rootView, id);
      if (displayModeNormalButton == null) {
        break missingId;
      }

      id = R.id.display_mode_stretch_button;
      MaterialButton displayModeStretchButton = ViewBindings.findChildViewById(rootView, id);
      if (displayModeStretchButton == null) {
        break missingId;
      }

      id = R.id.displayModeToggle;
      MaterialButtonToggleGroup displayModeToggle = ViewBindings.findChildViewById(rootView, id);
      if (displayModeToggle == null) {
        break missingId;
      }

      id = R.id.display_mode_zoom_button;
      MaterialButton displayModeZoomButton = ViewBindings.findChildViewById(rootView, id);
      if (displayModeZoomButton == null) {
        break missingId;
      }

      // The root itself is mainStreamLayout, so no lookup is needed. The cast throws
      // ClassCastException if the layout root is not a FrameLayout.
      FrameLayout mainStreamLayout = (FrameLayout) rootView;

      id = R.id.onScreenControlsSwitch;
      SwitchMaterial onScreenControlsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (onScreenControlsSwitch == null) {
        break missingId;
      }

      id = R.id.overlay;
      LinearLayout overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.shuritStatus;
      TextView shuritStatus = ViewBindings.findChildViewById(rootView, id);
      if (shuritStatus == null) {
        break missingId;
      }

      id = R.id.shuritSubtitle;
      TextView shuritSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (shuritSubtitle == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.touchpadOnlyFragment;
      FragmentContainerView touchpadOnlyFragment = ViewBindings.findChildViewById(rootView, id);
      if (touchpadOnlyFragment == null) {
        break missingId;
      }

      id = R.id.touchpadOnlySwitch;
      SwitchMaterial touchpadOnlySwitch = ViewBindings.findChildViewById(rootView, id);
      if (touchpadOnlySwitch == null) {
        break missingId;
      }

      // The same root object is passed twice, as rootView and as mainStreamLayout.
      return new ActivityStreamBinding((FrameLayout) rootView, aspectRatioLayout, controlsFragment,
          displayModeNormalButton, displayModeStretchButton, displayModeToggle,
          displayModeZoomButton, mainStreamLayout, onScreenControlsSwitch, overlay, progressBar,
          shuritStatus, shuritSubtitle, surfaceView, touchpadOnlyFragment, touchpadOnlySwitch);
    }
    // getResourceName gives the full name in package:type/entry form, such as
    // com.talrivan.chiaki:id/overlay, so the message tells which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
