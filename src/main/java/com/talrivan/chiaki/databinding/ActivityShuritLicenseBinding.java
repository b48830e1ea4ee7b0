/*
 * Gives typed access to the single licenseText view inside the ScrollView root of the
 * activity_shurit_license layout. Both inflate overloads end in bind, which finds that view or
 * throws.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class ActivityShuritLicenseBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView licenseText;

  private ActivityShuritLicenseBinding(@NonNull ScrollView rootView,
      @NonNull TextView licenseText) {
    this.rootView = rootView;
    this.licenseText = licenseText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShuritLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShuritLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root. With attachToParent true the root is added by hand,
    // and parent must be non-null.
    View root = inflater.inflate(R.layout.activity_shurit_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShuritLicenseBinding bind(@NonNull View rootView) {
    // With only one required view, a single check suffices and no labeled block is used. A missing
    // licenseText throws NullPointerException naming its resource.
    int id = R.id.licenseText;
    TextView licenseText = ViewBindings.findChildViewById(rootView, id);
    if (licenseText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must itself be a ScrollView, or the cast throws ClassCastException.
    return new ActivityShuritLicenseBinding((ScrollView) rootView, licenseText);
  }
}
