/*
 * Gives typed access to the views of one host entry, rooted in a CardView. inflate builds the tree
 * from the item layout, and bind resolves seven child views by id, refusing to build the holder
 * unless all are found. A holder is returned only after every lookup succeeds, so code that fills
 * in the entry can use each field without null checks. getRoot returns the card itself.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class ItemDisplayHostBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AppCompatTextView bottomInfoTextView;

  @NonNull
  public final FrameLayout discoveredIndicatorLayout;

  @NonNull
  public final AppCompatTextView hostTextView;

  @NonNull
  public final AppCompatTextView idTextView;

  @NonNull
  public final AppCompatImageButton menuButton;

  @NonNull
  public final AppCompatTextView nameTextView;

  @NonNull
  public final ImageView stateIndicatorImageView;

  private ItemDisplayHostBinding(@NonNull CardView rootView,
      @NonNull AppCompatTextView bottomInfoTextView,
      @NonNull FrameLayout discoveredIndicatorLayout, @NonNull AppCompatTextView hostTextView,
      @NonNull AppCompatTextView idTextView, @NonNull AppCompatImageButton menuButton,
      @NonNull AppCompatTextView nameTextView, @NonNull ImageView stateIndicatorImageView) {
    this.rootView = rootView;
    this.bottomInfoTextView = bottomInfoTextView;
    this.discoveredIndicatorLayout = discoveredIndicatorLayout;
    this.hostTextView = hostTextView;
    this.idTextView = idTextView;
    this.menuButton = menuButton;
    this.nameTextView = nameTextView;
    this.stateIndicatorImageView = stateIndicatorImageView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDisplayHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater keeps the new card detached while still letting parent define
   * its layout parameters. When attachToParent is true, the card is appended to parent with
   * addView.
   */
  @NonNull
  public static ItemDisplayHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_display_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDisplayHostBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first absent view. id always holds the id of the
    // lookup in progress, so after a break it names the view that was not found. For example, with
    // bottomInfoTextView and discoveredIndicatorLayout present but hostTextView absent, the third
    // check breaks and the message ends with the resource name of hostTextView.
    missingId: {
      id = R.id.bottomInfoTextView;
      AppCompatTextView bottomInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (bottomInfoTextView == null) {
        break missingId;
      }

      id = R.id.discoveredIndicatorLayout;
      FrameLayout discoveredIndicatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (discoveredIndicatorLayout == null) {
        break missingId;
      }

      id = R.id.hostTextView;
      AppCompatTextView hostTextView = ViewBindings.findChildViewById(rootView, id);
      if (hostTextView == null) {
        break missingId;
      }

      id = R.id.idTextView;
      AppCompatTextView idTextView = ViewBindings.findChildViewById(rootView, id);
      if (idTextView == null) {
        break missingId;
      }

      id = R.id.menuButton;
      AppCompatImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      AppCompatTextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.stateIndicatorImageView;
      ImageView stateIndicatorImageView = ViewBindings.findChildViewById(rootView, id);
      if (stateIndicatorImageView == null) {
        break missingId;
      }

      // Only reached after all seven views are found. A root view that is not a CardView fails
      // here with ClassCastException.
      return new ItemDisplayHostBinding((CardView) rootView, bottomInfoTextView,
          discoveredIndicatorLayout, hostTextView, idTextView, menuButton, nameTextView,
          stateIndicatorImageView);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
