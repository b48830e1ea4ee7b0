/*
 * Gives typed access to the continueRegist button in the activity_shurit_pair_help layout, whose
 * root is a ScrollView. Both inflate overloads pass through bind, which requires that button.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class ActivityShuritPairHelpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button continueRegist;

  private ActivityShuritPairHelpBinding(@NonNull ScrollView rootView,
      @NonNull Button continueRegist) {
    this.rootView = rootView;
    this.continueRegist = continueRegist;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShuritPairHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShuritPairHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root. With attachToParent true it is added by hand, so
    // parent must be non-null.
    View root = inflater.inflate(R.layout.activity_shurit_pair_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShuritPairHelpBinding bind(@NonNull View rootView) {
    // A single required view needs one check, so the missing-id path is inline. When
    // continueRegist is absent, the message carries its resource name.
    int id = R.id.continueRegist;
    Button continueRegist = ViewBindings.findChildViewById(rootView, id);
    if (continueRegist == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a ScrollView, or this cast throws ClassCastException.
    return new ActivityShuritPairHelpBinding((ScrollView) rootView, continueRegist);
  }
}
