/*
 * Ties the settings screen layout for registered hosts to typed view fields. inflate builds the
 * view tree from the layout resource and hands it to bind, which looks up each required child by
 * id and only then constructs the holder. Callers then read the public fields or getRoot. None of
 * these can be null, because bind throws before construction if any lookup fails.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.talrivan.chiaki.R;

public final class FragmentSettingsRegisteredHostsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Group, so setting its visibility changes the visibility of every view it
   * references at once.
   */
  @NonNull
  public final Group emptyInfoGroup;

  @NonNull
  public final ImageView emptyInfoImageView;

  @NonNull
  public final MaterialTextView emptyInfoTextView;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final RecyclerView hostsRecyclerView;

  /**
   * Same object as the root held in rootView, because bind casts the one root view to
   * ConstraintLayout for both fields.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  private FragmentSettingsRegisteredHostsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Group emptyInfoGroup, @NonNull ImageView emptyInfoImageView,
      @NonNull MaterialTextView emptyInfoTextView,
      @NonNull FloatingActionButton floatingActionButton,
      @NonNull RecyclerView hostsRecyclerView, @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.emptyInfoGroup = emptyInfoGroup;
    this.emptyInfoImageView = emptyInfoImageView;
    this.emptyInfoTextView = emptyInfoTextView;
    this.floatingActionButton = floatingActionButton;
    this.hostsRecyclerView = hostsRecyclerView;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsRegisteredHostsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when a parent is given, so the parent only supplies
   * layout parameters. The root is added by an explicit addView afterwards, before binding.
   */
  @NonNull
  public static FragmentSettingsRegisteredHostsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_registered_hosts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsRegisteredHostsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. A break out of this labeled block therefore
    // leaves id set to the first view not found, so the lines after the block can report it. For
    // example, if hostsRecyclerView is absent, the checks stop at the fifth and the exception
    // names that resource.
    missingId: {
      id = R.id.emptyInfoGroup;
      Group emptyInfoGroup = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoGroup == null) {
        break missingId;
      }

      id = R.id.emptyInfoImageView;
      ImageView emptyInfoImageView = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoImageView == null) {
        break missingId;
      }

      id = R.id.emptyInfoTextView;
      MaterialTextView emptyInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoTextView == null) {
        break missingId;
      }

      id = R.id.floatingActionButton;
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = R.id.hostsRecyclerView;
      RecyclerView hostsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (hostsRecyclerView == null) {
        break missingId;
      }

      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      // Reached only when all five lookups succeed. The cast throws ClassCastException if the root
      // view is not a ConstraintLayout.
      return new FragmentSettingsRegisteredHostsBinding((ConstraintLayout) rootView,
          emptyInfoGroup, emptyInfoImageView, emptyInfoTextView, floatingActionButton,
          hostsRecyclerView, rootLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
