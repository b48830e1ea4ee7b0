/*
 * Gives typed access to the five views of the activity_regist_execute layout: the icon, info text,
 * log text, progress bar and share-log button. Both inflate overloads end in bind, which finds
 * every child by id before the private constructor runs. A binding object therefore exists only
 * when all five views were found.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.talrivan.chiaki.R;

public final class ActivityRegistExecuteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final TextView infoTextView;

  @NonNull
  public final MaterialTextView logTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton shareLogButton;

  private ActivityRegistExecuteBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView iconImageView, @NonNull TextView infoTextView,
      @NonNull MaterialTextView logTextView, @NonNull ProgressBar progressBar,
      @NonNull MaterialButton shareLogButton) {
    this.rootView = rootView;
    this.iconImageView = iconImageView;
    this.infoTextView = infoTextView;
    this.logTextView = logTextView;
    this.progressBar = progressBar;
    this.shareLogButton = shareLogButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegistExecuteBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached and without parent layout params, so the caller
    // must attach it before it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistExecuteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's root rather than the
    // parent, while the parent still supplies layout params. Attaching is then done by hand, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_regist_execute, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegistExecuteBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Each lookup is checked in turn, and the first null breaks out of this block with id left at
    // that view. For example, if the icon and info views are found but logTextView is not, id is
    // R.id.logTextView and progressBar and shareLogButton are never searched.
    missingId: {
      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.infoTextView;
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      id = R.id.logTextView;
      MaterialTextView logTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.shareLogButton;
      MaterialButton shareLogButton = ViewBindings.findChildViewById(rootView, id);
      if (shareLogButton == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; any other root type throws ClassCastException
      // even when all five children exist.
      return new ActivityRegistExecuteBinding((ConstraintLayout) rootView, iconImageView,
          infoTextView, logTextView, progressBar, shareLogButton);
    }
    // getResourceName gives the package-qualified name, so the message names the missing view
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
